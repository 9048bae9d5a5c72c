/*
 * Loads one snippet from the vault's current snapshot by id, or starts blank, and exposes an
 * editable draft as state. Edits go through update, which recomputes dirty against the starting
 * draft. save validates, writes through the vault and reports via the messenger. delete removes
 * the stored snippet; both run in viewModelScope before calling onDone.
 */
package dev.keel.android.feature.snippets

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.keel.android.di.AppContainer
import dev.keel.core.model.Snippet
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Editor for a single [Snippet]: a label, the script to send, a note, a folder, and an
 * auto-run toggle.
 */
class SnippetEditorViewModel(
    private val c: AppContainer,
    id: String?,
) : ViewModel() {
    /**
     * Null when id is null or no snippet has that id, which makes the editor treat it as new;
     * replaced by the stored result after each successful save.
     */
    private var original: Snippet? =
        id?.let { wanted -> c.vault.snapshot.value.snippets.firstOrNull { it.id == wanted } }

    /**
     * Baseline for dirty checks; a stored null autoRun becomes true, mirroring how save stores the
     * default as null.
     */
    private val pristine =
        original?.let {
            SnippetDraft(
                label = it.label,
                script = it.script,
                description = it.description.orEmpty(),
                folder = it.folder.orEmpty(),
                autoRun = it.autoRun != false,
            )
        } ?: SnippetDraft()

    /**
     * Folder choices drop null and blank names, remove duplicates and sort, so ["b", null, "a",
     * "b"] gives ["a", "b"].
     */
    private val _state =
        MutableStateFlow(
            SnippetEditorUiState(
                isNew = original == null,
                draft = pristine,
                folders =
                    c.vault.snapshot.value.snippets
                        .mapNotNull { it.folder?.takeIf(String::isNotBlank) }
                        .distinct()
                        .sorted(),
            ),
        )
    val state: StateFlow<SnippetEditorUiState> = _state.asStateFlow()

    fun update(f: (SnippetDraft) -> SnippetDraft) {
        _state.update {
            val next = f(it.draft)
            // Any edit clears validation errors.
            it.copy(draft = next, errors = emptyMap(), dirty = next != pristine)
        }
    }

    fun save(onDone: () -> Unit) {
        val draft = _state.value.draft
        val errors = buildMap {
            if (draft.label.isBlank()) put("label", "Give the snippet a name.")
            if (draft.script.isBlank()) put("script", "Write the command to run.")
        }
        if (errors.isNotEmpty()) {
            // Bumping saveAttempts changes the state even when the errors map is identical to the
            // last one.
            _state.update { it.copy(errors = errors, saveAttempts = it.saveAttempts + 1) }
            return
        }
        // `autoRun` is only stored when it differs from the default (true); otherwise it stays null.
        val base = original ?: Snippet()
        viewModelScope.launch {
            runCatching {
                c.vault.upsert(
                    base.copy(
                        label = draft.label.trim(),
                        script = draft.script,
                        description = draft.description.ifBlank { null },
                        folder = draft.folder.trim().ifBlank { null },
                        autoRun = if (draft.autoRun) null else false,
                    ),
                )
            }.onSuccess {
                original = it
                c.messenger.show("Snippet saved")
                onDone()
            }.onFailure { c.messenger.show(it.message ?: "Could not save the snippet.") }
        }
    }

    fun delete(onDone: () -> Unit) {
        // Does nothing for a snippet that was never saved.
        val current = original ?: return
        viewModelScope.launch {
            // On failure an error is shown and onDone is not called.
            runCatching { c.vault.delete(listOf(current.id)) }.onSuccess {
                c.messenger.show("Snippet deleted")
                onDone()
            }.onFailure { c.messenger.show(it.message ?: "Could not delete the snippet.") }
        }
    }
}
