/*
 * Makes a lazy-list key for each breadcrumb by passing its index and its name-path pair to key.
 */
package dev.keel.android.feature.sftp

private class BreadcrumbItemKey(
    private val key: (Int, Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(i, items[i])
}
