package dev.keel.android.feature.sftp

import dev.keel.core.sftp.Archives
import dev.keel.core.sftp.RemoteFiles

/**
 * Extract the remote archive at [ui]'s path according to [mode], reporting progress to [onProgress].
 * Returns the path the archive was extracted to.
 */
internal suspend fun extractEntry(
    files: RemoteFiles,
    ui: EntryUi,
    mode: Archives.ExtractMode,
    model: SftpViewModel,
    onProgress: (Float) -> Unit,
): String = Archives.extract(files, ui.path, mode, model.exec, model.archiveTmp, onProgress)
