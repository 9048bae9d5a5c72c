/*
 * Takes an Int level and calls zoom on the receiver, which is cast to SftpActions when invoked.
 */
package dev.keel.android.feature.sftp

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ZoomRef(receiver: Any) : FunctionReferenceImpl(1, receiver, SftpActions::class.java, "zoom", "zoom(I)V", 0), (Int) -> Any? {
    override fun invoke(level: Int) = (receiver as SftpActions).zoom(level)
}
