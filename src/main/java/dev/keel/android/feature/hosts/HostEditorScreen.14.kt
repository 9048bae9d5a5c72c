/*
 * Builds two host-editor controls. FontSizeStepper keeps no state of its own: each button passes a
 * new nullable size to the caller. HostPickerDialog wraps KeelDialog. In single mode the confirm
 * button only closes the dialog. In multi mode it keeps the chosen host ids in remembered state
 * and hands the matching hosts back on confirm.
 */
package dev.keel.android.feature.hosts

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import dev.keel.android.ui.components.KeelDialog
import dev.keel.android.ui.components.KeelIconButton
import dev.keel.android.ui.theme.Keel
import dev.keel.core.model.Host

/**
 * A null value means no size is set, so the app setting applies.
 */
@Composable
fun FontSizeStepper(value: Int?, onChange: (Int?) -> Unit) {
    Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Font size", style = MaterialTheme.typography.bodyLarge, color = Keel.colors.ink)
            Text(
                value?.let { "$it sp" } ?: "Default (app setting)",
                style = MaterialTheme.typography.bodySmall,
                color = Keel.colors.ink3,
            )
        }
        // Steps from 14 sp when no size is set, kept within 6..32 sp.
        KeelIconButton(Icons.Rounded.Remove, "Smaller", { onChange(((value ?: 14) - 1).coerceAtLeast(6)) })
        // With no size set, Larger emits 15 and Smaller emits 13; at 32, Larger emits 32 again.
        KeelIconButton(Icons.Rounded.Add, "Larger", { onChange(((value ?: 14) + 1).coerceAtMost(32)) })
        // The reset button shows only while a size is set.
        if (value != null) {
            KeelIconButton(Icons.Rounded.Close, "Use default", { onChange(null) })
        }
    }
}

/**
 * A themed picker over a host list. The caller receives the picked [Host]. In [multi] mode it
 * becomes a multi-select whose [onPickMany] receives every selected host.
 */
@Composable
fun HostPickerDialog(title: String, hosts: List<Host>, onDismiss: () -> Unit, onPick: (Host) -> Unit, multi: Boolean = false, onPickMany: ((List<Host>) -> Unit)? = null, multiConfirm: (Int) -> String = { n -> if (n == 0) "Run" else "Run on ${hostCount(n)}" }, description: String? = null) {
    // Holds ids rather than hosts. On confirm, hosts is filtered by these ids, so results follow
    // list order and ids missing from hosts are dropped.
    val chosen = remember { mutableStateOf<Set<String>>(emptySet()) }
    KeelDialog(
        title = title,
        onDismiss = onDismiss,
        confirmLabel = if (multi) multiConfirm(chosen.value.size) else "Close",
        onConfirm = { if (multi) onPickMany?.invoke(hosts.filter { it.id in chosen.value }) else onDismiss() },
        confirmEnabled = !multi || chosen.value.isNotEmpty(),
        dismissLabel = if (multi) "Cancel" else null,
    ) {
        // The content gets the same chosen state that the confirm label and button read.
        hostPickerDialogContent(description, hosts, multi, onPick, chosen)
    }
}
