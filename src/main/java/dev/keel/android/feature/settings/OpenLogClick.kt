/*
 * Turns a click on a log row into a call of onOpen with that row's log id.
 */
package dev.keel.android.feature.settings

import dev.keel.android.sessions.SessionLogMeta

// Click handler of a log row: opens the log by its id.
internal class OpenLogClick(
    private val onOpen: (String) -> Unit,
    private val meta: SessionLogMeta,
) : Function0<Unit> {
    override fun invoke(): Unit = onOpen(meta.id)
}
