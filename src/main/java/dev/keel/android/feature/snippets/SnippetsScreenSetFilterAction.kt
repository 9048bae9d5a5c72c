/*
 * Holds an actions object and one filter, so that invoking it applies that filter.
 */
package dev.keel.android.feature.snippets

private class SnippetsScreenSetFilterAction(
    private val actions: SnippetsActions,
    private val filter: String,
) : () -> Unit {
    override fun invoke() {
        actions.setFilter(filter)
    }
}
