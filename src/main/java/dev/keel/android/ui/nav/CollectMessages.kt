/*
 * Shows every message from the container's messenger in the snackbar host, and returns only if
 * that flow completes.
 */
package dev.keel.android.ui.nav

import androidx.compose.material3.SnackbarHostState
import dev.keel.android.di.AppContainer

internal suspend fun collectMessages(container: AppContainer, snackbar: SnackbarHostState) {
    container.messenger.all.collect(SnackbarMessageCollector(snackbar))
}
