/*
 * Builds the folder-sync dialog: the user picks a target folder and a mode, the form calls the
 * caller's plan function to compare, then lists the resulting actions with checkboxes and hands
 * the ticked ones to onRun. The top-level text functions turn FolderSync modes, totals, actions
 * and skips into the labels and sentences the form shows. FolderSyncForm holds all the state and
 * passes its frame the title, confirm label, enabled and danger flags, confirm and cancel actions,
 * a guard flag and the body; FolderSyncDialog supplies an AlertDialog as that frame. The confirm
 * button steps in a fixed order: compare, ask about metered data, ask about deletes, then run. Any
 * change to the path or mode throws away the plan and every answer.
 */
package dev.keel.android.feature.sftp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import dev.keel.android.ui.components.KeelDropdown
import dev.keel.android.ui.components.KeelTextField
import dev.keel.android.ui.components.LiveAnnouncement
import dev.keel.android.ui.formatBytes
import dev.keel.android.ui.theme.Keel
import dev.keel.android.ui.theme.monoSmall
import dev.keel.core.sftp.FileType
import dev.keel.core.sftp.FolderSync

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** How many actions the dialog lists before the rest collapse into a count. */
const val SYNC_SHOWN = 200

/**
 * One line per mode, passed to the dropdown as its item label.
 */
fun modeLabel(mode: FolderSync.Mode): String =
    when (mode) {
        FolderSync.Mode.UPDATE -> "Update: copy what is missing or newer"
        FolderSync.Mode.MIRROR -> "Mirror: make it exactly the same"
        FolderSync.Mode.BOTH -> "Two-way: bring both up to date"
    }

/**
 * here and there are folder names shown to the user; the form passes the last segment of this
 * folder and the target's label.
 */
fun modeHint(
    mode: FolderSync.Mode,
    here: String,
    there: String,
): String =
    when (mode) {
        FolderSync.Mode.UPDATE ->
            "Copies to " + there +
                " what is missing there or newer here. Nothing is deleted, and nothing newer there is replaced."
        FolderSync.Mode.MIRROR ->
            "Makes " + there + " the same as " + here +
                ": files that differ are replaced, even newer ones, and what is only in " + there +
                " is deleted for good."
        FolderSync.Mode.BOTH ->
            "Copies what is missing each way, and of two copies the newer one replaces the older. Nothing is deleted."
    }

/**
 * Deletes come first, and the copy count sums both directions; the copy word is lowercased when it
 * follows a delete. Example: deletes 2, copyAB 3, copyBA 1 gives "Delete 2 and copy 4"; no deletes
 * and 5 copies gives "Copy 5"; both zero falls back to "Sync".
 */
fun runLabel(totals: FolderSync.Totals): String {
    val copies = totals.copyAB + totals.copyBA
    return listOfNotNull(
        if (totals.deletes > 0) "Delete ${totals.deletes}" else null,
        if (copies > 0) "${if (totals.deletes > 0) "copy" else "Copy"} $copies" else null,
    ).joinToString(" and ").ifEmpty { "Sync" }
}

/**
 * A capped plan gets only the warning. The empty check looks at the whole plan, while totals
 * covers only the ticked actions, so with every action unticked the list holds just the match and
 * skip counts. Example: copyAB 3, replaces 1, bytes 2048, no folders, same 10, no skips gives "3
 * to copy to there, 1 of the copies replace a file, the formatted 2048 bytes, 10 already match".
 */
fun planSummary(
    plan: FolderSync.Plan,
    totals: FolderSync.Totals,
    here: String,
    there: String,
): String {
    if (plan.capped) {
        return "These folders hold more than 50000 items, so Keel stopped comparing. Sync a smaller folder inside them."
    }
    if (plan.actions.isEmpty()) {
        return "Nothing to do: " + plan.same + " already match" +
            if (plan.skipped.isNotEmpty()) ", " + plan.skipped.size + " left alone." else "."
    }
    return listOfNotNull(
        if (totals.copyAB > 0) "${totals.copyAB} to copy to $there" else null,
        if (totals.copyBA > 0) "${totals.copyBA} to copy to $here" else null,
        if (totals.deletes > 0) "${totals.deletes} to delete" else null,
        if (totals.replaces > 0) "${totals.replaces} of the copies replace a file" else null,
        if (totals.bytes <= 0L && totals.folders <= 0) {
            null
        } else {
            formatBytes(totals.bytes) +
                if (totals.folders > 0) {
                    " and " + totals.folders + " whole " + (if (totals.folders == 1) "folder" else "folders")
                } else {
                    ""
                }
        },
        "${plan.same} already match",
        if (plan.skipped.isNotEmpty()) "${plan.skipped.size} left alone" else null,
    ).joinToString(", ")
}

/**
 * The branches are checked in order, so a delete with reason KIND reads "in the way" before the
 * general delete case can match. For a missing copy the side named is where it is copied to: an
 * action from A is missing there.
 */
fun whyText(
    action: FolderSync.Action,
    here: String,
    there: String,
): String =
    when {
        action.op == FolderSync.Op.DELETE && action.why == FolderSync.Why.KIND -> "in the way"
        action.op == FolderSync.Op.DELETE -> "not in $here"
        action.why == FolderSync.Why.MISSING -> "missing in " + (if (action.from == FolderSync.Side.A) there else here)
        action.why == FolderSync.Why.NEWER -> "newer"
        action.why == FolderSync.Why.KIND -> "takes its place"
        else -> "differs"
    }

/**
 * The when has no else, so each new Skip value needs a text here before the code compiles.
 */
fun skipText(
    skip: FolderSync.Skip,
    there: String,
): String =
    when (skip) {
        FolderSync.Skip.LINK -> "a link (links are left alone)"
        FolderSync.Skip.CONFLICT -> "sizes differ and neither is newer"
        FolderSync.Skip.KIND -> "a folder on one side, a file on the other"
        FolderSync.Skip.NEWER_THERE -> "newer in $there"
        FolderSync.Skip.UNREADABLE -> "couldn\u2019t be read"
    }

// The bytes a run moves; a whole folder's size is only known once it is read.
fun dataText(
    totals: FolderSync.Totals,
    oneWay: Boolean = false,
): String {
    // The same byte count is shown for both down and up, since in that case each byte is
    // downloaded and then uploaded again. Example: folders 1 adds ", plus 1 whole folder whose
    // size isn't known until it is read".
    val size = formatBytes(totals.bytes)
    val folders =
        if (totals.folders > 0) {
            ", plus " + totals.folders + " whole " + (if (totals.folders != 1) "folders" else "folder") +
                " whose size isn\u2019t known until " + (if (totals.folders != 1) "they are" else "it is") + " read"
        } else {
            ""
        }
    // One end is the phone, so the data crosses the connection only once.
    if (oneWay) {
        return "about $size of data$folders"
    }
    return "about $size down and $size" + " up" + folders
}

/**
 * Identifies an action for the unticked set; op, side and relative path together keep a copy and a
 * delete of the same path apart.
 */
private fun keyOf(action: FolderSync.Action): String = "${action.op}:${action.from}:${action.rel}"

/**
 * Wraps FolderSyncForm in an AlertDialog with a scrolling body, passing every parameter through
 * unchanged; the default route is a SyncRoute built from two false values.
 */
@Composable
fun FolderSyncDialog(
    here: String,
    hostLabel: String,
    otherLabel: String?,
    plan: suspend (String?, FolderSync.Mode, (Int, Int) -> Unit) -> FolderSync.Plan,
    onRun: (String?, List<FolderSync.Action>) -> Unit,
    onDismiss: () -> Unit,
    route: (String?) -> SyncRoute = { SyncRoute(false, false) },
) {
    FolderSyncForm(here, hostLabel, otherLabel, plan, onRun, onDismiss, route) {
            title, confirmLabel, confirmEnabled, danger, onConfirm, onCancel, guarded, content,
        ->
        AlertDialog(
            // A tap outside only closes the dialog while nothing has been typed or compared.
            onDismissRequest = { if (!guarded) onCancel() },
            title = { Text(title) },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) { content() }
            },
            confirmButton = {
                TextButton(onClick = onConfirm, enabled = confirmEnabled) {
                    // The confirm label turns coral when the run would delete.
                    Text(confirmLabel, color = if (danger) Keel.colors.coral else Color.Unspecified)
                }
            },
            dismissButton = {
                TextButton(onClick = onCancel) { Text("Cancel") }
            },
        )
    }
}

/**
 * The sync form without its frame. The frame gets the title, the confirm button's label, whether
 * it is enabled and whether it deletes, the confirm and cancel actions, whether there is input that
 * a stray dismiss would lose, and the body.
 */
@Composable
fun FolderSyncForm(
    here: String,
    hostLabel: String,
    otherLabel: String?,
    plan: suspend (String?, FolderSync.Mode, (Int, Int) -> Unit) -> FolderSync.Plan,
    onRun: (String?, List<FolderSync.Action>) -> Unit,
    onDismiss: () -> Unit,
    route: (String?) -> SyncRoute = { SyncRoute(false, false) },
    frame: @Composable (
        title: String,
        confirmLabel: String,
        confirmEnabled: Boolean,
        danger: Boolean,
        onConfirm: () -> Unit,
        onCancel: () -> Unit,
        guarded: Boolean,
        content: @Composable () -> Unit,
    ) -> Unit,
) {
    // The raw text as typed; the trimmed form is what becomes the target.
    var path by remember { mutableStateOf("") }
    var mode by remember { mutableStateOf(FolderSync.Mode.UPDATE) }
    // Non-null while a compare runs; it is the line shown instead of the status.
    var busy by remember { mutableStateOf<String?>(null) }
    // The result of the last finished compare; null before any compare and after each reset.
    var planned by remember { mutableStateOf<FolderSync.Plan?>(null) }
    // Keys of the actions that were unticked.
    var unchecked by remember { mutableStateOf<Set<String>>(emptySet()) }
    // The message of the last failed compare.
    var error by remember { mutableStateOf<String?>(null) }
    // The question the confirm button currently answers: "data" or "delete".
    var asking by remember { mutableStateOf<String?>(null) }
    // The questions already answered with yes.
    var confirmed by remember { mutableStateOf<Set<String>>(emptySet()) }
    // The route for the current target, set at the start of each compare and read for the data
    // question and the note under the summary.
    var shaping by remember { mutableStateOf(SyncRoute(false, false)) }
    // The running compare, cancelled by reset, by Stop and by closing.
    var job by remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()

    val typed = path.trim()
    // While nothing is typed and there is no other pane, the target is named with a placeholder.
    val there = otherLabel ?: typed.ifEmpty { "the other folder" }
    // Example: "/home/me/" gives "me"; the root "/" trims to empty and falls back to "/".
    val hereName = here.trimEnd('/').substringAfterLast('/').ifEmpty { "/" }
    // Null when the folder in the other pane is the target.
    val target = if (otherLabel != null) null else typed
    // A typed target must be a full path and not this folder.
    val valid =
        otherLabel != null ||
            (typed.startsWith("/") && typed.trimEnd('/') != here.trimEnd('/'))

    // A compare still running is for the old target or mode, so it is stopped too.
    fun reset() {
        job?.cancel()
        busy = null
        planned = null
        unchecked = emptySet()
        error = null
        // Answers are cleared with the plan, so a new plan asks its questions again.
        asking = null
        confirmed = emptySet()
    }

    // The planned actions minus the unticked ones, in plan order; totals and every question count
    // only these.
    val runnable = planned?.actions?.filter { keyOf(it) !in unchecked } ?: emptyList()
    val totals = FolderSync.totals(runnable)
    // Running needs a plan that is not capped and at least one ticked action.
    val canRun = planned != null && planned?.capped == false && runnable.isNotEmpty()
    val copies = totals.copyAB + totals.copyBA
    // Copies over a metered connection that pass through this phone need a yes first.
    val overData = shaping.throughPhone && shaping.metered && copies > 0

    // Clears everything, then compares in the composition's scope so the work stops if the form
    // leaves the screen.
    val preview: () -> Unit = {
        reset()
        busy = "Comparing\u2026"
        job =
            scope.launch {
                try {
                    // The route is fetched before the plan, so shaping is ready by the time
                    // planned is set.
                    shaping = route(target)
                    // The progress callback rewrites the status line with folder and item counts
                    // as the compare goes.
                    planned = plan(target, mode) { folders, items -> busy = "Comparing\u2026 $folders folders, $items items" }
                } catch (e: CancellationException) {
                    // Rethrown so a cancelled compare shows no error; busy = null below is then
                    // skipped, and each canceller clears busy itself.
                    throw e
                } catch (e: Exception) {
                    // Falls back to toString when the exception has no message.
                    error = e.message ?: e.toString()
                }
                busy = null
            }
    }

    // Stops a compare, starts one, or runs the ticked actions once every question is answered.
    val run: () -> Unit = {
        if (busy != null) {
            job?.cancel()
            busy = null
        } else if (!canRun) {
            // With no runnable plan the button starts a compare, but only for a valid target.
            if (valid) preview()
        } else {
            // Pressing confirm while a question shows counts as yes to it. Data is asked before
            // delete. Example: metered copies and 2 deletes: the first press asks "data", the
            // second records it and asks "delete", the third runs.
            val seen = asking?.let { confirmed + it } ?: confirmed
            val next =
                when {
                    overData && "data" !in seen -> "data"
                    totals.deletes > 0 && "delete" !in seen -> "delete"
                    else -> null
                }
            confirmed = seen
            asking = next
            if (next == null) {
                // The dialog closes as soon as the ticked actions are handed off.
                onRun(target, runnable)
                onDismiss()
            }
        }
    }

    // The branches follow the same order as run, so the label always names what the next press
    // does.
    val confirmLabel =
        when {
            busy != null -> "Stop"
            asking == "data" -> "Yes, use this connection"
            asking == "delete" -> "Yes, delete ${totals.deletes}"
            canRun -> runLabel(totals)
            else -> "Show what would change"
        }

    // The running compare is cancelled before dismissing so its result does not land after
    // closing.
    val close: () -> Unit = {
        job?.cancel()
        onDismiss()
    }

    // Enabled while a compare can be stopped, a run is possible, or a valid target has no plan
    // yet; a capped plan or one with every action unticked leaves the button off until the path or
    // mode changes. The guard is on once text is typed or a plan exists.
    frame(
        "Sync folders",
        confirmLabel,
        busy != null || canRun || (valid && planned == null),
        canRun && totals.deletes > 0,
        run,
        close,
        planned != null || path.isNotEmpty(),
    ) {
        Text("From", color = Keel.colors.ink3, style = MaterialTheme.typography.labelMedium)
        Text(hostLabel + ":" + here, color = Keel.colors.ink, style = monoSmall)
        if (otherLabel != null) {
            Text("To", color = Keel.colors.ink3, style = MaterialTheme.typography.labelMedium)
            Text(otherLabel, color = Keel.colors.ink, style = monoSmall)
        } else {
            KeelTextField(
                path,
                {
                    // Any edit invalidates the plan, because it was made for the old target.
                    path = it
                    reset()
                },
                "To this folder on $hostLabel",
                supporting = "A full path, such as /var/www/backup. To sync with another host, open it in the second pane on a wide screen.",
                error =
                    if (typed.isNotEmpty() && !valid) {
                        // Shown only once something is typed: a relative path gets the first text,
                        // this folder's own path the second.
                        if (!typed.startsWith("/")) "A full path starts with /." else "That is this folder."
                    } else {
                        null
                    },
                monospace = true,
            )
        }

        KeelDropdown(
            "How",
            FolderSync.Mode.entries,
            mode,
            ::modeLabel,
            {
                // The plan depends on the mode, so it is thrown away as well.
                mode = it
                reset()
            },
            helper = modeHint(mode, hereName, there),
        )

        // The first match wins: progress, then error, then an open question, then the summary,
        // then the intro text.
        val status =
            when {
                busy != null -> busy!!
                error != null -> "Couldn\u2019t finish: $error"
                // With one end on the phone, the data crosses once, so the one-way size is used.
                asking == "data" && shaping.onePhoneEnd ->
                    "Files go between this phone and the server: " + dataText(totals, true) +
                        ". This connection counts data (mobile data or a hotspot). Go on, or wait for Wi-Fi?"
                asking == "data" ->
                    "Each file is downloaded to this phone and uploaded again, because these two folders are not on one SSH server: " +
                        dataText(totals) +
                        ". This connection counts data (mobile data or a hotspot). Go on, or wait for Wi-Fi?"
                asking == "delete" ->
                    "Delete ${totals.deletes} " + (if (totals.deletes == 1) "item" else "items") + " in " + there +
                        "? They are not in " + hereName +
                        ". Folders are deleted with everything inside them, and servers have no trash: this can\u2019t be undone."
                planned != null -> {
                    val summary = planSummary(planned!!, totals, hereName, there)
                    val note =
                        if (copies != 0 && planned?.capped != true) {
                            when {
                                shaping.bothOnPhone -> ". Both folders are on this phone: no data is used."
                                shaping.onePhoneEnd ->
                                    ". Files go between this phone and the server: " + dataText(totals, true) + "."
                                shaping.throughPhone -> ". Files pass through this phone: " + dataText(totals) + "."
                                else -> ". The server copies them itself: nothing comes to this phone."
                            }
                        } else {
                            ""
                        }
                    summary + note
                }
                else ->
                    "Nothing is copied or deleted until you have seen the list and chosen to go on. Subfolders are included; hidden files only when they are shown."
            }
        Text(
            status,
            color =
                if (error != null || asking != null || planned?.capped == true) {
                    Keel.colors.coral
                } else {
                    Keel.colors.ink2
                },
            style = MaterialTheme.typography.bodySmall,
        )
        // Announced only once a compare has ended with a result or an error; passed assertive when
        // a question is open.
        if (busy == null && (planned != null || error != null)) {
            LiveAnnouncement(status, assertive = asking != null)
        }

        // A capped plan lists nothing; its summary already says why.
        planned?.takeIf { !it.capped }?.let { p ->
            Column {
                // Only the first SYNC_SHOWN rows in FolderSync.order can be unticked, so hidden
                // actions always stay in the run, as the note below says.
                FolderSync.order(p.actions).take(SYNC_SHOWN).forEach { a ->
                    val on = keyOf(a) !in unchecked
                    val verb =
                        when {
                            a.op == FolderSync.Op.DELETE -> "Delete"
                            a.from == FolderSync.Side.A -> "Copy over"
                            else -> "Copy back"
                        }
                    HorizontalDivider(color = Keel.colors.riggingSoft)
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .toggleable(
                                    value = on,
                                    enabled = busy == null,
                                    role = Role.Checkbox,
                                    onValueChange = { tick ->
                                        unchecked = if (tick) unchecked - keyOf(a) else unchecked + keyOf(a)
                                        asking = null
                                        confirmed = emptySet()
                                    },
                                ).padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onCheckedChange is null so taps go to the row's toggleable and the
                        // checkbox only draws the state.
                        Checkbox(
                            checked = on,
                            onCheckedChange = null,
                            colors =
                                CheckboxDefaults.colors(
                                    checkedColor = Keel.colors.signal,
                                    checkmarkColor = Keel.colors.signalInk,
                                ),
                        )
                        Column(modifier = Modifier.padding(start = 10.dp)) {
                            // Folder rows end with a slash and show no size, since a whole
                            // folder's size is not known before it is read.
                            Text(
                                "$verb: ${a.rel}" + if (a.entry.type == FileType.DIR) "/" else "",
                                color = if (a.op == FolderSync.Op.DELETE) Keel.colors.coral else Keel.colors.ink,
                                style = monoSmall,
                            )
                            Text(
                                listOfNotNull(
                                    whyText(a, hereName, there),
                                    if (a.entry.type == FileType.DIR) null else formatBytes(a.entry.size),
                                ).joinToString(" · "),
                                color = Keel.colors.ink2,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
                // Counts only actions beyond the shown rows.
                if (p.actions.size > SYNC_SHOWN) {
                    Text(
                        "And ${p.actions.size - SYNC_SHOWN} more, all of which are included.",
                        color = Keel.colors.ink2,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (p.skipped.isNotEmpty()) {
                    HorizontalDivider(color = Keel.colors.riggingSoft)
                    Text(
                        "Left alone",
                        modifier = Modifier.padding(top = 8.dp),
                        color = Keel.colors.ink3,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // At most 50 skipped entries are listed, with a count for the rest.
                    p.skipped.take(50).forEach {
                        Text(
                            it.rel + ": " + skipText(it.why, there),
                            color = Keel.colors.ink2,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    if (p.skipped.size > 50) {
                        Text(
                            "And ${p.skipped.size - 50} more.",
                            color = Keel.colors.ink2,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}
