/*
 * Shows each Messenger message as a snackbar and runs the message's callback when the user taps
 * its action.
 */
package dev.keel.android.ui.nav

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import dev.keel.android.ui.Messenger
import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarMessageCollector(private val snackbar: SnackbarHostState) : FlowCollector<Messenger.Message> {
    override suspend fun emit(value: Messenger.Message) {
        // A message with an action label gets Long duration, and a plain one gets Short.
        val duration = if (value.action != null) SnackbarDuration.Long else SnackbarDuration.Short
        // showSnackbar suspends until the snackbar is dismissed or acted on, so messages are shown
        // one at a time.
        val result = snackbar.showSnackbar(value.text, actionLabel = value.action, duration = duration)
        // onAction can be null even when there is an action label, and then the tap does nothing.
        if (result == SnackbarResult.ActionPerformed) value.onAction?.invoke()
    }
}
