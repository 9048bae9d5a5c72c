/*
 * Maps each breadcrumb index to a content type, and that type is always null.
 */
package dev.keel.android.feature.sftp

private class BreadcrumbItemContentType(
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    // Breadcrumbs share no content type; the lookup only checks the index.
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
