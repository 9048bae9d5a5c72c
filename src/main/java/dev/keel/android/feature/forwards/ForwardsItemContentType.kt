/*
 * Adapts a per-row content-type function into an index-based lambda for a lazy list.
 */
package dev.keel.android.feature.forwards

/** Content-type lambda for the LazyColumn items, resolved by index. */
internal class ForwardsItemContentType(
    private val contentType: (ForwardRowUi) -> Any?,
    private val items: List<ForwardRowUi>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
