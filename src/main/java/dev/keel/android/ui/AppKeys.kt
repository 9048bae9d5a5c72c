/*
 * Turns keyboard and middle-mouse presses into AppCommands for the window that received them. Both
 * dispatchers skip input while recording, look the accel up in keymap and pass the command to run,
 * which asks that window's handlers newest-first. Screens add handlers and leave guards through
 * register and guard, and keep the returned function to remove them. An accepted key is remembered
 * in held, and an accepted middle click sets a latch, so the rest of that press is consumed.
 */
package dev.keel.android.ui

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent

import dev.keel.android.ui.nav.MainTab

import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.flow.MutableStateFlow

/** The active app keymap and process-wide plumbing the key dispatcher needs. */
object AppKeys {
    /** The loaded keymap, or null; dispatch ignores input while it is null. */
    var keymap: AppKeymap? = null

    /** True while a key chord is being recorded; dispatch then ignores input. */
    @Volatile var recording = false

    /** A pending request to focus quick connect, or null when none is waiting. */
    val focusQuickConnect = MutableStateFlow<String?>(null)

    /** A pending main-tab switch, or null when none is waiting. */
    val pendingTab = MutableStateFlow<Pair<String, MainTab>?>(null)

    // Handlers and guards run newest-first and only for the window that owns them.
    private class Handler(val window: String, val run: (AppCommand) -> Boolean)
    private class Guard(val window: String, val ask: () -> Boolean)

    private val handlers = CopyOnWriteArrayList<Handler>()
    private val guards = CopyOnWriteArrayList<Guard>()

    /** Registers a handler for one window; the handler returns false to let the key fall through. */
    fun register(window: String = "main", h: (AppCommand) -> Boolean): () -> Unit {
        // Each call wraps the lambda in a new Handler, so registering the same lambda twice gives
        // two entries, and the returned function removes only this one by identity.
        val handler = Handler(window, h)
        handlers += handler
        return { handlers -= handler }
    }

    /** Registers a guard that [leaving] consults for [window]; returns its unregister function. */
    fun guard(window: String = "main", g: () -> Boolean): () -> Unit {
        val guard = Guard(window, g)
        guards += guard
        return { guards -= guard }
    }

    /** True when any guard of [window], asked newest-first, answers true. */
    fun leaving(window: String = "main"): Boolean =
        guards.asReversed().any { it.window == window && it.ask() }

    /**
     * Stops at the first handler of the window, newest-first, that returns true, so older handlers
     * never see that command; false means none took it.
     */
    fun run(c: AppCommand, window: String = "main"): Boolean =
        handlers.asReversed().any { it.window == window && it.run(c) }

    // Middle-click accels latch per hold: once a press ran a command, every further event of that
    // hold is consumed until the middle button is released.
    private var middleHeld = false

    /** Routes a mouse press through the same keymap lookup as keyboard chords. */
    fun dispatchMouse(e: MotionEvent, window: String = "main"): Boolean {
        if (recording || !e.isFromSource(InputDevice.SOURCE_MOUSE)) return false
        val pressed = e.isButtonPressed(MotionEvent.BUTTON_TERTIARY)
        // While latched, the chord is not run again.
        if (middleHeld) {
            // The latch clears on an event whose middle button is up, unless that event is
            // ACTION_BUTTON_RELEASE itself; either way the event is consumed.
            if (!pressed && e.actionMasked != MotionEvent.ACTION_BUTTON_RELEASE) middleHeld = false
            return true
        }
        // Only a down or button-press with the middle button pressed can start a chord; anything
        // else passes through while unlatched.
        if (e.actionMasked != MotionEvent.ACTION_DOWN && e.actionMasked != MotionEvent.ACTION_BUTTON_PRESS) return false
        if (!pressed) return false
        val accel = Accel.middle(e.metaState) ?: return false
        val command = keymap?.commandFor(accel) ?: return false
        // When no handler takes the command, the event passes through and the latch stays off.
        if (!run(command, window)) return false
        middleHeld = true
        return true
    }

    /** Routes a KeyEvent through the keymap; returns false to let it reach its view. */
    fun dispatch(e: KeyEvent, window: String = "main"): Boolean {
        if (recording) return false
        // Key ups are matched by keycode: the up of a key whose chord ran on key down is consumed.
        if (e.action == KeyEvent.ACTION_UP) return held.remove(e.keyCode)
        if (e.action != KeyEvent.ACTION_DOWN) return false
        val map = keymap ?: return false
        val accel = Accel.of(e) ?: return false
        val command = map.commandFor(accel) ?: return false
        // Only session jumps keep firing on a held key; any other repeat is consumed without running.
        if (e.repeatCount > 0 && command != AppCommand.NextSession && command != AppCommand.PrevSession) return true
        if (!run(command, window)) return false
        // Remembering the keycode makes the matching key up return true, so a view never gets an
        // up whose down it did not see.
        held += e.keyCode
        return true
    }

    private val held = HashSet<Int>()
}
