/*
 * Returns null as the content type for any item, ignoring the item itself.
 */
package dev.keel.android.feature.hosts

object DefaultItemContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
