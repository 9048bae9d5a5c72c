/*
 * Adapts handlePaste into a plain (String) -> Unit callback that binds the container, controller,
 * settings and pending-confirmation state, so callers pass only the text.
 */
package dev.keel.android.terminal

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import dev.keel.android.di.AppContainer
import dev.keel.core.model.AppSettings

/**
 * Sends pasted [text] to the terminal. Checks run in order: empty text only shows a message, and
 * text with a newline waits in [pasteToConfirmDelegate] for the confirmation dialog when the
 * settings ask for it. For example, "ls\npwd" with confirmation on is held back, while "ls" goes
 * straight to the controller.
 */
internal fun handlePaste(
    c: AppContainer,
    controller: TerminalController,
    settingsDelegate: State<AppSettings>,
    pasteToConfirmDelegate: MutableState<String?>,
    text: String,
) {
    if (text.isEmpty()) {
        c.messenger.show("Nothing to paste: the clipboard is empty.")
        return
    }
    if (settingsDelegate.value.terminal.confirmMultilinePaste && '\n' in text) {
        pasteToConfirmDelegate.value = text
        return
    }
    controller.paste(text)
}

/** Forwards pasted text to [handlePaste]. */
internal class PasteHandler(
    private val c: AppContainer,
    private val controller: TerminalController,
    private val settingsDelegate: State<AppSettings>,
    private val pasteToConfirmDelegate: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(text: String) =
        handlePaste(c, controller, settingsDelegate, pasteToConfirmDelegate, text)
}
