/*
 * Lets a session push display and clipboard events to its view without depending on the view's
 * concrete type.
 */
package dev.keel.android.sessions

/** Callbacks from a terminal session to the view that shows it. */
internal interface TerminalViewSink {
    /** The screen content changed and should be redrawn. */
    fun onScreenUpdated()

    fun onCursorBlink(visible: Boolean)

    fun onBell()

    /** Copy [text] to the clipboard. */
    fun onCopy(text: String)

    fun onPasteRequest()
}
