/*
 * Takes a path string and passes it to SftpActions.open on the receiver, cast to SftpActions when
 * invoked.
 */
package dev.keel.android.feature.sftp

import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenRef(receiver: Any) : FunctionReferenceImpl(1, receiver, SftpActions::class.java, "open", "open(Ljava/lang/String;)V", 0), (String) -> Any? {
    override fun invoke(path: String) = (receiver as SftpActions).open(path)
}
