/*
 * Links a finished transfer to a follow-up action on the local file it wrote.
 */
package dev.keel.android.feature.sftp

import dev.keel.core.sftp.Transfer
import dev.keel.core.sftp.TransferState
import java.io.File

/**
 * Awaits the transfer and runs [onReady] with [file] only if it finished in the DONE state;
 * otherwise it does nothing.
 */
internal suspend fun Transfer.whenDone(
    file: File,
    onReady: (File) -> Unit,
) {
    val t = await()
    // Any other final state skips onReady, and no error reaches the caller from here.
    if (t.state == TransferState.DONE) onReady(file)
}
