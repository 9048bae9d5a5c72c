package dev.keel.android.feature.snippets

/**
 * A folder group in the snippet list: its name and the snippets it holds.
 */
data class SnippetFolderUi(
    val name: String?,
    val snippets: List<SnippetRowUi>,
)
