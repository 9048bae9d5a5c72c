/*
 * A key function that ignores its argument and always returns null.
 */
package dev.keel.android.feature.sftp

/** Returns null for every item. */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
