/*
 * Builds the session terminal screen: a header with back, title, state subtitle, file-browse,
 * new-session and an overflow menu, then a tab strip, the terminal pane and the extra-keys strip.
 * The active tab is resolved from activeId, and every user intent goes to the TerminalActions
 * callbacks with that tab. The caller supplies the terminal drawing and the extra keys as slots,
 * and the screen only arranges them. The only local state is whether the overflow menu is open.
 */
package dev.keel.android.terminal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.LinkOff
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.keel.android.sessions.SessionState
import dev.keel.android.ui.components.KeelIconButton
import dev.keel.android.ui.theme.Keel
import dev.keel.core.model.Protocol

@Composable
fun TerminalScreen(
    tabs: List<SessionTabUi>,
    activeId: String?,
    actions: TerminalActions,
    terminalBg: Color,
    /** Id of the tab whose SSH file-browse is in flight — shows a busy affordance
     *  in place of that tab's browse icon. Null = no browse in flight. */
    findingFolder: String? = null,
    /** The extra-keys strip, drawn below the terminal pane. */
    extraKeys: @Composable () -> Unit,
    /** The terminal drawing for the active tab. */
    terminal: @Composable (SessionTabUi) -> Unit,
) {
    val colors = Keel.colors
    // Falls back to the first tab when activeId is null or matches no tab, so tabs [a, b] with
    // activeId "c" shows a. An empty list gives null: the title reads "Sessions" and the pane
    // stays empty.
    val active = tabs.firstOrNull { it.id == activeId } ?: tabs.firstOrNull()
    // Held with remember, so the menu's open flag lasts across recompositions but is reset when
    // the composition is recreated.
    val overflow = remember { mutableStateOf(false) }

    // Padding for both the IME and the navigation bar lets the terminal pane shrink
    // while the keyboard is up.
    Column(
        Modifier.fillMaxSize().background(colors.hull)
            .windowInsetsPadding(WindowInsets.ime.union(WindowInsets.navigationBars)),
    ) {
      // Only the header takes the status-bar inset; the outer column already handles the IME and
      // navigation bar, so no inset is applied twice.
      Column(Modifier.statusBarsPadding()) {
        // Decided by width alone, not orientation: a 411dp-wide screen counts as narrow and a
        // 600dp one as wide. It also sets the header height (56dp or 48dp) and the badge's third
        // argument.
        val landscape = LocalConfiguration.current.screenWidthDp >= 600
        // State mark, subtitle and, once connected, the key-exchange badge of the active tab.
        val subtitleRow: @Composable () -> Unit = {
            if (active != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SessionStateMark(active.state, 7.dp)
                    Spacer(Modifier.width(6.dp))
                    // weight with fill = false lets the subtitle shrink and ellipsize so the mark
                    // and badge keep their room, without stretching it when the text is short.
                    Text(
                        text = active.subtitle,
                        modifier = Modifier.weight(1f, fill = false),
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.ink3,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Both conditions are needed: a key-exchange value alone shows nothing unless
                    // the state is Connected.
                    if (active.kex != null && active.state is SessionState.Connected) {
                        Spacer(Modifier.width(6.dp))
                        // The third argument is true on narrow layouts and false on wide ones.
                        PqBadge(active.kex, active.hostKeyAlgo, !landscape)
                    }
                }
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .height(if (landscape) 56.dp else 48.dp)
                .padding(start = 0.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            KeelIconButton(
                icon = Icons.AutoMirrored.Rounded.ArrowBack,
                contentDescription = "Back to hosts",
                onClick = actions::back,
            )
            Column(Modifier.weight(1f)) {
                Text(
                    text = active?.title ?: "Sessions",
                    style = MaterialTheme.typography.titleMedium,
                    color = colors.ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Wide screens show the subtitle under the title; narrow ones below the header row.
                if (landscape) subtitleRow()
            }
            // The null check on active?.hostId also proves active is non-null, which is what
            // allows active.protocol and active.id to be read here. Non-SSH tabs and tabs without
            // a host get no browse control.
            if (active?.hostId != null && active.protocol == Protocol.SSH) {
                // The busy mark replaces the icon only when the in-flight browse belongs to this
                // tab. A browse running for another tab still leaves this tab's icon clickable.
                if (findingFolder == active.id) {
                    BrowseFilesBusy()
                } else {
                    KeelIconButton(
                        icon = Icons.Rounded.FolderOpen,
                        contentDescription = "Browse files",
                        onClick = { actions.browseFiles(active) },
                    )
                }
            }
            KeelIconButton(
                icon = Icons.Rounded.Add,
                contentDescription = "New session",
                onClick = actions::newSession,
            )
            Box {
                KeelIconButton(
                    icon = Icons.Rounded.MoreVert,
                    contentDescription = "More",
                    onClick = { overflow.value = true },
                )
                DropdownMenu(
                    expanded = overflow.value,
                    onDismissRequest = { overflow.value = false },
                    containerColor = colors.deck2,
                ) {
                    // Reconnect is offered only for tabs tied to a host. Both items close the menu
                    // before calling the action.
                    if (active?.hostId != null) {
                        DropdownMenuItem(
                            text = { Text("Reconnect", color = colors.ink) },
                            onClick = {
                                overflow.value = false
                                actions.reconnect(active)
                            },
                            leadingIcon = { Icon(Icons.Rounded.Refresh, null, tint = colors.ink2) },
                        )
                    }
                    // Disconnect is always listed, but with no active tab the click only closes
                    // the menu.
                    DropdownMenuItem(
                        text = { Text("Disconnect", color = colors.ink) },
                        onClick = {
                            overflow.value = false
                            if (active != null) actions.close(active)
                        },
                        leadingIcon = { Icon(Icons.Rounded.LinkOff, null, tint = colors.ink2) },
                    )
                }
            }
        }
        // On narrow layouts the subtitle gets its own line under the header, indented 48dp at the
        // start.
        if (!landscape && active != null) {
            Box(Modifier.fillMaxWidth().padding(start = 48.dp, end = 16.dp, bottom = 8.dp)) {
                subtitleRow()
            }
        }
        // Only with MORE than one session — a lone session has nothing to switch to.
        if (tabs.size > 1) SessionTabs(tabs, active?.id, actions)
        HorizontalDivider(color = colors.riggingSoft)
      }
      // weight(1f) gives the pane all height left between the header and the extra keys. Because
      // the outer column is padded for the IME, this is the part that shrinks when the keyboard
      // opens.
      Box(Modifier.weight(1f).fillMaxWidth().background(terminalBg)) {
            if (active != null) {
                terminal(active)
                // Drawn after the terminal in the same Box, so the overlay stacks on top of it.
                StatusOverlay(active, actions)
            }
        }
        // Shown even when there is no active tab, and always sits just above the keyboard or
        // navigation-bar inset.
        extraKeys()
    }
}
