/*
 * Gathers the callbacks a terminal screen calls: tab strip actions keyed by session id, surface
 * controls, SFTP and host editing, and clipboard work. Only openInNewWindow has a default, which
 * does nothing, so an implementer must supply every other member.
 */
package dev.keel.android.terminal

/**
 * The callbacks a terminal surface hangs its gestures off — tap a session to bring
 * it forward, drag to rearrange.
 */
interface TerminalActions {
    // Tab strip.
    fun select(id: String)
    fun move(id: String, to: Int)
    fun close(id: String)
    fun retry(id: String)

    // Terminal surface chrome.
    fun newSession()
    fun back()
    fun fontSmaller()
    fun fontBigger()
    fun openSnippets()
    /** Open SFTP for the session [sessionId] on host [hostId]. */
    fun openSftp(sessionId: String, hostId: String)
    /** Begin editing [hostId]'s configuration. */
    fun editHost(hostId: String)

    /** Copy the whole scrollback. */
    fun copyAll()
    /** Paste the clipboard as terminal input. */
    fun paste()

    /** Switch the session [id] between SSH and mosh. */
    fun moshToggle(id: String)
    /** Turn line wrapping of the session [id]'s terminal off, or back on. */
    fun toggleWrap(id: String)

    /** Open the session in a second window. Does nothing by default. */
    fun openInNewWindow(id: String) {}

    // The forms the screen's header, tab strip and menus call, each going to the member above.

    /** Browse the files of [tab]'s host at the session's current folder. */
    fun browseFiles(tab: SessionTabUi) { tab.hostId?.let { openSftp(tab.id, it) } }

    /** Connect [tab]'s session again. */
    fun reconnect(tab: SessionTabUi) = retry(tab.id)

    /** End [tab]'s session. */
    fun close(tab: SessionTabUi) = close(tab.id)

    /** End the session [id]. */
    fun disconnect(id: String) = close(id)

    fun selectSession(id: String) = select(id)

    fun moveSession(id: String, to: Int) = move(id, to)

    fun closeSession(id: String) = close(id)
}

// The status overlay's buttons (StatusOverlayContent), each for the tab [ui] it is drawn over.

/** Stop a connection attempt: the session is closed. */
internal fun cancelConnecting(actions: TerminalActions, ui: SessionTabUi) = actions.close(ui.id)

/** End a session that is waiting to reconnect. */
internal fun disconnect(actions: TerminalActions, ui: SessionTabUi) = actions.close(ui.id)

/** Reconnect at once instead of waiting for the countdown. */
internal fun reconnectNow(actions: TerminalActions, ui: SessionTabUi) = actions.retry(ui.id)

internal fun closeLocalNetworkError(actions: TerminalActions, ui: SessionTabUi) = actions.close(ui.id)

internal fun retryLocalNetworkError(actions: TerminalActions, ui: SessionTabUi) = actions.retry(ui.id)

/** Edit the host of a failed session. */
internal fun editHost(actions: TerminalActions, ui: SessionTabUi) { ui.hostId?.let(actions::editHost) }

internal fun closeFailure(actions: TerminalActions, ui: SessionTabUi) = actions.close(ui.id)

internal fun retryFailure(actions: TerminalActions, ui: SessionTabUi) = actions.retry(ui.id)

internal fun closeEnded(actions: TerminalActions, ui: SessionTabUi) = actions.close(ui.id)

internal fun reconnectEnded(actions: TerminalActions, ui: SessionTabUi) = actions.retry(ui.id)
