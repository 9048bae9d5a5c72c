/*
 * Implements the terminal screen's actions as thin dispatches: navigation goes to the supplied
 * callbacks, session changes to c.sessions, file browsing and font size to the view model, and
 * output copying to the controller. Pasting goes through the same handlePaste as PasteHandler,
 * with the same settings and pending-confirmation state. The active session is fixed when the
 * object is built, so font actions use whichever session was active at that time.
 */
package dev.keel.android.terminal

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import dev.keel.android.di.AppContainer
import dev.keel.android.sessions.LiveSession
import dev.keel.android.ui.KeelWindows
import dev.keel.core.model.AppSettings

/** Terminal screen actions, dispatched to the callbacks, the sessions, the view model and the controller. */
internal class TerminalRouteActions(
    private val onBack: () -> Unit,
    private val setActive: (String?) -> Unit,
    private val context: Context,
    private val c: AppContainer,
    private val onNewSession: () -> Unit,
    private val vm: TerminalViewModel,
    private val onEditHost: (String) -> Unit,
    private val showSnippetsDelegate: MutableState<Boolean>,
    private val controller: TerminalController,
    private val settingsDelegate: State<AppSettings>,
    private val pasteToConfirmDelegate: MutableState<String?>,
    private val active: LiveSession?,
) : TerminalActions {

    override fun back() = onBack()

    override fun select(id: String) {
        setActive(id)
    }

    override fun openInNewWindow(id: String) = KeelWindows.open(context, id)

    override fun close(id: String) = c.sessions.close(id)

    override fun retry(id: String) = c.sessions.retry(id)

    override fun newSession() = onNewSession()

    override fun move(id: String, to: Int) = c.sessions.move(id, to)

    override fun openSftp(sessionId: String, hostId: String) = vm.browseFiles(sessionId, hostId)

    override fun editHost(hostId: String) = onEditHost(hostId)

    override fun openSnippets() {
        showSnippetsDelegate.value = true
    }

    override fun paste() {
        val clip = readClipboard(context)
        // A null clipboard is passed on as an empty string, so handlePaste always runs.
        handlePaste(c, controller, settingsDelegate, pasteToConfirmDelegate, clip.orEmpty())
    }

    override fun copyAll() {
        // When the controller returns null, nothing is copied and no message is shown.
        val text = controller.copyAll() ?: return
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("Terminal output", text))
        c.messenger.show("Output copied")
    }

    // Android has no mosh client (mosh hosts open only in the desktop app), so the session stays on SSH.
    override fun moshToggle(id: String) = c.messenger.show("Mosh runs only in the desktop app, so this session stays on SSH.")

    override fun toggleWrap(id: String) { c.sessions.get(id)?.toggleWrap() }

    override fun fontBigger() {
        // Does nothing without an active session; otherwise it sets that session's font to one
        // more than its current size.
        active?.let { vm.setFont(it.info.id, vm.fontFor(it) + 1) }
    }

    override fun fontSmaller() {
        // Like fontBigger, but one smaller.
        active?.let { vm.setFont(it.info.id, vm.fontFor(it) - 1) }
    }
}
