/*
 * Combines live-work counts, foreground state and a restart counter into one flow, and starts the
 * foreground service whenever there is work, the app is in front and the service isn't running.
 * start must be called once to begin watching. serviceStopped lets the service trigger the check
 * again, because combine only emits on a change and the inputs may be unchanged when the service
 * ends.
 */
package dev.keel.android.service

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import dev.keel.android.sessions.LiveSession
import dev.keel.android.sessions.SessionManager
import dev.keel.core.forward.ForwardManager
import dev.keel.core.forward.ForwardState
import dev.keel.core.forward.ForwardStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf

/**
 * Decides when the keep-alive service runs. It is started when there is live work (sessions,
 * forwards, transfers or served folders) *and* [inForeground] reports true, unless it is already
 * running. A refused start never crashes; it is retried on the next state change or after the
 * service reports that it stopped.
 */
class ServiceController(
    private val context: Context,
    private val sessions: SessionManager,
    private val forwards: ForwardManager,
    /** File transfers in progress; they count as live work too. */
    private val transfers: ActiveTransfers,
    private val scope: CoroutineScope,
    /** Whether the app is in the foreground; the service is only started while this is true. */
    private val inForeground: Flow<Boolean>,
    /** Folders served from this device; they keep the service alive like any other work. Null when
     * there is nothing to serve. */
    private val served: ServedFolders? = null,
) {
    // Bumped to re-run the start check without any other state change.
    private val restart = MutableStateFlow(0)

    /** Watch live work and foreground state, starting the service whenever both call for it. Runs
     * until [scope] is cancelled. */
    fun start() {
        // The service follows the same counts, and reports back when it stops.
        KeelSessionService.attach(liveCounts(sessions, forwards, transfers, served), ::serviceStopped)
        scope.launch {
            // combine waits until every input has emitted once; restart starts at 0, so it never
            // holds up the first check, and bumping it re-evaluates the same counts.
            combine(liveCounts(sessions, forwards, transfers, served), inForeground, restart) { counts, foreground, _ ->
                counts.total > 0 && foreground
            }
                .collect { live ->
                    if (live && !KeelSessionService.running) startService()
                }
        }
    }

    /** Called once the service has stopped. If live work remains, bumps [restart] so the start check
     * runs again. */
    internal fun serviceStopped() {
        // Reads the current snapshot values directly instead of collecting them; a null served
        // contributes zero folders.
        if (countsOf(
                sessions.sessions.value,
                forwards.statuses.value,
                transfers.count.value,
                served?.list?.value?.size ?: 0,
            ).total > 0
        ) {
            // Every increment yields a new value, for example 0 to 1, so the state flow emits it
            // and combine reruns the foreground and running checks.
            restart.value++
        }
    }

    /** Start the service in the foreground. A refused start is logged and ignored; the next state
     * change or completed service stop will try again. */
    private fun startService() {
        try {
            // On API 26 and later this calls startForegroundService, which requires the service to
            // call startForeground promptly; on older versions it calls startService.
            ContextCompat.startForegroundService(context, Intent(context, KeelSessionService::class.java))
        } catch (e: IllegalStateException) {
            // The system did not allow the start at this time.
            Log.w(TAG, "Foreground service start refused: ${e.javaClass.simpleName}")
        } catch (e: SecurityException) {
            // A required permission is missing.
            Log.w(TAG, "Foreground service start refused: ${e.javaClass.simpleName}")
        }
    }

    private companion object {
        const val TAG = "KeelService"
    }
}

/** The live work of each kind as it changes; a null [served] counts no folders. */
internal fun liveCounts(
    sessions: SessionManager,
    forwards: ForwardManager,
    transfers: ActiveTransfers,
    served: ServedFolders?,
): Flow<LiveCounts> =
    combine(sessions.sessions, forwards.statuses, transfers.count, served?.list ?: flowOf(emptyList())) { s, f, t, folders ->
        countsOf(s, f, t, folders.size)
    }

/** Counts open sessions, forwards that are starting or running, transfers and served folders. */
internal fun countsOf(
    sessions: List<LiveSession>,
    forwards: Map<String, ForwardStatus>,
    transfers: Int,
    served: Int,
): LiveCounts = LiveCounts(
    sessions = sessions.size,
    forwards = forwards.values.count { it.state == ForwardState.RUNNING || it.state == ForwardState.STARTING },
    transfers = transfers,
    served = served,
)
