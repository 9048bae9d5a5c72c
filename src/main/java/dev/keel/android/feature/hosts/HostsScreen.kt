/*
 * Renders the hosts screen from an immutable HostsUiState and sends every user intent through
 * HostsActions. Two remembered flags hold UI-only state, the delete-confirmation dialog and the
 * top-bar menu, and the top bar changes them through callbacks. System back is intercepted only
 * while a selection, search or non-empty path remains. Content crossfades when the path changes,
 * and the dialog closes itself before asking actions to delete the selection.
 */
package dev.keel.android.feature.hosts

import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import dev.keel.android.ui.components.KeelDialog
import dev.keel.android.ui.theme.Keel

@Composable
fun HostsScreen(
    state: HostsUiState,
    actions: HostsActions,
    modifier: Modifier = Modifier,
    selectedHostId: String? = null,
    showFab: Boolean = true,
    topInsets: WindowInsets? = null,
) {
    // Set only by the top bar's delete callback and cleared by either dialog button, so the dialog
    // reads the selection size each time it recomposes.
    var pendingDelete by remember { mutableStateOf(false) }
    // Hoisted here so the top bar reads menuOpen and reports changes through onMenuOpenChange in
    // both top-bar branches below.
    var menuOpen by remember { mutableStateOf(false) }

    // Map system back onto the app's own back-stack (clear selection → close
    // search → navigate up). Only enabled while there is in-app state to unwind.
    val systemBack = state.selecting || state.searching || state.path.isNotEmpty()
    // Keyed on state and actions so the lambda captures the current flags, not the ones from the
    // first composition.
    val onSystemBack = remember(state, actions) {
        {
            // Order sets priority: if selecting and searching are both true, the first back press
            // only clears the selection and a second press closes search.
            when {
                state.selecting -> actions.clearSelection()
                state.searching -> actions.setSearching(false)
                else -> actions.up()
            }
        }
    }
    BackHandler(enabled = systemBack, onBack = onSystemBack)

    // With zero content insets, the content padding covers only the bars, and system insets are
    // left to the caller or to topInsets.
    Scaffold(
        modifier = modifier,
        containerColor = Keel.colors.hull,
        contentWindowInsets = WindowInsets(0),
        topBar = {
            if (topInsets != null) {
                // Only caller-supplied insets pad the bar; with null, the bar gets no inset
                // handling here.
                Box(Modifier.fillMaxWidth().windowInsetsPadding(topInsets)) {
                    HostsTopBar(
                        state,
                        actions,
                        onDelete = { pendingDelete = true },
                        menuOpen = menuOpen,
                        onMenuOpenChange = { menuOpen = it },
                    )
                }
            } else HostsTopBar(
                state,
                actions,
                onDelete = { pendingDelete = true },
                menuOpen = menuOpen,
                onMenuOpenChange = { menuOpen = it },
            )
        },
        floatingActionButton = { if (!state.selecting && showFab) AddHostButton(actions.add) },
    ) { pad ->
        Crossfade(
            targetState = state.path,
            animationSpec = tween(200),
            modifier = Modifier.fillMaxSize().padding(pad),
            label = "hostsPath",
        ) { _ ->
            Column(Modifier.fillMaxSize()) {
                // The snippet strip is left out when there are no snippets, so the list starts at
                // the top.
                if (state.snippets.isNotEmpty()) SnippetStrip(state.snippets, actions)
                HostList(state, actions, selectedHostId, searchOnly = state.searching)
            }
        }
    }

    if (pendingDelete) {
        // With 3 selected, this gives "Delete 3 hosts?" and the plural body; exactly 1 picks the
        // singular title and text.
        val n = state.selection.size
        // Confirm clears pendingDelete before calling deleteSelected, so the dialog is gone
        // however that call changes the selection.
        KeelDialog(
            title = if (n == 1) "Delete this host?" else "Delete $n hosts?",
            onDismiss = remember { { pendingDelete = false } },
            confirmLabel = "Delete",
            onConfirm = remember(actions) { { pendingDelete = false; actions.deleteSelected() } },
            destructive = true,
            content = {
                val body =
                    if (n == 1)
                        "The saved session, machine and any stored credentials for it " +
                            "are removed. Your workspace remembers which sessions were open on " +
                            "other devices, so they can be restored if needed."
                    else
                        "The saved sessions, machines and stored credentials for these hosts " +
                            "are removed. Your workspace remembers which sessions were open on " +
                            "other devices, so they can be restored if needed."
                Text(body, color = Keel.colors.textDim)
            },
        )
    }
}
