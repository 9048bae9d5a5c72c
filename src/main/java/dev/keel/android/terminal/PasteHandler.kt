/*
 * Adapts handlePaste into a plain (String) -> Unit callback that binds the container, controller,
 * settings and pending-confirmation state, so callers pass only the text.
 */
package dev.keel.android.terminal

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import dev.keel.android.di.AppContainer
import dev.keel.core.model.AppSettings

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
