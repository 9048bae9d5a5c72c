package dev.keel.android.feature.snippets

/** The editor's working copy of a snippet. */
data class SnippetDraft(
    val label: String = "",
    val script: String = "",
    val description: String = "",
    val folder: String = "",
    val autoRun: Boolean = true,
)
