/*
 * Renders the port-forwarding list from a ForwardsUiState and sends taps to ForwardsActions. The
 * top-level helpers turn a PortForward into a one-line route and a type label. When a forward has
 * an unknownType string, that string takes precedence over its enum type. The screen shows one row
 * per rule, keyed by id. With no rules, it drops the floating button and shows an empty state
 * whose text and button depend on whether any host exists.
 */
package dev.keel.android.feature.forwards

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.components.EmptyState
import dev.keel.android.ui.components.KeelFab
import dev.keel.android.ui.components.KeelTopBar
import dev.keel.android.ui.components.PrimaryButton
import dev.keel.android.ui.theme.Keel
import dev.keel.core.model.ForwardType
import dev.keel.core.model.PortForward

/** Display label of a forward's type. */
internal fun typeLabel(t: ForwardType): String = when (t) {
    ForwardType.LOCAL -> "Local"
    ForwardType.REMOTE -> "Remote"
    ForwardType.DYNAMIC -> "Dynamic"
}

/** Route text for a forward whose type this build does not know. */
internal fun UNKNOWN_FORWARD_ROUTE(type: String): String =
    "“$type” forward: needs a newer version of Keel"

/** One line describing the route, derived from the domain forward. */
internal fun ruleRoute(f: PortForward): String = when (val unknownType = f.unknownType) {
    null -> when (f.type) {
        ForwardType.LOCAL ->
            "${f.bindAddress}:${f.bindPort} → ${f.destHost ?: "?"}:${f.destPort ?: "?"}"
        // Same shape as LOCAL, but prefixed with "server" because the bind side is on the remote
        // host.
        ForwardType.REMOTE ->
            "server ${f.bindAddress}:${f.bindPort} → ${f.destHost ?: "?"}:${f.destPort ?: "?"}"
        // DYNAMIC has no destination, so only the bind address and port appear.
        ForwardType.DYNAMIC ->
            "SOCKS ${f.bindAddress}:${f.bindPort}"
    }
    else -> UNKNOWN_FORWARD_ROUTE(unknownType)
}

/** The type text a row surfaces. */
internal val ForwardRowUi.typeText: String
    get() = if (unknownType != null) "Unknown" else typeLabel(type)

/**
 * When topInsets is null, the top bar falls back to TopAppBarDefaults.windowInsets. The caller can
 * pass its own insets, or zero ones to drop that padding.
 */
@Composable
fun ForwardsScreen(
    state: ForwardsUiState,
    actions: ForwardsActions,
    /** Top bar insets; null uses the top app bar default. */
    topInsets: WindowInsets? = null,
) {
    // contentWindowInsets is zero, so the body's padding comes only from the inner values the
    // scaffold passes for its bar and button slots.
    Scaffold(
        topBar = {
            KeelTopBar(
                title = "Port forwarding",
                windowInsets = topInsets ?: TopAppBarDefaults.windowInsets,
            )
        },
        floatingActionButton = {
            // With no rules the empty state offers its own button.
            if (state.rules.isNotEmpty()) {
                KeelFab(
                    label = "New rule",
                    icon = Icons.Rounded.Add,
                    onClick = actions::create,
                )
            }
        },
        containerColor = Keel.colors.hull,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { inner ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 96.dp),
        ) {
            // Keying by id ties each row's item state to its rule across list changes. Ids must be
            // unique, because LazyColumn rejects duplicate keys.
            items(state.rules.size, key = { state.rules[it].id }) { i ->
                ForwardsRowItemContent(state.rules, actions)(this, i)
            }
            // This branch and the floating button use opposite emptiness tests, so exactly one way
            // to create a rule is shown.
            if (state.rules.isEmpty()) {
                item {
                    // Short screens drop the minimum height of the empty state.
                    val config = LocalConfiguration.current
                    // The minimum height switches at 480dp of screen height. At 400dp the minimum
                    // is 0 and the box wraps its content; at 700dp it is at least 460dp tall,
                    // centring the empty state.
                    Box(
                        Modifier.fillMaxWidth()
                            .heightIn(min = if (config.screenHeightDp < 480) 0.dp else 460.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        EmptyState(
                            icon = Icons.Rounded.SwapHoriz,
                            title = "Reach services behind your servers",
                            body = if (state.hostCount == 0) {
                                "Add a host first. Then forward a port through it, for example a database that only listens on the server."
                            } else {
                                "Forward a port on this phone to a service behind a host, publish a phone port on the server, or run a SOCKS proxy."
                            },
                            action = {
                                if (state.hostCount > 0) {
                                    // No button appears with zero hosts, since the body then tells
                                    // the user to add a host first.
                                    PrimaryButton(text = "New rule", onClick = actions::create, icon = Icons.Rounded.Add)
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}
