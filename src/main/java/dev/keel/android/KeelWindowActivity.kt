/*
 * Runs an extra app window under its own window key, which is restored from saved state on
 * recreation and handed back to KeelWindows only when the activity is finishing.
 */
package dev.keel.android

import android.os.Bundle
import dev.keel.android.ui.KeelWindows
import dev.keel.android.ui.WindowStart

/**
 * An additional app window. Its identity stays pinned across recreation via a saved key;
 * a real close releases it.
 */
class KeelWindowActivity : MainActivity() {

    private lateinit var key: String
    override val keelWindow: String get() = key

    /**
     * A session extra wins over a host extra, and the path may be null; with neither extra, the
     * window has no start.
     */
    override val start: WindowStart?
        get() = intent.getStringExtra("dev.keel.android.SESSION")?.let {
            WindowStart.Session(it)
        } ?: intent.getStringExtra("dev.keel.android.HOST")?.let {
            WindowStart.Files(it, intent.getStringExtra("dev.keel.android.PATH"))
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate, which reads keelWindow when it builds the content.
        key = savedInstanceState?.getString(KEY) ?: KeelWindows.newKey()
        super.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY, key)
    }

    override fun onDestroy() {
        // A real close ends the window's identity; recreation keeps it via the saved key.
        if (isFinishing) KeelWindows.release(key)
        super.onDestroy()
    }

    private companion object {
        const val KEY = "dev.keel.android.WINDOW"
    }
}
