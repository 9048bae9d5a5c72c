/*
 * Builds the hosts screen as a single LazyColumn from a HostsUiState snapshot and routes every tap
 * or text change to HostsActions instead of changing state itself. Sections always appear in a
 * fixed order: quick connect, tag chips, groups, pinned, then hosts, and each one is added only
 * when its flags or list allow it. When all three lists are empty, one empty-state item is chosen
 * instead.
 */
package dev.keel.android.feature.hosts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.components.EmptyState
import dev.keel.android.ui.components.PrimaryButton
import dev.keel.android.ui.components.SectionHeader

// Content of the hosts screen: the quick-connect field, tag row, group, pinned and host
// sections, or an empty-state message when there is nothing to list.
@Composable
internal fun HostList(
    state: HostsUiState,
    actions: HostsActions,
    selectedHostId: String?,
    searchOnly: Boolean,
) {
    // The caller's padding insets the whole list. The 96dp bottom content padding adds scrollable
    // space after the last item so that item can scroll up away from the bottom edge.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 96.dp),
    ) {
        // Quick-connect field — only at the top level, when not searching or selecting.
        if (!searchOnly && state.path.isEmpty() && !state.selecting) {
            // Stable string keys let Compose keep each section's item state when earlier sections
            // appear or disappear.
            item(key = "quick") {
                // The current text and error come from state, and edits and submits go back
                // through actions, so the field holds no text of its own.
                QuickConnectField(
                    state.quickConnect,
                    state.quickConnectError,
                    actions::setQuickConnect,
                    actions::quickConnect,
                )
            }
        }

        // Tag filter chips — only when at least one host has tags, and not when selecting.
        if (state.allTags.isNotEmpty() && !state.selecting) {
            item(key = "tags") {
                // A horizontal row nested as one item of the vertical list, so many tags scroll
                // sideways instead of pushing the sections below further down.
                LazyRow(
                    modifier = Modifier.padding(top = 4.dp, bottom = 4.dp),
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A tag counts as selected when it is in filterTags. Tapping a chip calls
                    // onToggleTag and does not change any local state.
                    items(state.allTags) { tag ->
                        val on = tag in state.selectedTags
                        // leadingIcon is null for an unselected chip, so only selected chips show
                        // the 16dp check mark.
                        FilterChip(
                            selected = on,
                            onClick = { actions.toggleTag(tag) },
                            label = { Text(tag) },
                            leadingIcon = if (on) {
                                { Icon(Icons.Rounded.Check, null, Modifier.size(16.dp)) }
                            } else null,
                        )
                    }
                }
            }
        }

        // Each section's header appears only when its list has entries, so no empty header is ever
        // drawn.
        if (state.groups.isNotEmpty()) {
            item(key = "gh") { SectionHeader("Groups") }
            // Item keys carry a section prefix ("g:", "p:", "h:") so the same id used in two
            // sections does not produce duplicate keys, which LazyColumn does not allow.
            items(state.groups.size, key = { "g:${state.groups[it].id}" }) { i -> GroupItemContent(state.groups, actions, i) }
        }
        if (state.pinned.isNotEmpty()) {
            item(key = "ph") { SectionHeader("Pinned") }
            items(state.pinned.size, key = { "p:${state.pinned[it].id}" }) { i -> HostItemContent(state.pinned, state, actions, selectedHostId, i) }
        }
        // When filtering, the header shows the result count, for example "1 match" or "3 matches".
        // Otherwise it shows "Hosts".
        if (state.hosts.isNotEmpty()) {
            item(key = "hh") {
                SectionHeader(
                    if (state.filtering) {
                        "${state.hosts.size} ${if (state.hosts.size == 1) "match" else "matches"}"
                    } else "Hosts"
                )
            }
            items(state.hosts.size, key = { "h:${state.hosts[it].id}" }) { i -> HostItemContent(state.hosts, state, actions, selectedHostId, i) }
        }

        // This applies only when groups, pinned and hosts are all empty. If even one list has
        // entries, no empty state is shown.
        if (state.hosts.isEmpty() && state.pinned.isEmpty() && state.groups.isEmpty()) {
            item(key = "empty") {
                // On a short window the content won't fit, so don't force a tall min-height
                // that centers it off-screen.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = if (LocalConfiguration.current.screenHeightDp < 480) 0.dp else 420.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Filtering is checked first, so an empty filtered result inside a group still
                    // says "No hosts match" rather than calling the group empty.
                    if (state.filtering) {
                        EmptyState(
                            Icons.Rounded.Search,
                            "No hosts match",
                            "Try another name, address or tag.",
                        )
                    } else if (state.path.isNotEmpty()) {
                        // A non-empty path means the user is inside a group. The button calls
                        // newHost, which opens the editor inside the current group.
                        EmptyState(
                            icon = Icons.Rounded.Folder,
                            title = "This group is empty",
                            body = "New hosts you add here inherit the group's settings.",
                            action = {
                                PrimaryButton(
                                    text = "New host",
                                    onClick = actions::newHost,
                                    icon = Icons.Rounded.Add,
                                )
                            },
                        )
                    } else {
                        // This is the top-level case with no filter. Its button calls
                        // newHost. For example, a screen 400dp tall gets no minimum
                        // height here, while an 800dp screen centers this inside at least 420dp.
                        EmptyState(
                            icon = Icons.Rounded.Dns,
                            title = "Add your first host",
                            body = "Save a server once and connect with a tap. Or type " +
                                "user@host above to connect right away. You can also " +
                                "import an ssh_config or a Keel backup in Settings.",
                            action = {
                                PrimaryButton(
                                    text = "New host",
                                    onClick = actions::newHost,
                                    icon = Icons.Rounded.Add,
                                )
                            },
                        )
                    }
                }
            }
        }
    }
}
