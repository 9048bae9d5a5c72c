/*
 * Takes a path string and passes it to openInOtherPane on the receiver, which must be an
 * SftpActions or the call throws.
 */
package dev.keel.android.feature.sftp

import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenInOtherPaneRef(receiver: Any) : FunctionReferenceImpl(1, receiver, SftpActions::class.java, "openInOtherPane", "openInOtherPane(Ljava/lang/String;)V", 0), (String) -> Any? {
    override fun invoke(path: String) = (receiver as SftpActions).openInOtherPane(path)
}
