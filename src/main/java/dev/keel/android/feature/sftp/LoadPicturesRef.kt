/*
 * No-argument callable that runs loadPictures on the receiver, cast to SftpActions each time it is
 * invoked.
 */
package dev.keel.android.feature.sftp

import kotlin.jvm.internal.FunctionReferenceImpl

internal class LoadPicturesRef(receiver: Any) : FunctionReferenceImpl(0, receiver, SftpActions::class.java, "loadPictures", "loadPictures()V", 0), () -> Any? {
    override fun invoke() = (receiver as SftpActions).loadPictures()
}
