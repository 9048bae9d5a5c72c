/*
 * Keeps an observable map from session id to owning window key, and launches KeelWindowActivity
 * instances. Ownership is sparse. A session with no entry belongs to the main window, claiming for
 * main removes the entry, and release clears all of a window's claims so its sessions fall back to
 * main. Changes go through MutableStateFlow.update, which retries under contention, so concurrent
 * claims are not lost.
 */
package dev.keel.android.ui

import android.content.Context
import android.content.Intent

import dev.keel.android.KeelWindowActivity

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Tracks which window owns which live session, and opens new windows.
 */
object KeelWindows {
    /** Intent extras for a window. */
    const val EXTRA_WINDOW = "dev.keel.android.WINDOW"
    /**
     * open sets each of these extras only when its argument is non-null, so a receiving window
     * must treat each one as optional.
     */
    const val EXTRA_SESSION = "dev.keel.android.SESSION"
    const val EXTRA_HOST = "dev.keel.android.HOST"
    const val EXTRA_PATH = "dev.keel.android.PATH"

    /** Key of the main window. */
    const val MAIN = "main"

    /** Session id to the key of the window that holds it. */
    val owners = MutableStateFlow<Map<String, String>>(emptyMap())

    /**
     * This counter keeps two keys made in the same millisecond distinct, and the base-36 clock
     * part separates keys across process restarts.
     */
    private val count = AtomicInteger()

    /** A unique key for a new window. */
    fun newKey() = "w${System.currentTimeMillis().toString(36)}-${count.incrementAndGet()}"

    /** Defaults to main, so a session that has not been claimed belongs to the main window. */
    fun ownerOf(sessionId: String) = owners.value[sessionId] ?: MAIN

    /** Claiming for [MAIN] drops the entry instead of storing it. */
    fun claim(sessionId: String, window: String) = owners.update {
        // Calling claim("s1", "w1") and then claim("s1", MAIN) leaves no entry, and ownerOf("s1")
        // still returns "main".
        if (window == MAIN) it - sessionId else it + (sessionId to window)
    }

    /** Drops every claim held by [window]. */
    fun release(window: String) =
        owners.update { it.filterValues { w -> w != window } }

    /** Opens a window in a task of its own, next to the current one where supported. */
    fun open(context: Context, session: String? = null, host: String? = null, path: String? = null) =
        context.startActivity(
            Intent(context, KeelWindowActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT,
                )
                .let { i ->
                    session?.let { s -> i.putExtra(EXTRA_SESSION, s) }
                    host?.let { h -> i.putExtra(EXTRA_HOST, h) }
                    path?.let { p -> i.putExtra(EXTRA_PATH, p) }
                    // The block ends with i, so the same intent reaches startActivity whichever
                    // extras were set.
                    i
                },
        )
}
