/*
 * Hosts the app's Compose UI for one window, identified by keelWindow, and gives the app key layer
 * the first look at key and pointer input. onCreate sets edge-to-edge bars, attaches the biometric
 * gate and builds KeelRoot from the app container. It also passes KeelRoot a flow of open-sessions
 * signals, raised by the launch intent and by later intents. Subclasses supply the window key and
 * an optional starting surface.
 */
package dev.keel.android

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.KeyboardShortcutGroup
import android.view.Menu
import android.view.MotionEvent
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.FragmentActivity
import dev.keel.android.security.BiometricGate
import dev.keel.android.ui.AppKeys
import dev.keel.android.ui.WindowStart
import dev.keel.android.ui.nav.KeelRoot
import dev.keel.android.ui.shortcutGroups
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow

open class MainActivity : FragmentActivity() {
    /** "main", or a spawned window's key (see [KeelWindowActivity]). */
    protected open val keelWindow: String get() = "main"

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge, with transparent scrims on both system bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(
                android.graphics.Color.TRANSPARENT,
                android.graphics.Color.TRANSPARENT,
            ),
            navigationBarStyle = SystemBarStyle.auto(
                android.graphics.Color.TRANSPARENT,
                android.graphics.Color.TRANSPARENT,
            ),
        )
        // The bars are configured before super.onCreate; the gate is attached after it and
        // detached in onDestroy.
        super.onCreate(savedInstanceState)
        // Bind the prompt gate to this activity.
        BiometricGate.attach(this)
        // Safe before setContent, because the conflated channel holds the signal until KeelRoot
        // collects the flow.
        handle(intent)
        val container = (application as KeelApp).container
        setContent {
            // start is passed only on a cold start, so a recreated window does not reopen its
            // starting surface.
            KeelRoot(
                container,
                openSessions.receiveAsFlow(),
                keelWindow,
                start = if (savedInstanceState == null) start else null,
            )
        }
    }

    /** A spawned window's starting surface. Only consulted on a cold start. */
    protected open val start: WindowStart? get() = null

    // Activity-level: app keys see hardware key events before the focused view.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        AppKeys.dispatch(event, keelWindow) ||
            super.dispatchKeyEvent(event)

    // Mouse/trackpad events go to the app keys first.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean =
        AppKeys.dispatchMouse(ev, keelWindow) ||
            super.dispatchTouchEvent(ev)

    /**
     * Each dispatcher returns early when AppKeys consumes the event, so the view hierarchy never
     * sees it.
     */
    override fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean =
        AppKeys.dispatchMouse(ev, keelWindow) ||
            super.dispatchGenericMotionEvent(ev)

    /** Adds the app's keymap to the system keyboard shortcuts list. */
    override fun onProvideKeyboardShortcuts(
        data: MutableList<KeyboardShortcutGroup>,
        menu: Menu?,
        deviceId: Int,
    ) {
        super.onProvideKeyboardShortcuts(data, menu, deviceId)
        val keymap = (application as KeelApp).container.keymap
        // Groups built from the container's keymap are appended after the system's own groups.
        data.addAll(shortcutGroups(keymap))
    }

    override fun onDestroy() {
        BiometricGate.detach(this)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent?) {
        // Any other action, or a null intent, is ignored.
        if (intent?.action == ACTION_OPEN_SESSIONS) openSessions.trySend(Unit)
    }

    /**
     * Conflated, so repeated signals before collection merge into one, and trySend never fails for
     * lack of room.
     */
    private val openSessions = Channel<Unit>(Channel.CONFLATED)

    companion object {
        const val ACTION_OPEN_SESSIONS = "dev.keel.android.OPEN_SESSIONS"
    }
}
