/*
 * Gives every item the same null content type, whatever the item is.
 */
package dev.keel.android.feature.settings

// Default content type of a lazy list item: null for every item.
object LogItemNullType : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
