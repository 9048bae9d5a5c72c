/*
 * Turns a per-item key function into an index lookup over a fixed row list.
 */
package dev.keel.android.feature.hosts

/**
 * Maps an item index to the key of the item at that index, for
 * `items(count, key = …)`.
 */
internal class KeyByIndex<T>(
    private val key: (T) -> Any,
    private val rows: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(rows[index])
}
