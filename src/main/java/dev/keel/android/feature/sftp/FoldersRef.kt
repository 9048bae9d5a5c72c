/*
 * Suspending callable that passes a string to folders on the SftpActions receiver and returns its
 * list of strings.
 */
package dev.keel.android.feature.sftp

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The arity is 2 because the suspend signature adds a Continuation after the String.
 */
internal class FoldersRef(receiver: Any) : FunctionReferenceImpl(2, receiver, SftpActions::class.java, "folders", "folders(Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0), suspend (String) -> Any? {
    override suspend fun invoke(s: String): List<String> = (receiver as SftpActions).folders(s)
}
