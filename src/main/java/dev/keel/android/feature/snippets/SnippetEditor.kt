/*
 * Renders the edit form for one snippet draft taken from a SnippetEditorUiState. The screen never
 * changes the draft itself: each field hands onChange a transform that copies the draft with one
 * property replaced, and the caller applies it and supplies the new state. The only state held
 * here is the delete-confirmation flag and a cached parse of the script's variables. Save, close
 * and delete are passed up through callbacks, and delete runs only after the user confirms in a
 * dialog.
 */
package dev.keel.android.feature.snippets

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.components.ChangedElsewhereNotice
import dev.keel.android.ui.components.ChipFlow
import dev.keel.android.ui.components.EditorHeader
import dev.keel.android.ui.components.FormSection
import dev.keel.android.ui.components.KeelDialog
import dev.keel.android.ui.components.KeelTextField
import dev.keel.android.ui.components.ProvideErrorFocus
import dev.keel.android.ui.components.SecondaryButton
import dev.keel.android.ui.components.SwitchRow
import dev.keel.android.ui.components.TagChip
import dev.keel.android.ui.components.scrolls
import dev.keel.android.ui.theme.Keel
import dev.keel.core.snippets.SnippetVars

/**
 * Editor for a saved command line: its label, script, description, folder
 * and whether Enter is pressed after pasting.
 *
 * Variables the script asks for, like `{{site:default}}`, are previewed as
 * chips under the script field.
 */
@Composable
fun SnippetEditorScreen(
    state: SnippetEditorUiState,
    onChange: (transform: (SnippetDraft) -> SnippetDraft) -> Unit,
    onSave: () -> Unit,
    onClose: () -> Unit,
    onDelete: () -> Unit,
    topInsets: WindowInsets? = null,
) {
    // The draft is read from state on every recomposition, so what the fields show is whatever the
    // caller last applied through onChange.
    val draft = state.draft
    // This flag lives in plain remember, so it survives recomposition but is reset if the
    // composition is recreated.
    var confirmDelete by remember { mutableStateOf(false) }

    // Parsed variables, recomputed only when the script changes.
    val vars = remember(draft.script) {
        // A parse that throws gives an empty list, so a half-typed script hides the chips instead
        // of failing the whole screen.
        runCatching { SnippetVars.parse(draft.script) }.getOrElse { emptyList() }
    }

    // The Scaffold gets WindowInsets(0), so it adds no system-bar padding of its own. The column
    // below applies the keyboard and navigation-bar padding itself.
    Scaffold(
        containerColor = Keel.colors.hull,
        contentWindowInsets = WindowInsets(0),
        topBar = {
            EditorHeader(
                title = when {
                    // A new snippet always shows "New snippet", even after a name has been typed.
                    state.isNew -> "New snippet"
                    // An existing snippet whose name is empty or only spaces shows "Edit snippet".
                    // Otherwise the title is the name itself, for example "Tail nginx errors".
                    draft.label.isBlank() -> "Edit snippet"
                    else -> draft.label
                },
                onClose = onClose,
                saveLabel = "Save",
                onSave = onSave,
                windowInsets = topInsets,
                conflicted = state.dirty,
                conflictReason = "Your edits to this snippet have not been saved."
            )
        },
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .imePadding()
                .scrolls()
                .navigationBarsPadding()
                .padding(bottom = 32.dp),
        ) {
            // The whole form is wrapped in ProvideErrorFocus, which receives state.saveAttempts,
            // so every field below sits inside it.
            ProvideErrorFocus(saveAttempts = state.saveAttempts) {
            // Caps the form at 720dp wide on large screens. Narrower screens use their full width.
            Column(modifier = Modifier.widthIn(max = 720.dp)) {
                ChangedElsewhereNotice()
                FormSection("Snippet") {
                    // Each field reads its error from state.errors by a fixed key, here "label",
                    // so the keys must match the ones the state fills in.
                    KeelTextField(
                        value = draft.label,
                        onValueChange = { v -> onChange { it.copy(label = v) } },
                        label = "Name",
                        placeholder = "Tail nginx errors",
                        error = state.errors["label"],
                    )
                    // Every edit replaces draft.script, which changes the remember key above and
                    // re-parses the variables.
                    KeelTextField(
                        value = draft.script,
                        onValueChange = { v -> onChange { it.copy(script = v) } },
                        label = "Script",
                        placeholder = "sudo tail -f /var/log/nginx/{{site:default}}.error.log",
                        supporting = "Each line is sent as typed. {{name}} or {{name:default}} asks for a value when run.",
                        error = state.errors["script"],
                        monospace = true,
                        singleLine = false,
                        minLines = 5,
                        imeAction = ImeAction.Default,
                    )

                    // The variables the script will prompt for.
                    if (vars.isNotEmpty()) {
                        // This heading and the chips appear only when at least one variable was
                        // parsed.
                        Text("Asks for", color = Keel.colors.ink3,
                            style = MaterialTheme.typography.labelMedium)
                        ChipFlow {
                            for (v in vars) {
                                TagChip(
                                    text = buildString {
                                        append(v.name)
                                        // Only a null default is left out. For example, a variable
                                        // named site with default "default" shows "site =
                                        // default", a variable with no default shows just its
                                        // name, and an empty-string default still shows "site = ".
                                        if (v.defaultValue != null) append(" = ").append(v.defaultValue)
                                    },
                                )
                            }
                        }
                    }

                    KeelTextField(
                        value = draft.description,
                        onValueChange = { v -> onChange { it.copy(description = v) } },
                        label = "Description",
                        supporting = "Optional",
                    )
                    // The placeholder is the first existing folder, or "Deploy" when the list is
                    // empty.
                    KeelTextField(
                        value = draft.folder,
                        onValueChange = { v -> onChange { it.copy(folder = v) } },
                        label = "Folder",
                        placeholder = state.folders.firstOrNull() ?: "Deploy",
                        supporting = when {
                            // Lists every folder in state order, for example ["Deploy", "Logs"]
                            // gives "Existing: Deploy, Logs".
                            state.folders.isNotEmpty() ->
                                "Existing: ${state.folders.joinToString(", ")}"
                            else -> "Optional. Groups snippets in the list."
                        },
                    )
                }

                Spacer(Modifier.height(8.dp))

                // Stores the switch value as autoRun through the same copy-transform path as the
                // text fields.
                SwitchRow(
                    label = "Press Enter after pasting",
                    checked = draft.autoRun,
                    onCheckedChange = { v -> onChange { it.copy(autoRun = v) } },
                    description = "Off pastes the text so you can edit it before running.",
                    showDivider = false,
                )

                // Only saved snippets get a delete button. A new draft has nothing to delete.
                if (!state.isNew) {
                    Spacer(Modifier.height(24.dp))
                    // Tapping only raises the flag. onDelete is called from the dialog, never from
                    // here.
                    SecondaryButton(
                        text = "Delete snippet",
                        icon = Icons.Rounded.Delete,
                        destructive = true,
                        onClick = { confirmDelete = true },
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                }
            }
            }
        }
    }

    // The dialog sits outside the Scaffold and shows whenever the flag is true.
    if (confirmDelete) {
        // Confirming clears the flag and then calls onDelete. Dismissing only clears the flag.
        KeelDialog(
            title = "Delete ${draft.label}?",
            confirmLabel = "Delete",
            destructive = true,
            onConfirm = { confirmDelete = false; onDelete() },
            onDismiss = { confirmDelete = false },
        ) {
            Text("This can't be undone.")
        }
    }
}
