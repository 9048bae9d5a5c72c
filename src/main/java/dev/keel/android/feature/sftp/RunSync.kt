/*
 * Gathers view-model state and a cache directory, then hands the planned actions to
 * FolderSync.run, turning its done and total counts into a fraction.
 */
package dev.keel.android.feature.sftp

import dev.keel.core.sftp.FolderSync
import dev.keel.core.sftp.RemoteFiles
import java.io.File

/** Run the folder-sync plan between the local dir and the destination end. */
internal suspend fun SftpViewModel.runSync(
    files: RemoteFiles?, here: String, end: SftpViewModel.SyncEnd, actions: List<FolderSync.Action>,
    tolerance: Long, progress: (done: Float) -> Unit,
): FolderSync.Done {
    // Read once, so toggling hidden files mid-sync does not change this run.
    val showHidden = _state.value.showHidden
    val tmp = File(c.appContext.cacheDir, "sync")
    return FolderSync.run(
        files!!, here,
        end.files, end.path, actions, showHidden,
        tmp, exec, tolerance,
        { done, total -> progress(done / total.toFloat()) },
    )
}
