/*
 * Renders the keychain screen, a two-tab list of SSH keys and identities. It draws everything from
 * a KeychainUiState and sends every tap back through KeychainActions. The current tab decides
 * which list, which empty state and which add action appear. The only state the screen keeps
 * itself is whether the add menu is open; tab changes, selection and data all come back in as new
 * state. keyTypeLabel and shortFingerprint format the key text shown in rows.
 */
package dev.keel.android.feature.keychain

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp

import dev.keel.android.ui.components.EmptyState
import dev.keel.android.ui.components.KeelFab
import dev.keel.android.ui.components.KeelTopBar
import dev.keel.android.ui.components.PrimaryButton
import dev.keel.android.ui.components.SecondaryButton
import dev.keel.android.ui.components.Segmented
import dev.keel.android.ui.theme.Keel
import dev.keel.core.ssh.WeakCrypto

import java.util.Locale

/**
 * Marks known key types as post-quantum or not. Bits are shown only when non-null, so ("rsa",
 * 2048) gives "RSA 2048 · not post-quantum" and ("rsa", null) gives "RSA · not post-quantum".
 * Unknown types are uppercased with Locale.ROOT so the label does not change with the device
 * language.
 */
fun keyTypeLabel(type: String, bits: Int?): String {
    val base = when (type) {
        "ed25519" -> "ED25519 · not post-quantum"
        "rsa" -> "RSA${bits?.let { " $it" } ?: ""} · not post-quantum"
        "ecdsa" -> "ECDSA${bits?.let { " $it" } ?: ""} · not post-quantum"
        "mldsa44-ed25519" -> "ML-DSA-44 + ED25519 · post-quantum"
        else -> type.uppercase(Locale.ROOT)
    }
    // The weak suffix comes from WeakCrypto for every type, unknown ones included, and always
    // follows the post-quantum note.
    return base + if (WeakCrypto.isWeakKey(type, bits)) " · weak" else ""
}

/**
 * A fingerprint over 26 characters keeps its first 18 and last 6 around an ellipsis, so a
 * 50-character one becomes 25 characters. Anything of 26 or fewer is returned unchanged.
 */
fun shortFingerprint(fp: String): String =
    if (fp.length > 26) fp.take(18) + "…" + fp.takeLast(6) else fp

@Composable
fun KeychainScreen(
    state: KeychainUiState,
    actions: KeychainActions,
    selectedId: String? = null,
    // Insets for the top bar; null falls back to the app bar defaults.
    topInsets: WindowInsets? = null,
) {
    // Lives only in this composition. It becomes true only from the FAB on the Keys tab, and each
    // menu item clears it before running its action so the menu closes.
    var addMenu by remember { mutableStateOf(false) }
    // The content gets zero window insets of its own, and only the top bar takes topInsets.
    Scaffold(
        containerColor = Keel.colors.hull,
        contentWindowInsets = WindowInsets(0),
        topBar = { KeelTopBar("Keychain", windowInsets = topInsets ?: TopAppBarDefaults.windowInsets) },
        floatingActionButton = {
            val empty = if (state.tab == KeychainTab.Keys) state.keys.isEmpty() else state.identities.isEmpty()
            if (!empty) {
                // The FAB is hidden while the current tab's list is empty, since the empty state
                // shows its own buttons for the same actions.
                Box {
                    // On Keys a tap opens the menu below; on Identities it calls newIdentity
                    // directly, so the menu never opens there.
                    KeelFab(
                        if (state.tab == KeychainTab.Keys) "Add key" else "New identity",
                        Icons.Rounded.Add,
                        onClick = { if (state.tab == KeychainTab.Keys) addMenu = true else actions.newIdentity() },
                    )
                    // Sits in the same Box as the FAB so the menu is anchored to it.
                    DropdownMenu(
                        expanded = addMenu,
                        onDismissRequest = { addMenu = false },
                        containerColor = Keel.colors.deck2,
                    ) {
                        DropdownMenuItem(
                            text = { Text("Generate ED25519") },
                            onClick = { addMenu = false; actions.generate() },
                            leadingIcon = { Icon(Icons.Rounded.Key, contentDescription = null) },
                        )
                        DropdownMenuItem(
                            text = { Text("Import OpenSSH / PEM / PuTTY") },
                            onClick = { addMenu = false; actions.import() },
                            leadingIcon = { Icon(Icons.Rounded.Add, contentDescription = null) },
                        )
                    }
                }
            }
        },
    ) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(bottom = 96.dp)) {
            // LazyColumn keys must be unique. Key and identity ids must therefore differ from each
            // other and from "tabs" and "empty".
            item(key = "tabs") {
                Segmented(
                    options = KeychainTab.entries,
                    selected = state.tab,
                    label = { if (it == KeychainTab.Keys) "Keys · ${state.keys.size}" else "Identities · ${state.identities.size}" },
                    onSelected = actions::setTab,
                    modifier = Modifier.padding(16.dp),
                )
            }
            // Switching tabs replaces every item after the tabs row.
            if (state.tab == KeychainTab.Keys) {
                // Only the row whose id equals selectedId is marked; a null selectedId marks none.
                items(state.keys, key = { it.id }) { k ->
                    KeyRow(k, k.id == selectedId) { actions.openKey(k.id) }
                }
                if (state.keys.isEmpty()) item(key = "empty") {
                    // Lazy items are unbounded vertically, so use a fixed
                    // minimum (heightIn, not fillMaxHeight); compact heights
                    // drop the minimum.
                    val compactH = LocalConfiguration.current.screenHeightDp < 480
                    Box(
                        Modifier.fillMaxWidth().heightIn(min = if (compactH) 0.dp else 420.dp),
                        Alignment.Center,
                    ) {
                        EmptyState(
                            icon = Icons.Rounded.Key,
                            title = "No keys yet",
                            body = "Generate an ED25519 key on this phone, or import one you already use (OpenSSH, PEM or PuTTY). Keys sync with your vault.",
                            action = {
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // These call the same actions as the FAB menu items, which are
                                    // hidden while this empty state shows.
                                    SecondaryButton("Import", actions::import)
                                    PrimaryButton("Generate key", actions::generate)
                                }
                            },
                        )
                    }
                }
            } else {
                items(state.identities, key = { it.id }) { ident ->
                    IdentityRow(ident, ident.id == selectedId) { actions.openIdentity(ident.id) }
                }
                if (state.identities.isEmpty()) item(key = "empty") {
                    // Same height rule as the Keys empty state.
                    val compactH = LocalConfiguration.current.screenHeightDp < 480
                    Box(
                        Modifier.fillMaxWidth().heightIn(min = if (compactH) 0.dp else 420.dp),
                        Alignment.Center,
                    ) {
                        // Has a single button, matching the FAB, which also goes straight to
                        // newIdentity on this tab.
                        EmptyState(
                            icon = Icons.Rounded.Person,
                            title = "No identities yet",
                            body = "An identity is a username with a password or key that many hosts can share. Change it once and every host follows.",
                            action = { PrimaryButton("New identity", actions::newIdentity, icon = Icons.Rounded.Add) },
                        )
                    }
                }
            }
        }
    }
}
