/*
 * Does the same as RetryRef: calls retry on the SftpActions receiver with no arguments.
 */
package dev.keel.android.feature.sftp

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RetryAgainRef(receiver: Any) : FunctionReferenceImpl(0, receiver, SftpActions::class.java, "retry", "retry()V", 0), () -> Any? {
    override fun invoke() = (receiver as SftpActions).retry()
}
