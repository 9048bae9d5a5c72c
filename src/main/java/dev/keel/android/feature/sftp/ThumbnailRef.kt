/*
 * Suspending callable that asks the SftpActions receiver for an entry's thumbnail bytes, which may
 * be null.
 */
package dev.keel.android.feature.sftp

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The arity is 2 because the suspend signature adds a Continuation after the EntryUi.
 */
internal class ThumbnailRef(receiver: Any) : FunctionReferenceImpl(2, receiver, SftpActions::class.java, "thumbnail", "thumbnail(Ldev/keel/android/feature/sftp/EntryUi;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0), suspend (EntryUi) -> Any? {
    override suspend fun invoke(ui: EntryUi): ByteArray? = (receiver as SftpActions).thumbnail(ui)
}
