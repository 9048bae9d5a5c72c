/*
 * Turns a per-item key function into a per-index one by reading items at that index.
 */
package dev.keel.android.feature.sftp

private class KeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
