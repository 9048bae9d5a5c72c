/*
 * No-argument callable that runs clearClip on the receiver, which is cast to SftpActions each time
 * it is invoked.
 */
package dev.keel.android.feature.sftp

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ClearClipRef(receiver: Any) : FunctionReferenceImpl(0, receiver, SftpActions::class.java, "clearClip", "clearClip()V", 0), () -> Any? {
    override fun invoke() = (receiver as SftpActions).clearClip()
}
