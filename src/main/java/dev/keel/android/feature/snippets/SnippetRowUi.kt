package dev.keel.android.feature.snippets

/** UI model for a single row in the library. */
data class SnippetRowUi(
    val id: String,
    val label: String,
    val preview: String,
    val description: String?,
    val tags: List<String>,
    val hasVars: Boolean,
)
