/*
 * Builds the body of a host-picker dialog, plus two small text helpers. It shows an optional
 * message, a note when there are no candidates, and one row per host. In multi-select mode each
 * row toggles a host id in a selection set held in a MutableState that the caller owns. In
 * single-select mode a tap reports the host through onPick.
 */
package dev.keel.android.feature.hosts

import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.components.KeelRow
import dev.keel.android.ui.theme.Keel
import dev.keel.core.model.Host

@Composable
private fun HostPickerDialogContent(
    message: String?,
    candidates: List<Host>,
    multiple: Boolean,
    onPick: (Host) -> Unit,
    selection: MutableState<Set<String>>,
) {
    if (message != null) {
        Text(
            message,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // An empty list still ends with the divider below, so this note stands in for the rows, not
    // for the whole layout.
    if (candidates.isEmpty()) {
        Text(
            "No other hosts saved yet.",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    candidates.forEach { host ->
        val checked = host.id in hostPickerSelection(selection)
        // The title falls back to the address when the label is blank. The click lambda is
        // remembered with checked as a key, so it is rebuilt whenever a row flips and never
        // toggles from a stale checked value.
        KeelRow(
            title = host.label.ifBlank { host.address },
            subtitle = host.address,
            monoSubtitle = true,
            selected = checked,
            showChevron = false,
            trailing = if (multiple) {
                {
                    // Passing null as the change callback leaves toggling to the row's onClick, so
                    // a tap anywhere on the row has the same effect.
                    Checkbox(
                        checked,
                        null,
                        colors = CheckboxDefaults.colors(
                            checkedColor = Keel.colors.signal,
                            uncheckedColor = Keel.colors.ink3,
                            checkmarkColor = Keel.colors.signalInk,
                        ),
                    )
                }
            } else {
                null
            },
            onClick = remember(multiple, checked, host, onPick) {
                {
                    // In multi-select mode a click toggles the host; otherwise it picks it directly.
                    if (multiple) {
                        val current = hostPickerSelection(selection)
                        // Each tap writes a new set instead of changing the current one. With {a}
                        // selected, tapping b writes {a, b}, and then tapping a writes {b}.
                        setHostPickerSelection(selection, if (checked) current - host.id else current + host.id)
                    } else {
                        onPick(host)
                    }
                }
            },
            minHeight = 52.dp,
        )
    }
    HorizontalDivider(color = Keel.colors.riggingSoft)
}

/**
 * The whole set is replaced in a single write to the state.
 */
private fun setHostPickerSelection(state: MutableState<Set<String>>, selection: Set<String>) {
    state.value = selection
}

/** Describes a value and where it is inherited from. */
fun inheritedHint(value: String?, origin: String?): String = when {
    // A null value takes priority over origin: (null, "team") gives "Not set", ("22", "team")
    // gives "22 from team", and ("22", null) gives "Default 22".
    value == null -> "Not set"
    origin != null -> "$value from $origin"
    else -> "Default $value"
}

/** Sentence-style host count ("3 hosts"). */
fun hostCount(n: Int): String = if (n == 1) "1 host" else "$n hosts"
