/*
 * Two-argument callable that passes a path and an Int index to moveStar on the SftpActions
 * receiver.
 */
package dev.keel.android.feature.sftp

import kotlin.jvm.internal.FunctionReferenceImpl

internal class MoveStarRef(receiver: Any) : FunctionReferenceImpl(2, receiver, SftpActions::class.java, "moveStar", "moveStar(Ljava/lang/String;I)V", 0), (String, Int) -> Any? {
    override fun invoke(path: String, index: Int) = (receiver as SftpActions).moveStar(path, index)
}
