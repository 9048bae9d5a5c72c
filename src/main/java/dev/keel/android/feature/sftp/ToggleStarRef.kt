/*
 * Takes a path and calls toggleStar on the receiver, which is cast to SftpActions on every
 * invocation, so other types fail there.
 */
package dev.keel.android.feature.sftp

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ToggleStarRef(receiver: Any) : FunctionReferenceImpl(1, receiver, SftpActions::class.java, "toggleStar", "toggleStar(Ljava/lang/String;)V", 0), (String) -> Any? {
    override fun invoke(path: String) = (receiver as SftpActions).toggleStar(path)
}
