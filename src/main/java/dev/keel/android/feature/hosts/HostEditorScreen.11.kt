/*
 * Renders the serial-port part of a host editor form: a device path field with a detect button,
 * the detected devices, and dropdowns for baud rate, framing, parity, flow control and newline.
 * Every edit goes through actions.update with a copied draft, so the draft alone decides what each
 * control shows. A null or unparseable field displays a default without writing that default back.
 */
package dev.keel.android.feature.hosts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Usb
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.components.KeelDropdown
import dev.keel.android.ui.components.KeelRow
import dev.keel.android.ui.components.KeelTextField
import dev.keel.android.ui.components.TonalButton

/**
 * Takes the detected devices from state but every field value from draft, so a typed path need not
 * match any listed device.
 */
@Composable
private fun SerialSection(state: HostEditorUiState, draft: HostDraft, actions: HostEditorActions) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        KeelTextField(
            value = draft.serialPath,
            onValueChange = { v -> actions.update { it.copy(serialPath = v) } },
            label = "Device",
            modifier = Modifier.weight(1f),
            placeholder = "First adapter found",
            monospace = true,
        )
        // Detection is handed to actions.detectSerialDevices, and the list below shows whatever
        // ends up in state.serialDevices.
        TonalButton("Detect", actions::detectSerialDevices, icon = Icons.Rounded.Usb)
    }
    // A device row is marked selected only when its path equals the draft path exactly. Tapping a
    // row replaces any typed text with that path.
    state.serialDevices.forEach { info ->
        KeelRow(
            title = info.label,
            subtitle = "${info.path} · ${info.driver}",
            monoSubtitle = true,
            selected = info.path == draft.serialPath,
            onClick = { actions.update { it.copy(serialPath = info.path) } },
            showChevron = false,
            minHeight = 48.dp,
        )
    }
    // Baud is kept as text, so a value such as "abc" shows 115200 while the draft still holds
    // "abc" until an option is picked.
    val baudSelected = draft.baud.toIntOrNull() ?: 115200
    KeelDropdown(
        label = "Baud rate",
        options = bauds,
        selected = baudSelected,
        labelOf = { it.toString() },
        onSelect = { b -> actions.update { it.copy(baud = b.toString()) } },
    )

    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        val dataSelected = draft.dataBits ?: 8
        KeelDropdown(
            "Data bits", listOf(5, 6, 7, 8),
            dataSelected, { it.toString() },
            { v -> actions.update { it.copy(dataBits = v) } },
            modifier = Modifier.weight(1f),
        )
        // Stop bits are Doubles. The label prints 1.5 as is and truncates the others, so 2.0 shows
        // "2".
        val stopSelected = draft.stopBits ?: 1.0
        KeelDropdown(
            "Stop bits", listOf(1.0, 1.5, 2.0),
            stopSelected, labelOf = { if (it == 1.5) "1.5" else it.toInt().toString() },
            onSelect = { v -> actions.update { it.copy(stopBits = v) } },
            modifier = Modifier.weight(1f),
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Only the first letter of the parity key is capitalised, so "even" shows "Even".
        val paritySelected = draft.parity ?: "none"
        KeelDropdown(
            "Parity", listOf("none", "even", "odd", "mark", "space"),
            paritySelected, labelOf = { s -> s.replaceFirstChar { it.uppercase() } },
            onSelect = { v -> actions.update { it.copy(parity = v) } },
            modifier = Modifier.weight(1f),
        )
        // Unrecognised flow-control keys also show "None".
        val flowSelected = draft.flowControl ?: "none"
        KeelDropdown(
            "Flow control", listOf("none", "hardware", "software"),
            flowSelected, labelOf = { s ->
                when (s) {
                    "hardware" -> "RTS/CTS"
                    "software" -> "XON/XOFF"
                    else -> "None"
                }
            },
            onSelect = { v -> actions.update { it.copy(flowControl = v) } },
            modifier = Modifier.weight(1f),
        )
    }
    // Newline labels are the keys in upper case, so "crlf" shows "CRLF".
    val newlineSelected = draft.newline ?: "cr"
    KeelDropdown(
        "Enter sends", listOf("cr", "lf", "crlf"),
        newlineSelected, labelOf = { s -> s.uppercase() },
        onSelect = { v -> actions.update { it.copy(newline = v) } },
    )
}
