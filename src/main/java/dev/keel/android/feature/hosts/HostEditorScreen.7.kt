/*
 * Builds parts of a host editor form: keep-alive, timeout and startup snippet fields, environment
 * variable rows, and jump host selection. Every edit goes through actions.update, which gets a
 * copy of the HostDraft with one field changed, so the draft itself is never mutated. When a draft
 * field is blank, the inherited value is shown as a placeholder and hint. Environment rows are
 * addressed by list position, so each helper copies the list and replaces or drops the pair at one
 * index.
 */
package dev.keel.android.feature.hosts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.components.KeelDropdown
import dev.keel.android.ui.components.KeelIconButton
import dev.keel.android.ui.components.KeelTextField
import dev.keel.android.ui.components.TonalButton
import dev.keel.core.model.Host
import dev.keel.core.model.Snippet

// ---------------------------------------------------------------------------
// Keep-alive and startup.
// ---------------------------------------------------------------------------

@Composable
private fun ConnectionFields(
    draft: HostDraft,
    inherited: Inherited,
    state: HostEditorUiState,
    actions: HostEditorActions,
) {
    // Input is reduced to digits and cut to five characters, so "12a345678" is stored as "12345".
    // remember(actions) keeps one lambda per actions instance across recompositions.
    KeelTextField(
        value = draft.keepAlive,
        onValueChange = remember(actions) { { v -> actions.update { it.copy(keepAlive = v.filter(Char::isDigit).take(5)) } } },
        label = "Keep-alive (seconds)",
        placeholder = inherited.keepAlive,
        error = state.errors["keepAlive"],
        supporting = buildString {
            // The inherited hint appears only while the field is blank, because a typed value
            // overrides it. The note about 0 is always shown.
            if (draft.keepAlive.isBlank()) append(inheritedHint("${inherited.keepAlive} s", inherited.origins["keepAliveInterval"])).append(". ")
            append("0 turns keep-alive off.")
        },
        singleLine = true,
        keyboardType = KeyboardType.Number,
    )
    // Same digit filter as keep-alive but capped at four characters. The helper text becomes null
    // as soon as a value is typed.
    KeelTextField(
        value = draft.readyTimeout,
        onValueChange = remember(actions) { { v -> actions.update { it.copy(readyTimeout = v.filter(Char::isDigit).take(4)) } } },
        label = "Connection timeout (seconds)",
        placeholder = inherited.readyTimeout,
        error = state.errors["readyTimeout"],
        supporting = if (draft.readyTimeout.isBlank()) inheritedHint("${inherited.readyTimeout} s", inherited.origins["readyTimeout"]) else null,
        singleLine = true,
        keyboardType = KeyboardType.Number,
    )

    // A leading null option lets the user clear the override; labelOf renders it as "None".
    val options = listOf<Snippet?>(null) + state.snippets
    // This is null when no loaded snippet has the draft's id, including when the id itself is
    // null.
    val selected = state.snippets.firstOrNull { it.id == draft.startupSnippetId }
    // Falls back to "None" both when nothing is inherited and when the inherited id matches no
    // loaded snippet.
    val inheritedSnippetLabel = inherited.startupSnippetId?.let { id ->
        state.snippets.firstOrNull { it.id == id }?.label?.let { "Inherited: $it" }
    } ?: "None"
    KeelDropdown(
        label = "Startup snippet",
        options = options,
        selected = selected,
        labelOf = remember { { s: Snippet? -> s?.label ?: "None" } },
        onSelect = remember(actions) { { s: Snippet? -> actions.update { it.copy(startupSnippetId = s?.id) } } },
        helper = "Runs right after the shell opens.",
        placeholder = inheritedSnippetLabel,
    )
}

// ---------------------------------------------------------------------------
// Environment variables.
// ---------------------------------------------------------------------------

@Composable
private fun EnvironmentFields(
    draft: HostDraft,
    actions: HostEditorActions,
    state: HostEditorUiState,
) {
    // Rows are identified only by index, and validation errors are looked up under the key
    // "env.$i".
    draft.env.forEachIndexed { i, (key, value) ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            KeelTextField(
                value = key,
                onValueChange = remember(actions, i) { { nv -> setEnvName(actions, i, nv) } },
                label = "Name",
                modifier = Modifier.weight(1f),
                error = state.errors["env.$i"],
                singleLine = true,
            )
            KeelTextField(
                value = value,
                onValueChange = remember(actions, i) { { nv -> setEnvValue(actions, i, nv) } },
                label = "Value",
                modifier = Modifier.weight(1.4f),
                singleLine = true,
            )
            KeelIconButton(
                icon = Icons.Rounded.Close,
                contentDescription = "Remove $key",
                onClick = remember(actions, i) { { removeEnv(actions, i) } },
            )
        }
    }
    // Appends an empty pair. Empty or repeated names are not checked here.
    TonalButton(
        text = "Add variable",
        onClick = remember(actions) { { actions.update { it.copy(env = it.env + ("" to "")) } } },
        icon = Icons.Rounded.Add,
    )
}

private fun setEnvName(actions: HostEditorActions, i: Int, nv: String) {
    actions.update { it.withEnvName(i, nv) }
}

/**
 * Only spaces become underscores, so "MY VAR" becomes "MY_VAR" and other whitespace is kept. An
 * index outside the list throws from copy[i].
 */
private fun HostDraft.withEnvName(i: Int, name: String): HostDraft {
    val copy = env.toMutableList()
    val (_, value) = copy[i]
    copy[i] = name.replace(" ", "_") to value
    return copy(env = copy)
}

/**
 * Replaces only the value and keeps it verbatim. The name at index i is carried over unchanged.
 */
private fun setEnvValue(actions: HostEditorActions, i: Int, nv: String) {
    actions.update { state ->
        val copy = state.env.toMutableList()
        val (name, _) = copy[i]
        copy[i] = name to nv
        state.copy(env = copy)
    }
}

/**
 * filterIndexed drops just position i. An index outside the list leaves the list unchanged.
 */
private fun removeEnv(actions: HostEditorActions, i: Int) {
    actions.update { state -> state.copy(env = state.env.filterIndexed { idx, _ -> idx != i }) }
}

// ---------------------------------------------------------------------------
// Jump hosts.
// ---------------------------------------------------------------------------

private fun addJumpHost(actions: HostEditorActions, choosing: MutableState<Boolean>, h: Host) {
    // The chooser is closed before the draft update, so picking a host both dismisses it and
    // records the choice.
    choosing.value = false
    actions.update { it.copy(jumpHostIds = it.jumpHostIds + h.id) }
}
