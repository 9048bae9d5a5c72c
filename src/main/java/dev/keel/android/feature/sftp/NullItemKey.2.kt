/*
 * Key function that ignores its item and always returns null.
 */
package dev.keel.android.feature.sftp

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
