/*
 * Wraps HostRow, HostsScreen, QuickConnectField and SearchBar in internal composables that pass
 * every argument through unchanged and in the same order.
 */
package dev.keel.android.feature.hosts

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

// Helpers that re-invoke the screen's composables from their recompose scopes,
// plus a state reader for the quick-connect field.
private fun quickConnectFieldValue(state: State<String>): String = state.value

/**
 * Adds no state of its own, so the row's output depends only on these four arguments.
 */
@Composable
internal fun hostRowScope(
  ui: HostRowUi,
  state: HostsUiState,
  actions: HostsActions,
  isSelected: Boolean,
) { HostRow(ui, state, actions, isSelected) }

/**
 * Modifier and insets have no defaults here, so every caller must supply both.
 */
@Composable
internal fun hostsScreenScope(
  state: HostsUiState,
  actions: HostsActions,
  modifier: Modifier,
  query: String,
  isCompact: Boolean,
  insets: WindowInsets,
) { HostsScreen(state, actions, modifier, query, isCompact, insets) }

/**
 * Keeps no copy of text, so the caller must hold it and update it from onValueChange.
 */
@Composable
internal fun quickConnectFieldScope(
  text: String,
  placeholder: String,
  onValueChange: (String) -> Unit,
  onAction: () -> Unit,
) { QuickConnectField(text, placeholder, onValueChange, onAction) }

/**
 * Both callbacks reach SearchBar untouched, with nothing wrapped around them.
 */
@Composable
internal fun searchBarScope(
  query: String,
  onQueryChange: (String) -> Unit,
  onSearch: () -> Unit,
  insets: WindowInsets,
) { SearchBar(query, onQueryChange, onSearch, insets) }
