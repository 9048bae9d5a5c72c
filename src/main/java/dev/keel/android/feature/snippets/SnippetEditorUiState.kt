package dev.keel.android.feature.snippets

/**
 * UI state for the snippet editor. [isNew] distinguishes creating from
 * editing. [errors] maps draft field names to inline messages. [dirty]
 * marks unsaved changes. [saveAttempts] counts save attempts.
 */
data class SnippetEditorUiState(
    val isNew: Boolean = true,
    val draft: SnippetDraft = SnippetDraft(),
    val folders: List<String> = emptyList(),
    val errors: Map<String, String> = emptyMap(),
    val dirty: Boolean = false,
    val saveAttempts: Int = 0,
)
