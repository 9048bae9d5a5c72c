/*
 * Holds back a directory change until the shell's output has settled, with a cap on how long it
 * waits.
 */
package dev.keel.android.sessions

import dev.keel.core.terminal.CdLine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Waits until the shell has sent no output for 400 ms, giving up the wait after four
 * seconds, then types the `cd` line for the start directory on the main thread.
 */
internal suspend fun goToStartDir(
    rt: SessionManager.Runtime,
    dir: String,
    session: LiveSession,
) {
    val begun = System.currentTimeMillis()
    // rt.lastOutput is read again on each 100 ms poll: output 150 ms ago keeps the loop waiting,
    // 450 ms ago ends it, and after 4000 ms it ends regardless.
    while (System.currentTimeMillis() - begun < 4000L && System.currentTimeMillis() - rt.lastOutput < 400L) {
        delay(100)
    }
    // Nothing is typed when no line is made for this directory.
    val line = CdLine.of(dir) ?: return
    withContext(Dispatchers.Main) { sendStartDirInput(session, line) }
}
