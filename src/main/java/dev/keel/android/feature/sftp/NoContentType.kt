/*
 * Returns null for any item, putting every item under one content type.
 */
package dev.keel.android.feature.sftp

private object NoContentType : (Any?) -> Any? { override fun invoke(item: Any?): Nothing? = null }
