/*
 * Stand-in for the Termux terminal library, written for KEEL from its callers (LiveSession,
 * RemoteTerminalBridge): the callbacks a terminal session reports to its owner.
 */
package com.termux.terminal

/** Receives a [TerminalSession]'s events; LiveSession implements it. */
interface TerminalSessionClient {
    /** The screen changed (new output was appended). */
    fun onTextChanged(changedSession: TerminalSession)

    /** The remote set the window title (OSC 0 or 2). */
    fun onTitleChanged(changedSession: TerminalSession)

    /** The session ended. */
    fun onSessionFinished(finishedSession: TerminalSession)

    /** Text selected in the view is to be copied. */
    fun onCopyTextToClipboard(session: TerminalSession, text: String?)

    /** The user asked to paste from the clipboard. */
    fun onPasteTextFromClipboard(session: TerminalSession?)

    /** The remote rang the bell (BEL). */
    fun onBell(session: TerminalSession)

    /** The colour tables changed. */
    fun onColorsChanged(session: TerminalSession)

    /** The cursor blinked on or off. */
    fun onTerminalCursorStateChange(state: Boolean)

    /** Cursor style to draw: 0 block, 1 underline, 2 bar; null keeps the current one. */
    fun getTerminalCursorStyle(): Int?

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
