/*
 * Wraps a receiver as a no-argument function that calls clearTransfers on it, so the receiver must
 * be an SftpActions.
 */
package dev.keel.android.feature.sftp

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [SftpActions.clearTransfers]. */
private class SftpClearTransfers(recv: Any) :
    () -> Any?, FunctionReferenceImpl(
        0, recv, SftpActions::class.java,
        "clearTransfers", "clearTransfers()V", 0,
    ) {
    override fun invoke() = (receiver as SftpActions).clearTransfers()
}
