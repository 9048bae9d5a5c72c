/*
 * Key function that returns null for every item, whatever the item is.
 */
package dev.keel.android.feature.sftp

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
