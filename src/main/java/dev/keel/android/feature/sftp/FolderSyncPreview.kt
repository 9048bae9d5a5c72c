/*
 * Runs one folder-sync compare pass and writes Compose state as it goes, so the UI can show the
 * route, progress, the plan or an error.
 */
package dev.keel.android.feature.sftp

import androidx.compose.runtime.MutableState

import dev.keel.core.sftp.FolderSync

import java.util.concurrent.CancellationException

/** The preview round: resolve the route, ask [plan] for the sync plan while reporting progress
 *  in [busy], then store the plan in [result] or the failure message in [error]. */
suspend fun folderSyncPreview(
    route: (String) -> SyncRoute,
    target: String,
    plan: suspend (target: String, mode: FolderSync.Mode, progress: (Int, Int) -> Unit) -> FolderSync.Plan,
    way: MutableState<SyncRoute?>,
    mode: MutableState<FolderSync.Mode>,
    busy: MutableState<String?>,
    result: MutableState<FolderSync.Plan?>,
    error: MutableState<String?>,
) {
    try {
        // The route is set before planning starts, so it stays visible if plan fails; if route
        // throws, planning is skipped and the message lands in error.
        way.value = route(target)
        result.value = plan(target, mode.value) { folders, items ->
            busy.value = "Compared $folders ${if (folders == 1) "folder" else "folders"}, $items items so far…"
        }
    } catch (e: CancellationException) {
        throw e                                             // cancellation propagates unchanged
    } catch (e: Exception) {
        error.value = e.message ?: "Couldn't compare the folders."
    } finally {
        // Clearing busy here also covers cancellation and failure, so the progress text never
        // lingers.
        busy.value = null
    }
}
