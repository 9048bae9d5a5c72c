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

    /** Open the session in a second window. Does nothing by default. */
    fun openInNewWindow(id: String) {}
}
