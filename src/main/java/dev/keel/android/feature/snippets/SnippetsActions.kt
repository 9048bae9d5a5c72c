/*
 * One interface of handlers for filtering, searching, opening, creating and running snippets, and
 * adding packs by id.
 */
package dev.keel.android.feature.snippets

/** Event handlers for the snippets feature. */
interface SnippetsActions {
    fun setFilter(folder: String?)

    fun setQuery(q: String)

    fun open(id: String)

    fun newSnippet()

    fun run(
        id: String,
        inSession: Boolean,
    )

    fun addPacks(ids: List<String>)
}
