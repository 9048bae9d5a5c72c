/*
 * Draws the delete icon at the end of a known-host row. Its click goes to a ForgetHostClick, which
 * writes the host into the shared confirmation state.
 */
package dev.keel.android.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import dev.keel.android.ui.components.KeelIconButton
import dev.keel.core.model.KnownHost

// Trailing "Forget <host>" icon button of a known-host row.
@Composable
internal fun RowScope.ForgetHostButton(host: KnownHost, confirmDelegate: MutableState<KnownHost?>): Unit {
    // The handler is remembered with host as its only key, so recomposition reuses it until the
    // host changes. A different confirmDelegate passed for the same host stays bound to the state
    // the handler was first built with.
    KeelIconButton(
        icon = Icons.Rounded.Delete,
        contentDescription = "Forget ${host.host}",
        onClick = remember(host) { ForgetHostClick(host, confirmDelegate) },
    )
}
