/*
 * Fans messages out to every active collector. all carries each message with its optional action
 * label and callback, and messages carries only the text. Sending never suspends. With no replay,
 * a message sent while nobody collects is lost.
 */
package dev.keel.android.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.map

/**
 * Broadcaster for user-facing messages from work that outlives whatever screen started it.
 */
class Messenger {
    /** A message with an optional inline action. */
    class Message(val text: String, val action: String? = null, val onAction: (() -> Unit)? = null)

    /**
     * Once 8 messages are buffered for a slow collector, tryEmit returns false and the message is
     * dropped.
     */
    private val _all = MutableSharedFlow<Message>(extraBufferCapacity = 8)
    val all: SharedFlow<Message> = _all.asSharedFlow()

    /** The text-only view most call sites want. */
    val messages: Flow<String> = _all.map { it.text }

    fun show(text: String) { _all.tryEmit(Message(text)) }

    fun show(text: String, action: String, onAction: () -> Unit) {
        _all.tryEmit(Message(text, action, onAction))
    }
}
