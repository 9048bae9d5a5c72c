/*
 * Stand-in for the Termux terminal library, written for KEEL from its callers (RemoteTerminalBridge,
 * LiveSession, the terminal view): a terminal session that never starts a process. What the user
 * types and what the emulator answers is queued in mTerminalToProcessIOQueue for the bridge to read.
 */
package com.termux.terminal

/**
 * One terminal session. The shell arguments are kept for the callers' sake only: no process and no
 * PTY is ever started; bytes written are queued once [mShellPid] is positive.
 */
class TerminalSession(
    /** Shell the session names (never run). */
    val shellPath: String,
    /** Working folder the session names (never used). */
    val cwd: String,
    /** Shell arguments (never used). */
    val args: Array<String>,
    /** Environment (never used). */
    val env: Array<String>,
    /** Scrollback rows for an emulator made by the session's owner. */
    val transcriptRows: Int,
    client: TerminalSessionClient,
) {
    /** The emulator showing this session; set by its owner. */
    internal var mEmulator: TerminalEmulator? = null

    /** Process id standing for the session; writes are queued only while it is positive. */
    internal var mShellPid: Int = 0

    /** Bytes toward the remote side: keys, pastes and the emulator's replies. */
    internal val mTerminalToProcessIOQueue = ByteQueue(4096)

    /** PTY descriptor; there is never one here (owners set -1). */
    @Suppress("unused")
    private var mTerminalFileDescriptor: Int = 0

    internal var client: TerminalSessionClient = client
        private set

    /** The emulator; only valid once the owner has set it. */
    val emulator: TerminalEmulator
        get() = checkNotNull(mEmulator) { "No emulator attached to this session" }

    /** Title last set by the remote, or null. */
    val title: String?
        get() = mEmulator?.title

    /** Queues [len] bytes of [data] from [offset] toward the remote. */
    fun write(data: ByteArray, offset: Int, len: Int) {
        if (mShellPid > 0) mTerminalToProcessIOQueue.write(data, offset, len)
    }

    /** Queues [text] as UTF-8. */
    fun write(text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        write(bytes, 0, bytes.size)
    }

    /** Queues one code point as UTF-8, after an ESC when [prependEscape] (Alt). */
    fun writeCodePoint(prependEscape: Boolean, codePoint: Int) {
        val text = String(Character.toChars(codePoint))
        write(if (prependEscape) "\u001b" + text else text)
    }

    /** Tells the client that the screen changed. */
    fun notifyScreenUpdate() {
        client.onTextChanged(this)
    }

    /** Replaces the client that receives this session's events. */
    fun updateTerminalSessionClient(client: TerminalSessionClient) {
        this.client = client
        mEmulator?.client = client
    }

    /** Resizes the emulator to [columns] x [rows]; there is no PTY to tell. */
    fun updateSize(columns: Int, rows: Int) {
        mEmulator?.resize(columns, rows)
    }

    /** Hands selected [text] to the client for the clipboard. */
    fun onCopyTextToClipboard(text: String?) {
        client.onCopyTextToClipboard(this, text)
    }

    /** Asks the client to paste from the clipboard. */
    fun onPasteTextFromClipboard() {
        client.onPasteTextFromClipboard(this)
    }
}
