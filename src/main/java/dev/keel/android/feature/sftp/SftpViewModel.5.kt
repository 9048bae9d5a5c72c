/*
 * Backs a remote file screen: it compares and syncs the current folder with another end, previews,
 * searches, reads and writes text files, and keeps rename presets in SharedPreferences. Most calls
 * take the open session from sftp and throw NOT_CONNECTED when it is null. The current folder and
 * the hidden-files setting are read from _state. Syncing takes two steps: syncPlan builds a plan
 * that draws on records remembered in the vault, and syncRun carries out the chosen actions and
 * notes the result so later plans can use it.
 */
package dev.keel.android.feature.sftp

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import dev.keel.android.di.AppContainer
import dev.keel.core.KeelException
import dev.keel.core.sftp.FolderSync
import dev.keel.core.sftp.Preview
import dev.keel.core.sftp.RemoteFiles
import dev.keel.core.sftp.RenamePresets
import dev.keel.core.sftp.Search
import dev.keel.core.sftp.TextFiles
import dev.keel.core.vault.SyncRecords
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * isFtp describes this screen's own end; syncPlan and syncRun use it to choose the wider time
 * tolerance.
 */
class SftpViewModel(
    internal val container: AppContainer = AppContainer.get(),
    private val prefs: SharedPreferences = AppContainer.get().preferences,
    private val isFtp: Boolean = false,
) : ViewModel() {

    /**
     * sync and search read path and showHidden from this state.
     */
    internal val _state = MutableStateFlow(SftpUiState())

    /** The open session and the client that talks to it. */
    private var sftp: RemoteFiles? = null

    /** A finished sync, worded for the user. */
    class Done(val text: String, val undo: UndoOp? = null)

    /**
     * One end of a sync: the client that talks to it, the path, whether it
     * is reached over FTP, and where it connects to.
     */
    class SyncEnd(
        val files: RemoteFiles,
        val path: String,
        val ftp: Boolean,
        val where: String,
    )

    /**
     * Compare this screen's folder with [other]'s, reporting listing
     * progress through [onProgress]. Hidden files follow this screen's
     * setting.
     */
    suspend fun syncPlan(
        path: String,
        other: SyncEnd,
        mode: FolderSync.Mode,
        onProgress: (done: Int, total: Int) -> Unit,
    ): FolderSync.Plan {
        /**
         * Fail here, before the other end is listed or stat'd.
         */
        val files = sftp ?: throw KeelException("NOT_CONNECTED", "Not connected.")
        val theirs = syncOther(path, other)
        // Check the other path is a folder before comparing anything.
        val there = theirs.files.stat(theirs.path)
        /**
         * A missing path and a path that is a file both give NOT_FOUND.
         */
        if (there == null || !there.isDirectory) {
            throw KeelException("NOT_FOUND", "${theirs.path} isn't a folder there.")
        }
        // The time tolerance is wider when either end is FTP.
        val ftp = isFtp || theirs.ftp
        /**
         * Comes to 61,000 ms when either end is FTP and 2,000 ms otherwise. So two times 30 s
         * apart fall within the FTP tolerance but not within the SFTP one.
         */
        val tolerance = if (ftp) 2_000L + 59_000L else 2_000L
        /**
         * If reading the records fails, the plan is built with none rather than being stopped.
         */
        val remembered = runCatching {
            SyncRecords.read(
                container.vault,
                recordEnd(getWhere(), _state.value.path),
                recordEnd(theirs.where, theirs.path),
            )
        }.getOrDefault(emptyMap())
        /**
         * This end's folder comes from the state path, not from the path argument.
         */
        return FolderSync.plan(
            files, _state.value.path, theirs.files, theirs.path,
            mode, _state.value.showHidden, tolerance,
            remembered = remembered, onProgress = onProgress,
        )
    }

    /**
     * Carry out [actions] and remember what each end looks like once it is
     * done. [onOtherChanged] is called when the run ends, so a view of the
     * other folder can reload.
     */
    fun syncRun(
        path: String?,
        other: SyncEnd?,
        actions: List<FolderSync.Action>,
        onOtherChanged: () -> Unit = {},
    ) = longOp(null) { files ->
        val theirs = syncOther(path, other)
        val mine = _state.value.path
        // Same values as syncPlan; the two must stay in step, or the run would treat times
        // differently from the plan.
        val tolerance = if (isFtp || theirs.ftp) 61_000L else 2_000L
        val done = withWorking("Syncing…") {
            FolderSync.run(files, mine, theirs.files, theirs.path, actions, tolerance)
        }
        // Remember both ends as the sync left them.
        val remembered = runCatching {
            // Only success or failure is kept, and it chooses the dates sentence below.
            SyncRecords.note(
                container.vault,
                recordEnd(getWhere(), mine),
                recordEnd(theirs.where, theirs.path),
                done,
            )
        }.isSuccess
        // Runs whether or not noting succeeded, but not if FolderSync.run throws.
        onOtherChanged()
        // Deleted 2 and copied 3 gives "Deleted 2, copied 3"; copied 3 alone gives "Copied 3";
        // zero for both gives "Nothing to do".
        val parts = listOf(
            done.deleted.takeIf { it > 0 }?.let { "Deleted $it" },
            done.copied.takeIf { it > 0 }
                ?.let { "${if (done.deleted > 0) "copied" else "Copied"} $it" },
        ).filterNotNull().joinToString(", ")
            .ifEmpty { "Nothing to do" }
        // With onServer 3 and copied 3, the text becomes "Copied 3 on the server itself"; with
        // onServer 2 and copied 3 there is no suffix.
        val server = if (done.onServer > 0 && done.onServer >= done.copied)
            " on the server itself" else ""
        // No sentence is added when dates were kept. Otherwise the wording depends on whether the
        // records were noted.
        val dates = when {
            done.datesKept -> ""
            remembered -> ". The server wouldn't keep the files' dates, so " +
                "Keel has noted that they are the same."
            else -> ". The server wouldn't keep the files' dates, so the next " +
                "sync may copy them again."
        }
        // This result never carries an undo.
        Done("$parts$server$dates")
    }

    /** The saved rename presets. */
    fun renamePresets(): List<RenamePresets.Preset> =
        RenamePresets.decode(prefs.getString("sftp_rename_presets", null))

    /**
     * Uses the same key that renamePresets reads; apply() writes in the background.
     */
    fun saveRenamePresets(list: List<RenamePresets.Preset>) {
        prefs.edit().putString("sftp_rename_presets", RenamePresets.encode(list)).apply()
    }

    /** Look at a file remotely; see [Preview]. */
    suspend fun preview(e: EntryUi): Preview.Result {
        val client = sftp ?: throw KeelException("NOT_CONNECTED", "Not connected.")
        // Check it is still here: the listing it came from may be old.
        val at = client.stat(e.path)
            ?: throw KeelException("NOT_FOUND", "${e.name} isn't there any more.")
        // The fresh stat is used, but it keeps the listing's name and path.
        return Preview.of(client, at.copy(name = e.name, path = e.path))
    }

    /**
     * Walk the folder tree from the current path and collect everything that
     * matches. Progress arrives through [onProgress].
     */
    suspend fun search(
        query: Search.Query,
        onProgress: (reached: Int, scanned: Int) -> Unit,
    ): Search.Result {
        val client = sftp ?: throw KeelException("NOT_CONNECTED", "Not connected.")
        // Starts from the current state path.
        return Search.walk(client, _state.value.path, query, onProgress = onProgress)
    }

    suspend fun readText(path: String): TextFiles.Text {
        val client = sftp ?: throw KeelException("NOT_CONNECTED", "Not connected.")
        return TextFiles.read(client, path)
    }

    /** Write [text] encoded the way [like] was, then reload the listing. */
    suspend fun saveText(path: String, text: String, like: TextFiles.Text) {
        // Nothing is encoded or written while disconnected, so the caller's text is untouched.
        val client = sftp ?: throw KeelException(
            "NOT_CONNECTED", "Not connected. Your edits are still here; reconnect, then save.",
        )
        val bytes = TextFiles.encode(text, like)
        TextFiles.write(client, path, bytes)
        // Reload only after the write returns; a failed write throws before the listing changes.
        refresh()
    }

    private companion object
}
