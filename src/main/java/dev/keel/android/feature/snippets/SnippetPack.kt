package dev.keel.android.feature.snippets

import kotlinx.serialization.Serializable

/**
 * A starter kit of snippets, filed together under one folder.
 */
@Serializable
data class SnippetPack(
    val id: String,
    val folder: String,
    /** Folders this pack used before. Snippets still filed
     *  there are treated as this pack's. */
    val formerFolders: List<String> = emptyList(),
    val title: String,
    val description: String,
    val snippets: List<PackSnippet>,
    /** Scripts each snippet previously shipped (keyed by label), so a
     *  snippet still carrying one gets migrated to the current version. */
    val retired: Map<String, List<String>> = emptyMap(),
)
