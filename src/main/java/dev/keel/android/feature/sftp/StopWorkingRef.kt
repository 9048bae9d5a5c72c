/*
 * No-argument callable that runs stopWorking on the receiver, which is cast to SftpActions each
 * time it is invoked.
 */
package dev.keel.android.feature.sftp

import kotlin.jvm.internal.FunctionReferenceImpl

internal class StopWorkingRef(receiver: Any) : FunctionReferenceImpl(0, receiver, SftpActions::class.java, "stopWorking", "stopWorking()V", 0), () -> Any? {
    override fun invoke() = (receiver as SftpActions).stopWorking()
}
