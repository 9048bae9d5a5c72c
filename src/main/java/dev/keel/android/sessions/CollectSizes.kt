/*
 * Forwards each emitted size, destructured into c and r, to whichever transport exists at that
 * moment.
 */
package dev.keel.android.sessions

import kotlinx.coroutines.flow.collectLatest

/** Sends each grid size to the *current* transport; a failed resize is ignored. */
internal suspend fun collectSizes(runtime: SessionManager.Runtime) {
    runtime.size.collectLatest { (c, r) ->
        runCatching { runtime.transport?.resize(c, r) }
    }
}
