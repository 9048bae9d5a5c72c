/*
 * Wraps a RemoteTerminalBridge and turns its emulator callbacks into observable state. The client
 * object increments bellCount and publishes remote titles as StateFlows. It forwards screen, bell,
 * clipboard and cursor-blink events to the optional sink. Connection state and kex change only
 * through the internal setters. The bridge's emulator reads the cursor style back from the
 * volatile cursorStyle field through getTerminalCursorStyle.
 */
package dev.keel.android.sessions

import com.termux.terminal.RemoteTerminalBridge
import com.termux.terminal.TerminalSession
import com.termux.terminal.TerminalSessionClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A live terminal session. Holds the emulator (via [RemoteTerminalBridge])
 * and exposes observable state + resolved view settings.
 */
class LiveSession(
    info: SessionInfo,
    transcriptRows: Int,
    onInput: (ByteArray) -> Unit,
) {
    /** What the tab shows; a retry refreshes it from the host as saved now. */
    @Volatile var info: SessionInfo = info
        internal set

    private val _state = MutableStateFlow<SessionState>(SessionState.Connecting)
    val state: StateFlow<SessionState> = _state.asStateFlow()

    /** Negotiated key-exchange algorithm; null until set. */
    private val _kex = MutableStateFlow<String?>(null)
    val kex: StateFlow<String?> = _kex.asStateFlow()
    /**
     * Written only by setKex, before the kex flow value, so a collector that sees a new kex can
     * read the matching host key.
     */
    @Volatile var hostKeyAlgo: String? = null
        private set
    /**
     * Calling this without hostKey resets hostKeyAlgo to null rather than keeping the old value.
     */
    internal fun setKex(value: String?, hostKey: String? = null) {
        hostKeyAlgo = hostKey
        _kex.value = value
    }
    // Title set by the remote side, observed so the UI can render it.
    private val _remoteTitle = MutableStateFlow<String?>(null)
    val remoteTitle: StateFlow<String?> = _remoteTitle.asStateFlow()

    private val _bellCount = MutableStateFlow(0)
    val bellCount: StateFlow<Int> = _bellCount.asStateFlow()
    /**
     * While null, every forwarding callback is a no-op, but bells are still counted and titles
     * still published.
     */
    @Volatile internal var sink: TerminalViewSink? = null

    /** Cursor style: 0 block, 1 underline, 2 bar. Reported to the emulator via getTerminalCursorStyle. */
    @Volatile var cursorStyle: Int = 0

    private val client = object : TerminalSessionClient {
        override fun onTitleChanged(changedSession: TerminalSession) {
            _remoteTitle.value = changedSession.title
        }
        override fun onTextChanged(changedSession: TerminalSession) {
            sink?.onScreenUpdated()
        }
        override fun onBell(session: TerminalSession) {
            _bellCount.value += 1
            sink?.onBell()
        }
        override fun onCopyTextToClipboard(session: TerminalSession, text: String?) {
            // A null copy payload is dropped and never reaches the sink.
            text?.let { sink?.onCopy(it) }
        }
        override fun onPasteTextFromClipboard(session: TerminalSession?) {
            sink?.onPasteRequest()
        }
        override fun onSessionFinished(finishedSession: TerminalSession) {}
        override fun onColorsChanged(session: TerminalSession) {
            sink?.onScreenUpdated()
        }

        override fun onTerminalCursorStateChange(state: Boolean) {
            sink?.onCursorBlink(state)
        }
        override fun getTerminalCursorStyle(): Int? = cursorStyle
        override fun logError(tag: String?, message: String?) {}
        override fun logWarn(tag: String?, message: String?) {}
        override fun logInfo(tag: String?, message: String?) {}
        override fun logDebug(tag: String?, message: String?) {}
        override fun logVerbose(tag: String?, message: String?) {}
        override fun logStackTraceWithMessage(tag: String?, message: String?, e: Exception?) {}
        override fun logStackTrace(tag: String?, e: Exception?) {}
    }

    /**
     * Declared after client so that client is already initialized when passed in, since properties
     * initialize in declaration order.
     */
    val bridge: RemoteTerminalBridge = RemoteTerminalBridge(transcriptRows, client, onInput)

    fun applyCursorStyle(style: String) {
        // Matching is exact: "bar" gives 2, while "Bar" or any unknown value falls back to 0
        // (block). The field is set before setCursorStyle so that the emulator sees the new value.
        cursorStyle = when (style) { "underline" -> 1; "bar" -> 2; else -> 0 }
        bridge.emulator.setCursorStyle()
        sink?.onScreenUpdated()
    }

    val title: String get() = info.title

    /** Whether long lines run on to the next row; [toggleWrap] flips it. */
    @Volatile var wraps: Boolean = true
        private set

    /** Turns line wrapping off or back on, as the server's DECAWM would (long lines then stop at the edge). */
    fun toggleWrap() {
        wraps = !wraps
        bridge.feed((if (wraps) "\u001B[?7h" else "\u001B[?7l").toByteArray())
    }

    internal fun setState(s: SessionState) { _state.value = s }

    /**
     * Main-thread part of a connect: the terminal's current size as (columns, rows), which the
     * transport opens with.
     */
    internal suspend fun connectOnMain(): Pair<Int, Int> = SessionSizeCoroutine(this).invokeSuspend()
}
