/*
 * Builds the import and export settings screen and the one-line messages that report what an
 * import did. ImportExportRoute collects the view model's step, owns the system document pickers
 * and passes plain callbacks into ImportExportScreen; each picked document goes back to the view
 * model, and a cancelled picker does nothing. ImportExportScreen draws the fixed list of actions,
 * then at most one dialog chosen by the current ImportStep. Export needs a fixed order: the
 * password dialog must first hand its password to the view model, and only then is the
 * save-location picker opened.
 */
package dev.keel.android.feature.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Backup
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.TableChart
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.keel.android.ui.components.Banner
import dev.keel.android.ui.components.BannerTone
import dev.keel.android.ui.components.KeelDialog
import dev.keel.android.ui.components.KeelTextField
import dev.keel.android.ui.components.KeelTopBar
import dev.keel.android.ui.components.MonoText
import dev.keel.android.ui.components.NavRow
import dev.keel.android.ui.components.SectionHeader
import dev.keel.android.ui.components.scrolls
import dev.keel.android.ui.theme.Keel
import dev.keel.core.importers.ImportPreview
import dev.keel.core.importers.ImportResult
import dev.keel.core.importers.KnownHostsImporter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Pluralise a count word ("1 item" / "3 items"). */
private fun count(n: Int, one: String, many: String): String = "$n ${if (n != 1) many else one}"

/** One line about what an import did: what was added, skipped and left out. */
fun importSummary(r: ImportResult): String {
    // The "Imported" clause is always present and notes only follow it. For example, created 3,
    // skipped 1 and invalid 2 gives "Imported 3 items. 1 was already in the vault; 2 were left
    // out: …".
    val gained = if (r.created == 0) "Nothing new imported." else "Imported ${count(r.created, "item", "items")}."
    // Zero counts add no note, so a clean import returns the first sentence alone.
    val notes = buildList {
        if (r.skipped > 0) add("${if (r.skipped == 1) "1 was" else "${r.skipped} were"} already in the vault")
        // The singular and plural phrasing is built by hand here because "was" and "were" differ,
        // which count cannot express.
        if (r.invalid > 0) add(
            (if (r.invalid == 1) "1 was" else "${r.invalid} were") +
                " left out: an address or username has spaces or characters Keel doesn't allow",
        )
    }
    // The notes are joined with "; " into one sentence that gets a single final full stop.
    return if (notes.isEmpty()) gained
    else gained + " " + notes.joinToString("; ").replaceFirstChar { it.uppercase() } + "."
}

/**
 * The branches are checked in order, so the first two cover only the cases where nothing was added
 * or already saved.
 */
fun knownHostsSummary(r: KnownHostsImporter.Summary): String = when {
    // All three counts are zero, which means the file held no lines that were counted.
    r.added == 0 && r.alreadySaved == 0 && r.unreadable == 0 -> "No host keys found in that file."
    // Only unreadable lines were found, so the message explains why nothing came in. For example,
    // 2 gives "2 lines aren't a known_hosts entry Keel can read."
    r.added == 0 && r.alreadySaved == 0 ->
        "No host keys imported: ${count(r.unreadable, "line isn't", "lines aren't")} a known_hosts entry Keel can read."
    else -> buildString {
        // For example, added 0, alreadySaved 2 and unreadable 1 builds "No new host keys. 2 were
        // already saved. 1 line was skipped."
        append(if (r.added == 0) "No new host keys." else "Imported ${count(r.added, "host key", "host keys")}.")
        if (r.alreadySaved > 0) append(" ${if (r.alreadySaved == 1) "1 was" else "${r.alreadySaved} were"} already saved.")
        if (r.unreadable > 0) append(" ${count(r.unreadable, "line was", "lines were")} skipped.")
    }
}

/** Route: wires the document pickers and the view model to the screen. */
@Composable
fun ImportExportRoute(
    viewModel: ImportExportViewModel,
    onDone: () -> Unit,
    topInsets: WindowInsets? = null,
) {
    // The context is captured here and passed with each picked URI, so the view model can open the
    // document.
    val context = LocalContext.current
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, and the
    // screen recomposes on every new step.
    val step by viewModel.step.collectAsStateWithLifecycle()

    // OpenDocument hands back null when the user backs out of the picker, and uri?.let then skips
    // the import.
    val sshConfigLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> uri?.let { viewModel.importSshConfig(context, it) } }

    val csvLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> uri?.let { viewModel.importCsv(context, it) } }

    val knownHostsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> uri?.let { viewModel.importKnownHosts(context, it) } }

    // Restoring only hands the file to the view model. Any password prompt that follows comes back
    // as a BackupPassword step.
    val backupLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> uri?.let { viewModel.restoreFile(context, it) } }

    // CreateDocument receives the suggested file name at launch and returns the URI the user
    // chose, or null if the user cancelled.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri -> uri?.let { viewModel.export(context, it) } }

    // onExport only asks the view model to start an export. The picker opens later, from
    // onExportPassword.
    ImportExportScreen(
        step = step,
        onSshConfig = { sshConfigLauncher.launch(arrayOf("*/*")) },
        onCsv = { csvLauncher.launch(arrayOf("text/*", "*/*")) },
        onKnownHosts = { knownHostsLauncher.launch(arrayOf("*/*")) },
        onRestore = { backupLauncher.launch(arrayOf("*/*")) },
        onExport = viewModel::askExport,
        onApplyPreview = viewModel::applyPreview,
        onRestorePassword = viewModel::restore,
        onExportPassword = { password ->
            viewModel.setExportPassword(password)
            exportLauncher.launch(
                "keel-backup-${SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())}.keelbackup",
            )
        },
        onDismiss = viewModel::dismiss,
        onBack = onDone,
        topInsets = topInsets,
    )
}

/**
 * The screen is stateless apart from the dialog text fields. Everything it shows comes from step,
 * and every action goes out through a callback.
 */
@Composable
fun ImportExportScreen(
    step: ImportStep,
    onSshConfig: () -> Unit,
    onCsv: () -> Unit,
    onKnownHosts: () -> Unit,
    onRestore: () -> Unit,
    onExport: () -> Unit,
    onApplyPreview: (ImportPreview) -> Unit,
    onRestorePassword: (text: String, password: String) -> Unit,
    onExportPassword: (String) -> Unit,
    onDismiss: () -> Unit,
    onBack: () -> Unit,
    topInsets: WindowInsets? = null,
) {
    // contentWindowInsets of zero stops the Scaffold from adding insets to the content, so the
    // bottom inset comes only from navigationBarsPadding below.
    Scaffold(
        topBar = {
            KeelTopBar("Import and export", onBack = onBack, windowInsets = topInsets ?: TopAppBarDefaults.windowInsets)
        },
        containerColor = Keel.colors.hull,
        contentWindowInsets = WindowInsets(0),
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).scrolls()
                .navigationBarsPadding().padding(bottom = 24.dp),
        ) {
            // This caps the list at 720dp, so rows don't stretch across wide screens.
            Column(Modifier.widthIn(max = 720.dp)) {
            SectionHeader("Import")
            NavRow(
                "OpenSSH config",
                summary = "Hosts, users, ports, jump hosts and forwards from ~/.ssh/config",
                icon = Icons.Rounded.Description, onClick = onSshConfig,
            )
            NavRow(
                "known_hosts",
                summary = "Trusted server keys",
                icon = Icons.Rounded.Shield, onClick = onKnownHosts,
            )
            NavRow(
                "CSV",
                summary = "A spreadsheet of hosts (label, address, port, username, group, tags)",
                icon = Icons.Rounded.TableChart, divider = false, onClick = onCsv,
            )

            SectionHeader("Keel backup")
            NavRow(
                "Export a backup",
                summary = "An encrypted .keelbackup file the desktop app can restore",
                icon = Icons.Rounded.Backup, onClick = onExport,
            )
            NavRow(
                "Restore a backup",
                summary = "Merges with what's here. Nothing is deleted.",
                icon = Icons.Rounded.Restore, divider = false, onClick = onRestore,
            )

            // While an operation is running, its description shows as a banner under the actions.
            // The rows stay clickable.
            if (step is ImportStep.Busy) {
                Banner(step.what, modifier = Modifier.padding(16.dp))
            }
            }
        }
    }

    // Preview and confirm an import.
    if (step is ImportStep.Preview) {
        // The dialogs sit outside the Scaffold content, and the else-if chain shows at most one of
        // them for a given step.
        val p = step.preview
        KeelDialog(
            title = "Import from ${p.source}?",
            onDismiss = onDismiss,
            confirmLabel = "Import",
            onConfirm = { onApplyPreview(p) },
        ) {
            // The host count is always listed, even when it is 0, while the other kinds appear
            // only when non-empty.
            val found = buildList {
                add("${p.hosts.size} host${if (p.hosts.size == 1) "" else "s"}")
                if (p.groups.isNotEmpty()) add("${p.groups.size} groups")
                if (p.identities.isNotEmpty()) add("${p.identities.size} identities")
                if (p.keys.isNotEmpty()) add("${p.keys.size} keys")
                if (p.forwards.isNotEmpty()) add("${p.forwards.size} forwarding rules")
            }.joinToString(", ")
            // The user@ prefix appears only when the host has ssh settings with a username.
            Text(found, style = MaterialTheme.typography.bodyLarge, color = Keel.colors.ink)

            // Show a few hosts so the user can sanity-check before committing.
            p.hosts.take(6).forEach { h ->
                MonoText("${h.label}  ${h.ssh?.username?.let { "$it@" } ?: ""}${h.address}", maxLines = 1)
            }
            // Only six hosts are listed. For example, 10 hosts show six lines and then "and 4
            // more".
            if (p.hosts.size > 6) {
                Text("and ${p.hosts.size - 6} more", style = MaterialTheme.typography.bodySmall,
                    color = Keel.colors.ink3)
            }

            // At most five warnings are shown, and the rest are not counted.
            p.warnings.take(5).forEach { Banner(it, tone = BannerTone.Warning) }

            Text(
                "Hosts already saved with the same address and user are skipped.",
                style = MaterialTheme.typography.bodySmall, color = Keel.colors.ink3,
            )
        }
    } else if (step is ImportStep.BackupPassword) {
        // The password lives only while this dialog is in composition, so it starts empty each
        // time the dialog reappears.
        var password by remember { mutableStateOf("") }
        // step.text is handed back with the password, so the restore call gets the backup content
        // together with the password.
        KeelDialog(
            title = "Restore backup",
            onDismiss = onDismiss,
            confirmLabel = "Restore",
            onConfirm = { onRestorePassword(step.text, password) },
            confirmEnabled = password.isNotEmpty(),
            keepOnOutsideTap = password.isNotEmpty(),
        ) {
            Text("Enter the password the backup was made with.",
                style = MaterialTheme.typography.bodyMedium)
            // The keyboard Done action keeps the same non-empty rule as the Restore button.
            // step.error shows the view model's message under the field.
            KeelTextField(
                value = password, onValueChange = { password = it },
                label = "Backup password", isPassword = true, error = step.error,
                imeAction = ImeAction.Done,
                onImeAction = { if (password.isNotEmpty()) onRestorePassword(step.text, password) },
            )
        }
    } else if (step == ImportStep.ExportPassword) {
        // Both fields are local to the dialog and are never sent to the view model until the user
        // confirms.
        var password by remember { mutableStateOf("") }
        var confirm by remember { mutableStateOf("") }
        // Errors wait until the relevant field has text, so an empty dialog shows no red messages.
        val mismatch = confirm.isNotEmpty() && password != confirm
        // For example, "abc" shows the length error, while an empty field shows none.
        val tooShort = password.isNotEmpty() && password.length < 8
        // The button needs at least 8 characters and a matching repeat. For example,
        // "correcthorse" typed twice enables it, but "short" typed twice does not.
        KeelDialog(
            title = "Backup password",
            onDismiss = onDismiss,
            confirmLabel = "Choose where to save",
            onConfirm = { onExportPassword(password) },
            confirmEnabled = password.length >= 8 && password == confirm,
            keepOnOutsideTap = password.isNotEmpty() || confirm.isNotEmpty(),
        ) {
            // This warns the user that the password cannot be left out of a restore.
            Text(
                "The backup is encrypted with this password, including keys and saved passwords. " +
                    "You'll need it to restore.",
                style = MaterialTheme.typography.bodyMedium,
            )
            KeelTextField(
                value = password, onValueChange = { password = it },
                label = "Password", isPassword = true,
                error = if (tooShort) "Use at least 8 characters." else null,
            )
            // Done on the repeat field only closes the keyboard. Saving happens only through the
            // confirm button.
            KeelTextField(
                value = confirm, onValueChange = { confirm = it },
                label = "Repeat password", isPassword = true,
                error = if (mismatch) "The passwords don't match." else null,
                imeAction = ImeAction.Done,
            )
        }
    }
}
