/*
 * Stand-in for the Termux terminal-view library, written for KEEL from its caller (TerminalClient):
 * the callbacks a TerminalView asks its owner about input, gestures and settings.
 */
package com.termux.view

import android.view.KeyEvent
import android.view.MotionEvent
import com.termux.terminal.TerminalSession

/** Answers a [TerminalView]'s questions; TerminalClient implements it. */
interface TerminalViewClient {
    /** A pinch reached [scale] (cumulative since the last reset); returns the scale to go on from, 1 to reset. */
    fun onScale(scale: Float): Float

    /** The view was tapped. */
    fun onSingleTapUp(e: MotionEvent)

    /** Whether Back sends ESC. */
    fun shouldBackButtonBeMappedToEscape(): Boolean

    /** Whether the keyboard is asked for plain characters (no suggestions or composing). */
    fun shouldEnforceCharBasedInput(): Boolean

    /** Whether Ctrl+Space needs special handling on this keyboard. */
    fun shouldUseCtrlSpaceWorkaround(): Boolean

    /** Whether the terminal is the selected view. */
    fun isTerminalViewSelected(): Boolean

    /** Selection (copy) mode started or ended. */
    fun copyModeChanged(copyMode: Boolean)

    /** A key went down; true when the client handled it. */
    fun onKeyDown(keyCode: Int, e: KeyEvent, session: TerminalSession): Boolean

    /** A key went up; true when the client handled it. */
    fun onKeyUp(keyCode: Int, e: KeyEvent): Boolean

    /** A long press; true when the client handled it (otherwise selection starts). */
    fun onLongPress(event: MotionEvent): Boolean

    /** Whether a virtual Ctrl is down (consumed by the call). */
    fun readControlKey(): Boolean

    /** Whether a virtual Alt is down (consumed by the call). */
    fun readAltKey(): Boolean

    /** Whether a virtual Shift is down. */
    fun readShiftKey(): Boolean

    /** Whether a virtual Fn is down. */
    fun readFnKey(): Boolean

    /** A typed code point; true when the client handled it. */
    fun onCodePoint(codePoint: Int, ctrlDown: Boolean, session: TerminalSession): Boolean

    /** The view's emulator was set or resized. */
    fun onEmulatorSet()

    /** Logs an error. */
    fun logError(tag: String?, message: String?)

    /** Logs a warning. */
    fun logWarn(tag: String?, message: String?)

    /** Logs information. */
    fun logInfo(tag: String?, message: String?)

    /** Logs a debug message. */
    fun logDebug(tag: String?, message: String?)

    /** Logs a verbose message. */
    fun logVerbose(tag: String?, message: String?)

    /** Logs an exception with a message. */
    fun logStackTraceWithMessage(tag: String?, message: String?, e: Exception?)

    /** Logs an exception. */
    fun logStackTrace(tag: String?, e: Exception?)
}
