/*
 * Renders a stateless search bar for the hosts screen. The caller owns the query text and gets
 * every edit through onQuery, and closing is left to onClose. The text field takes keyboard focus
 * once, when the bar first enters composition. The bar pads itself below the given or default top
 * window insets, so it can sit where a top app bar would.
 */
package dev.keel.android.feature.hosts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.components.KeelIconButton
import dev.keel.android.ui.theme.Keel

/**
 * Search bar of the hosts screen: a close button, a text field with a
 * placeholder when empty, a clear button when filled, and a divider below.
 */
@Composable
private fun SearchBar(
    query: String,
    onQuery: (String) -> Unit,
    onClose: () -> Unit,
    topInsets: WindowInsets?,
) {
    val focusRequester = remember { FocusRequester() }
    // Keyed on Unit, this effect runs only once per entry into composition, so focus is not
    // requested again on later recompositions. runCatching discards any exception from
    // requestFocus, so a failed request leaves the bar open without the keyboard instead of
    // crashing.
    LaunchedEffect(Unit) {
        runCatching { focusRequester.requestFocus() }
    }
    // Null falls back to the top app bar's window insets.
    val barInsets = topInsets ?: TopAppBarDefaults.windowInsets
    // The background comes before the insets padding, so the hull colour also fills the inset area
    // above the row.
    Column(
        modifier = Modifier
            .background(Keel.colors.hull)
            .windowInsetsPadding(barInsets),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            KeelIconButton(
                icon = Icons.Rounded.Close,
                contentDescription = "Close search",
                onClick = onClose,
            )
            // weight(1f) gives the field all the width left after the close button and, when
            // shown, the clear button. The field shrinks when the clear button appears.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 4.dp),
            ) {
                // The placeholder is drawn first in the Box, so the text field sits above it. Any
                // character hides it, even a single space.
                if (query.isEmpty()) {
                    Text(
                        "Search label, address or tag",
                        style = MaterialTheme.typography.bodyLarge,
                        color = Keel.colors.ink3,
                    )
                }
                // The field only shows what query holds, so typing has no visible effect unless
                // the caller writes the new value back. ImeAction.Search changes only the
                // keyboard's action key, because no keyboardActions are set.
                BasicTextField(
                    value = query,
                    onValueChange = onQuery,
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = Keel.colors.ink),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search, autoCorrectEnabled = false),
                    cursorBrush = SolidColor(Keel.colors.signal),
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester)
                        .semantics { contentDescription = "Search hosts" },
                )
            }
            // Clearing sends an empty string through onQuery instead of calling onClose, so the
            // bar stays open and the placeholder comes back.
            if (query.isNotEmpty()) {
                KeelIconButton(
                    icon = Icons.Rounded.Cancel,
                    contentDescription = "Clear search",
                    onClick = { onQuery("") },
                )
            }
        }
        // The divider sits below the 64 dp row, inside the padded Column.
        HorizontalDivider(color = Keel.colors.riggingSoft)
    }
}
