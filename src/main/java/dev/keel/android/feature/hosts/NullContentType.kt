/*
 * Supplies the same null content type for every item.
 */
package dev.keel.android.feature.hosts

/**
 * Content-type lambda that returns null for every item.
 */
internal object NullContentType : (Any?) -> Any? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") ignored: Any?): Any? = null
}
