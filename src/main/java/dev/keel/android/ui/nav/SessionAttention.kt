/*
 * Reduces a snapshot of session states to one Boolean and emits it; null slots never count toward
 * attention.
 */
package dev.keel.android.ui.nav

import dev.keel.android.sessions.SessionState

import kotlinx.coroutines.flow.FlowCollector

/** Emits true when any session has failed, is reconnecting or has closed. */
internal suspend inline fun FlowCollector<Boolean>.emitSessionAttention(arr: Array<SessionState?>) {
    emit(arr.any {
        it is SessionState.Failed || it is SessionState.Reconnecting || it is SessionState.Closed
    })
}
