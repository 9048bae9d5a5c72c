package dev.keel.android.feature.snippets

/** UI state for the snippets pane — folders, folder filter, search query, packs. */
data class SnippetsUiState(
    val folders: List<SnippetFolderUi> = emptyList(),
    val folderNames: List<String> = emptyList(),
    /** Selected folder, or null for no filter. */
    val folderFilter: String? = null,
    val query: String = "",
    val total: Int = 0,
    val hasLiveSession: Boolean = false,
    val packs: List<PackUi> = emptyList(),
)
