/*
 * Does the same as OpenRef: passes a path string to open on the SftpActions receiver.
 */
package dev.keel.android.feature.sftp

import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenSecondRef(receiver: Any) : FunctionReferenceImpl(1, receiver, SftpActions::class.java, "open", "open(Ljava/lang/String;)V", 0), (String) -> Any? {
    override fun invoke(path: String) = (receiver as SftpActions).open(path)
}
