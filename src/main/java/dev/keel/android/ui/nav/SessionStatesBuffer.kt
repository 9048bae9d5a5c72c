/*
 * Supplies a fresh all-null array sized to the flow array, so slot i can hold the latest state of
 * flow i.
 */
package dev.keel.android.ui.nav

import dev.keel.android.sessions.SessionState

import kotlinx.coroutines.flow.Flow

/** Allocates the array that holds each session's latest state, one slot per flow. */
internal class SessionStatesBuffer(
    private val flowArray: Array<out Flow<SessionState>>,
) : () -> Array<SessionState?> {
    override fun invoke(): Array<SessionState?> = arrayOfNulls<SessionState>(flowArray.size)
}
