/*
 * Asks for keyboard focus only when key focus is wanted, no connection is in progress and the list
 * takes keys.
 */
package dev.keel.android.feature.sftp

import androidx.compose.ui.focus.FocusRequester

private class RequestKeyFocus(
    private val keyFocus: Boolean,
    private val state: SftpUiState,
    private val listTakesKeys: Boolean,
    private val keys: FocusRequester,
) {
    suspend operator fun invoke() {
        // Any exception from requestFocus is swallowed, so a failed request changes nothing.
        if (keyFocus && !state.connecting && listTakesKeys) runCatching { keys.requestFocus() }
    }
}
