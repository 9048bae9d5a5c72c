/*
 * Renders the full-screen form for creating or editing a host group from a GroupEditorUiState and
 * reports every edit upward instead of changing state itself. Each field sends onChange a
 * GroupDraft.() -> GroupDraft lambda, usually a copy with one field replaced, so the caller
 * applies it to its own draft and recomposes this screen with the new state. Save, close and
 * delete are handed straight to the caller's callbacks. The only state kept here is whether the
 * delete confirmation dialog is open.
 */
package dev.keel.android.feature.hosts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import dev.keel.android.terminal.TERMINAL_THEMES
import dev.keel.android.terminal.themeChoiceName
import dev.keel.android.ui.components.Banner
import dev.keel.android.ui.components.BannerTone
import dev.keel.android.ui.components.ChangedElsewhereNotice
import dev.keel.android.ui.components.EditorHeader
import dev.keel.android.ui.components.FormSection
import dev.keel.android.ui.components.KeelDialog
import dev.keel.android.ui.components.KeelDropdown
import dev.keel.android.ui.components.KeelTextField
import dev.keel.android.ui.components.ProvideErrorFocus
import dev.keel.android.ui.components.SecondaryButton
import dev.keel.android.ui.components.scrolls
import dev.keel.android.ui.theme.Keel
import dev.keel.core.model.FtpSecurity
import dev.keel.core.model.Group
import dev.keel.core.model.Identity
import dev.keel.core.model.Snippet

/** Full-screen group editor. */
@Composable
fun GroupEditorScreen(
    state: GroupEditorUiState,
    onChange: (GroupDraft.() -> GroupDraft) -> Unit,
    onSave: () -> Unit,
    onClose: () -> Unit,
    onDelete: () -> Unit,
    topInsets: WindowInsets? = null,
) {
    // All field values below come from this draft, so what is shown is only what the caller last
    // placed in state; an edit the caller drops never appears.
    val draft = state.draft
    // Held locally with remember rather than in GroupEditorUiState. It is set only by the delete
    // button and cleared by the dialog's dismiss or confirm.
    var showDelete by remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            EditorHeader(
                title = if (state.isNew) "New group" else draft.name.ifBlank { "Edit group" },
                onClose = onClose,
                saveLabel = "Save",
                onSave = onSave,
                dirty = state.dirty,
                discardMessage = "Your edits to this group have not been saved.",
                windowInsets = topInsets,
            )
        },
        containerColor = Keel.colors.hull,
        contentWindowInsets = WindowInsets(0),
    ) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .imePadding()
                .scrolls()
                .navigationBarsPadding()
                .padding(bottom = 32.dp),
        ) {
            // Receives state.saveAttempts, the count of save attempts, so each new attempt hands
            // it a changed value even when the error texts are identical to the last ones.
            ProvideErrorFocus(state.saveAttempts) {
            // The inner column is capped at 720 dp so fields do not stretch across wide screens,
            // while the outer column still fills and scrolls the whole area.
            Column(Modifier.widthIn(max = 720.dp)) {
                ChangedElsewhereNotice()
                FormSection("General") {
                    KeelTextField(
                        value = draft.name,
                        onValueChange = { v -> onChange { copy(name = v) } },
                        label = "Name",
                        placeholder = "Production",
                        error = state.nameError,
                    )
                    // A leading null stands for "no parent". selected uses find, which returns
                    // null both when draft.parentId is null and when it matches no group in
                    // state.parents, so either case lines up with that first option.
                    val parents: List<Group?> = listOf(null) + state.parents
                    KeelDropdown(
                        label = "Parent group",
                        options = parents,
                        selected = state.parents.find { it.id == draft.parentId },
                        labelOf = { it?.name ?: "None (top level)" },
                        onSelect = { g -> onChange { copy(parentId = g?.id) } },
                    )
                    // The colour picker follows the same pattern as the text fields: the chosen
                    // value goes back through onChange as a copy of the draft.
                    ColorSwatches(draft.color) { c -> onChange { copy(color = c) } }
                }

                FormSection(
                    title = "Defaults for hosts in this group",
                    description = "Hosts and subgroups inherit these unless they set their own.",
                ) {
                    // Username takes the remaining width through weight(1f) while Port keeps a
                    // fixed 110 dp. Top alignment keeps both fields level when only one of them
                    // shows an error line.
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        KeelTextField(
                            value = draft.username,
                            onValueChange = { v -> onChange { copy(username = v) } },
                            label = "Username",
                            modifier = Modifier.weight(1f),
                            error = state.errors["username"],
                            monospace = true,
                        )
                        // Port is kept as a string in the draft and cleaned on every keystroke:
                        // non-digits are dropped, then it is cut to 5 characters. Typing "2a2"
                        // stores "22", and pasting "123456" stores "12345". A range check is not
                        // made here; state.errors["port"] only displays what the caller reports.
                        KeelTextField(
                            value = draft.port,
                            onValueChange = { v -> onChange { copy(port = v.filter(Char::isDigit).take(5)) } },
                            label = "Port",
                            placeholder = "22",
                            modifier = Modifier.width(110.dp),
                            keyboardType = KeyboardType.Number,
                            error = state.errors["port"],
                            monospace = true,
                        )
                    }
                    // Uses the same null-first layout as the parent list. A blank identity is
                    // labelled "None", and an identityId not found in state.identities shows as
                    // that null choice.
                    val identities: List<Identity?> = listOf(null) + state.identities
                    KeelDropdown(
                        label = "Identity",
                        options = identities,
                        selected = state.identities.find { it.id == draft.identityId },
                        labelOf = { it?.label ?: "None" },
                        onSelect = { i -> onChange { copy(identityId = i?.id) } },
                    )
                    // Keep-alive gets the same digit filter and 5-character cap as the port.
                    KeelTextField(
                        value = draft.keepAlive,
                        onValueChange = { v -> onChange { copy(keepAlive = v.filter(Char::isDigit).take(5)) } },
                        label = "Keep-alive (seconds)",
                        placeholder = "30",
                        keyboardType = KeyboardType.Number,
                        error = state.errors["keepAlive"],
                        monospace = true,
                    )
                    // The timeout is capped at 4 digits, so "12345" becomes "1234". The "Default
                    // 20 s" hint appears only while the field is blank, which is when no value is
                    // set for the group.
                    KeelTextField(
                        value = draft.readyTimeout,
                        onValueChange = { v -> onChange { copy(readyTimeout = v.filter(Char::isDigit).take(4)) } },
                        label = "Connection timeout (seconds)",
                        placeholder = "20",
                        keyboardType = KeyboardType.Number,
                        error = state.errors["readyTimeout"],
                        supporting = if (draft.readyTimeout.isBlank()) "Default 20 s" else null,
                        monospace = true,
                    )
                    // The startup snippet follows the same null-first lookup by id as the other
                    // reference fields.
                    val snippets: List<Snippet?> = listOf(null) + state.snippets
                    KeelDropdown(
                        label = "Startup snippet",
                        options = snippets,
                        selected = state.snippets.find { it.id == draft.startupSnippetId },
                        labelOf = { it?.label ?: "None" },
                        onSelect = { s -> onChange { copy(startupSnippetId = s?.id) } },
                    )
                    // Options are null ("App setting"), the literal "auto", then every id in
                    // TERMINAL_THEMES. Because the options are plain strings, draft.themeId is
                    // passed straight in as selected with no lookup.
                    val themes: List<String?> = listOf(null, "auto") + TERMINAL_THEMES.map { it.id }
                    KeelDropdown(
                        label = "Terminal theme",
                        options = themes,
                        selected = draft.themeId,
                        labelOf = { id -> id?.let(::themeChoiceName) ?: "App setting" },
                        onSelect = { id -> onChange { copy(themeId = id) } },
                    )
                }

                FormSection(
                    title = "FTP defaults",
                    description = "For FTP hosts in this group. Not set means the host's own setting, a parent group's, or the default: Explicit TLS, passive mode, UTF-8.",
                ) {
                    // The null option reads "Not set". Each security label has " (recommended)"
                    // removed from the option list, and for EXPLICIT "Recommended. " is put in
                    // front of the hint text instead. With nothing selected, no supporting text is
                    // shown.
                    KeelDropdown(
                        label = "Security",
                        options = listOf<FtpSecurity?>(null) + FtpSecurity.entries,
                        selected = draft.ftpSecurity,
                        labelOf = { it?.let { s -> ftpSecurityLabel(s).removeSuffix(" (recommended)") } ?: "Not set" },
                        onSelect = { s -> onChange { copy(ftpSecurity = s) } },
                        helper = draft.ftpSecurity?.let {
                            (if (it == FtpSecurity.EXPLICIT) "Recommended. " else "") + ftpSecurityHint(it)
                        },
                        placeholder = "Not set",
                    )
                    // The warning banner is shown only while NONE is selected and disappears as
                    // soon as another value or "Not set" is chosen.
                    if (draft.ftpSecurity == FtpSecurity.NONE) {
                        Banner(
                            text = "Not encrypted: the password and the files travel unencrypted, so anyone on the network between this phone and the server can read them.",
                            tone = BannerTone.Warning,
                        )
                    }
                    // Three-state choice: null means "Not set", true means passive and false means
                    // active.
                    KeelDropdown(
                        label = "Passive mode",
                        options = listOf<Boolean?>(null, true, false),
                        selected = draft.ftpPassive,
                        labelOf = {
                            when (it) {
                                null -> "Not set"
                                true -> "Passive (recommended)"
                                false -> "Active"
                            }
                        },
                        onSelect = { p -> onChange { copy(ftpPassive = p) } },
                        placeholder = "Not set",
                    )
                    // Only "utf-8" and "latin1" can be stored. ftpEncodingLabel turns them into
                    // display names, and null shows "Not set".
                    KeelDropdown(
                        label = "File name encoding",
                        options = listOf<String?>(null, "utf-8", "latin1"),
                        selected = draft.ftpEncoding,
                        labelOf = { it?.let(::ftpEncodingLabel) ?: "Not set" },
                        onSelect = { e -> onChange { copy(ftpEncoding = e) } },
                        placeholder = "Not set",
                    )
                }

                // A group that has not been saved yet has nothing to delete, so the delete button
                // appears only when editing an existing group.
                if (!state.isNew) {
                    Spacer(Modifier.height(24.dp))
                    SecondaryButton(
                        "Delete group",
                        { showDelete = true },
                        modifier = Modifier.padding(horizontal = 16.dp),
                        destructive = true,
                        icon = Icons.Rounded.Delete,
                    )
                }
            }
            }
        }
    }
    // The dialog sits outside the Scaffold so it draws over the whole screen. Its title uses the
    // draft name as currently edited, not the saved name.
    if (showDelete) {
        // On confirm, showDelete is cleared before onDelete runs, so the dialog is already set to
        // close when the caller acts on the deletion.
        KeelDialog(
            title = "Delete ${draft.name}?",
            onDismiss = { showDelete = false },
            confirmLabel = "Delete",
            onConfirm = { showDelete = false; onDelete() },
            destructive = true,
        ) {
            Text(
                when {
                    // Picks the wording from hostCount. A count of 1 gives "Its host and any
                    // subgroups…", 3 gives "Its 3 hosts and any subgroups…", and 0 or less
                    // mentions only subgroups.
                    state.hostCount > 0 ->
                        "Its ${if (state.hostCount == 1) "host" else "${state.hostCount} hosts"} and any subgroups move up to the parent group. Nothing else is deleted."
                    else -> "Subgroups move up to the parent group."
                },
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
