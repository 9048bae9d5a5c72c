/*
 * Supplies a null key for every item, ignoring its argument.
 */
package dev.keel.android.feature.hosts

/**
 * Lambda that returns null for every item.
 */
internal object NullKey : (Any?) -> Any? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") ignored: Any?): Any? = null
}
