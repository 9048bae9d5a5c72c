/*
 * Mounts the host and group editors through EditorOf, which publishes an EditedRecord for the
 * record being edited through LocalEditedRecord. Each route receives the current generation and a
 * callback that marks the editor busy. Calling the reload callback on EditedRecord increments the
 * generation, which rebuilds the editor content.
 */
package dev.keel.android.ui.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.keel.android.feature.hosts.HostEditorScreen
import dev.keel.android.feature.hosts.HostEditorViewModel
import dev.keel.android.ui.LocalAppContainer
import dev.keel.android.ui.components.EditedRecord
import dev.keel.android.ui.components.LocalEditedRecord
import dev.keel.android.ui.keelViewModel
import kotlinx.coroutines.delay

// Wraps an editor so it can be reloaded by bumping a generation counter; the busy flag
// resets itself after three seconds and is cleared on every reload.
@Composable
private fun EditorOf(noun: String, id: String?, content: @Composable (Int, () -> Unit) -> Unit) {
    val c = LocalAppContainer.current
    var gen by rememberSaveable { mutableIntStateOf(0) }
    // Keyed on gen, so each reload creates a new flag that starts false.
    val busy = remember(gen) { mutableStateOf(false) }
    // Setting the flag to true again while it is already true does not restart the three-second
    // timer.
    LaunchedEffect(busy.value) { if (busy.value) { delay(3000); busy.value = false } }
    val updatedAt = rememberSaveable(gen) {
        // The timestamp is read from the vault snapshot once per generation. A null id or an id
        // with no matching entity yields -1, which becomes null.
        id?.let { i -> c.vault.snapshot.value.entities.firstOrNull { it.id == i }?.updatedAt ?: -1L } ?: -1L
    }.let { if (it >= 0) it else null }
    CompositionLocalProvider(
        LocalEditedRecord provides EditedRecord(noun, id, updatedAt, busy.value) { gen++ },
    ) {
        // key(gen) drops all state remembered inside the content, so each reload starts the editor
        // fresh.
        key(gen) { content(gen) { busy.value = true } }
    }
}

@Composable
fun HostEditorRoute(hostId: String?, groupId: String?, duplicateOf: String?, onDone: () -> Unit) = EditorOf("host", hostId) { gen, busy ->
    val key = "host:$hostId:$groupId:$duplicateOf:$gen"
    // Including gen in the key gives each reload its own view model, built with the same
    // arguments.
    val vm: HostEditorViewModel = keelViewModel(key) { c -> HostEditorViewModel(c, hostId, groupId, duplicateOf)
    }
    HostEditorScreen(
        state = vm.state.collectAsStateWithLifecycle().value,
        actions = HostEditorRouteActions(vm, busy, onDone),
    )
}

@Composable
fun GroupEditorRoute(groupId: String?, parentId: String?, onDone: () -> Unit) = EditorOf("group", groupId) { gen, busy ->
    groupEditorRouteContent(groupId, parentId, onDone, gen, busy)
}
