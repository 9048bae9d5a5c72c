/*
 * List callbacks: edit or toggle a rule by id, or create one.
 */
package dev.keel.android.feature.forwards

interface ForwardsActions {
    fun edit(id: String)

    fun create()

    fun toggle(id: String, on: Boolean)
}
