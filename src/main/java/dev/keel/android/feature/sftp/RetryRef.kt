/*
 * Wraps a receiver as a no-argument SftpActions.retry call; instances with the same receiver
 * should compare equal as function references.
 */
package dev.keel.android.feature.sftp

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RetryRef(receiver: Any) : FunctionReferenceImpl(0, receiver, SftpActions::class.java, "retry", "retry()V", 0), () -> Any? {
    override fun invoke() = (receiver as SftpActions).retry()
}
