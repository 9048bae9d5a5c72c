/*
 * Routes one session's callbacks to the view held by the shared TerminalClient. Screen updates
 * feed the OutputAnnouncer and reschedule the speak runnable only while accessibility is on. Paste
 * and bell go through State holders, so the host's latest lambdas run.
 */
package dev.keel.android.terminal

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.State
import dev.keel.android.sessions.TerminalViewSink

/** Receives screen updates, copy, paste and bell from the session for one terminal view. */
internal class TerminalSink(
    private val client: TerminalClient,
    private val speak: Runnable,
    private val announcer: OutputAnnouncer,
    private val pasteReq: State<(String) -> Unit>,
    private val bell: State<() -> Unit>,
) : TerminalViewSink {
    override fun onScreenUpdated() {
        val view = client.view
        if (accessibilityOn(view)) {
            view.mEmulator?.let { announcer.onScreenUpdate(it) }
            // Removing the runnable before posting it again debounces a burst of updates into a
            // single announcement, 350 ms after the last one.
            view.removeCallbacks(speak)
            view.postDelayed(speak, 350L)
        } else {
            announcer.reset()
        }
        // The repaint happens whether or not accessibility is on.
        view.onScreenUpdated()
        (view.accessibilityDelegate as? TerminalAccessibilityDelegate)?.let { delegate ->
            if (accessibilityOn(view)) delegate.screenChanged()
        }
    }
    override fun onCopy(text: String) {
        // An all-blank selection copies nothing and leaves the clipboard untouched.
        val clean = withoutBlankTail(text) ?: return
        val cm = client.view.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("Terminal", clean))
    }
    override fun onPasteRequest() {
        val text = readClipboard(client.view.context)
        // An empty clipboard is still reported, as an empty string.
        pasteReq.value(text ?: "")
    }
    override fun onBell() = bell.value()
    /**
     * Ignored, since the host sets the cursor blink rate to 0.
     */
    override fun onCursorBlink(visible: Boolean) = Unit
}
