/*
 * Calls toggleHidden on the receiver, which is cast to SftpActions on every call, so any other
 * type fails there.
 */
package dev.keel.android.feature.sftp

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ToggleHiddenRef(receiver: Any) : FunctionReferenceImpl(0, receiver, SftpActions::class.java, "toggleHidden", "toggleHidden()V", 0), () -> Any? {
    override fun invoke() = (receiver as SftpActions).toggleHidden()
}
