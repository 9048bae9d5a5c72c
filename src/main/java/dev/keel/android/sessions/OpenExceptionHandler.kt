/*
 * Turns any uncaught exception in a session's coroutines into a new session state, using the
 * manager's failure mapping and the handler key the caller passes in.
 */
package dev.keel.android.sessions

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * The per-session [CoroutineExceptionHandler] installed when a session is opened: an uncaught failure
 * sets the session's state to the one [SessionManager.failure] maps the exception to.
 */
internal class OpenExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val session: LiveSession,
    private val manager: SessionManager,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(
        context: CoroutineContext,
        exception: Throwable,
    ) {
        // The context is ignored, so every exception replaces the state no matter which coroutine
        // raised it.
        session.setState(manager.failure(exception))
    }
}
