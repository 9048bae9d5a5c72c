/*
 * Private view state: the open group with its ancestor trail, search text and flag, tag filter,
 * selected ids, and quick-entry text with its error.
 */
package dev.keel.android.feature.hosts

internal data class Ui(
    val groupId: String? = null,
    /** Ancestor chain of [groupId]. */
    val trail: List<String> = emptyList(),
    val query: String = "",
    val searching: Boolean = false,
    val tags: Set<String> = emptySet(),
    val selection: Set<String> = emptySet(),
    val quick: String = "",
    val quickError: String? = null,
)
