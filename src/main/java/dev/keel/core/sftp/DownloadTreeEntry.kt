/*
 * Copies one remote tree entry into a local directory, reading the target name from a shared
 * reference when the output is opened.
 */
package dev.keel.core.sftp

import java.util.EnumSet
import kotlin.jvm.internal.Ref
import net.schmizz.sshj.sftp.OpenMode

internal suspend fun SftpSession.copyEntryToLocal(
    entry: FileEntry,
    fs: LocalFs,
    dir: String,
    name: Ref.ObjectRef<String>,
    meter: SftpSession.Meter
) {
    // Unlike the single-file download, this records no total length.
    sftp.open(entry.path, EnumSet.of(OpenMode.READ)).use { file ->
        file.ReadAheadRemoteFileInputStream(16).use { input ->
            fs.openOutput(dir, name.element).use { out ->
                copy(input, out, meter)
            }
        }
    }
}
