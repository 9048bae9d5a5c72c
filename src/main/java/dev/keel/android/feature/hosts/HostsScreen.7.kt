/*
 * Renders a single-line quick-connect input for a user@host:port target, with a bolt icon, an
 * inline placeholder, a connect arrow and an optional error line. The caller owns the text: each
 * edit goes out through onChange and comes back as value, and both the keyboard Go action and the
 * arrow call onGo. Focus requests arrive through a shared AppKeys flow tagged with a window. The
 * field takes focus only when that tag matches its own window, then resets the flow to null so
 * each request is handled once.
 */
package dev.keel.android.feature.hosts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.keel.android.ui.AppKeys
import dev.keel.android.ui.components.KeelIconButton
import dev.keel.android.ui.LocalWindow
import dev.keel.android.ui.theme.Keel
import dev.keel.android.ui.theme.monoMedium

// --- Quick connect ---

@Composable
private fun QuickConnectField(
    value: String,
    error: String?,
    onChange: (String) -> Unit,
    onGo: () -> Unit,
) {
    val colors = Keel.colors
    // Remembered so the same requester survives recomposition; it is attached to the text field
    // below, which is what requestFocus acts on.
    val quickFocus = remember { FocusRequester() }
    // Collected with lifecycle awareness, so requests are only observed while this screen's
    // lifecycle is at least started.
    val pendingFocus by AppKeys.focusQuickConnect.collectAsStateWithLifecycle()
    val window = LocalWindow.current
    // Take focus when a quick-connect focus request targets this window, then clear the request.
    LaunchedEffect(pendingFocus) {
        if (pendingFocus == window) {
            // requestFocus can throw if the requester is not yet attached to a laid-out node;
            // runCatching swallows that so the request is still cleared.
            runCatching { quickFocus.requestFocus() }
            // Cleared whether or not focus succeeded, so a request is attempted once rather than
            // retried on every recomposition.
            AppKeys.focusQuickConnect.value = null
        }
    }

    Box(
        Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 4.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).clip(RoundedCornerShape(8.dp)).background(colors.deck)
                .border(
                    1.dp, if (error != null) colors.coral else colors.rigging, RoundedCornerShape(8.dp)
                ).padding(start = 14.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(
                Icons.Rounded.Bolt,
                null,
                tint = colors.signal,
                modifier = Modifier.size(20.dp)
            )
            Spacer(Modifier.width(10.dp))
            // Weight 1 gives the text area all width left between the icon and the arrow button.
            Box(Modifier.weight(1f)) {
                // Box stacks its children, so the placeholder draws beneath the text field and
                // disappears once any character is typed.
                if (value.isEmpty()) Text(
                    "user@host:port",
                    color = colors.ink3,
                    style = monoMedium
                )
                BasicTextField(
                    value = value,
                    onValueChange = onChange,
                    modifier = Modifier.fillMaxWidth().focusRequester(quickFocus)
                        .semantics { contentDescription = "Quick connect, user at host colon port" },
                    textStyle = monoMedium.copy(color = colors.ink),
                    keyboardOptions = KeyboardOptions(
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Uri,
                        imeAction = ImeAction.Go
                    ),
                    keyboardActions = KeyboardActions(onGo = { onGo() }),
                    singleLine = true,
                    cursorBrush = SolidColor(colors.signal)
                )
            }
            // Enabled state and tint share one test, so whitespace-only input such as "  " both
            // disables and greys the arrow.
            KeelIconButton(
                icon = Icons.AutoMirrored.Rounded.ArrowForward,
                contentDescription = "Connect",
                onClick = onGo,
                enabled = value.isNotBlank(),
                tint = if (value.isNotBlank()) colors.signal else colors.ink3
            )
        }
    }
    // Emitted as a sibling after the Box, so where it lands depends on the caller's layout; in a
    // Column it sits under the bordered row.
    if (error != null) Text(
        error, modifier = Modifier.padding(
            horizontal = 20.dp
        ), style = MaterialTheme.typography.bodySmall, color = Keel.colors.coral
    )
}
