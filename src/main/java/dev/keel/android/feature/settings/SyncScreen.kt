/*
 * Shows the vault sync settings, where the user picks Off, a synced folder or a WebDAV server, and
 * also checks WebDAV addresses. SyncRoute collects the view model's state and passes it to
 * SyncScreen. Every field edit goes back as a transform function through onChange to vm.update, so
 * the view model applies it to its own current state. The sync passphrase and its confirmation
 * stay in composable state and leave the screen only through onSave. A folder chosen in the system
 * picker reaches the view model through pickedFolder, and StatusCard reports the saved setup's
 * sync status with a manual sync button.
 */
package dev.keel.android.feature.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudSync
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.keel.android.ui.relativeTime
import dev.keel.android.ui.components.Banner
import dev.keel.android.ui.components.BannerTone
import dev.keel.android.ui.components.Segmented
import dev.keel.android.ui.components.FormSection
import dev.keel.android.ui.components.KeelTextField
import dev.keel.android.ui.components.PrimaryButton
import dev.keel.android.ui.components.SecondaryButton
import dev.keel.android.ui.components.TonalButton
import dev.keel.android.ui.components.KeelTopBar
import dev.keel.android.ui.components.StatusDot
import dev.keel.android.ui.components.scrolls
import dev.keel.android.ui.theme.Keel
import dev.keel.core.model.SyncState
import java.net.URI
import java.util.Locale
import kotlin.text.RegexOption

/**
 * Returns a human reason the WebDAV address is not usable, or `null` when it looks fine.
 * The address needs an http(s) scheme, a parseable host and no whitespace; plain http:// is
 * only accepted for loopback hosts.
 */
fun webDavUrlProblem(raw: String): String? {
    // Trimming first means stray spaces at either end are accepted, while whitespace inside the
    // address is still rejected further down.
    val url = raw.trim()
    if (url.isEmpty()) return "Enter the WebDAV address."
    if (!url.contains("^https?://".toRegex(RegexOption.IGNORE_CASE))) {
        return "Enter the full WebDAV address, starting with https://."
    }
    // The URI constructor throws on malformed input, and runCatching turns that into a null host,
    // so bad syntax and a missing host both lead to the same message below.
    val host = runCatching { URI(url).host }.getOrNull()
    if (host.isNullOrEmpty() || url.any { it.isWhitespace() }) {
        return "That isn't a complete web address. Check for spaces or a missing server name."
    }
    val plainHttpOk = url.startsWith("http://", ignoreCase = true) &&
        (host == "localhost" || host == "[::1]" || host == "::1" || host.matches("^127\\.\\d+\\.\\d+\\.\\d+$".toRegex()))
    // https addresses never enter this branch. Any address that has reached this point with https,
    // or is loopback http, returns null.
    if (url.startsWith("http://", ignoreCase = true) && !plainHttpOk) {
        return "Use https:// so your password and vault are not sent in the clear. http:// only works for this phone itself (localhost)."
    }
    return null
}

/**
 * Vault and sync settings: off, a synced folder, or a WebDAV server.
 * The passphrase (new or changed) is passed to `onSave` as a separate argument and is not part of [SyncUiState].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SyncScreen(
    state: SyncUiState,
    onChange: ((SyncUiState) -> SyncUiState) -> Unit,
    onPickFolder: () -> Unit,
    onSave: (passphrase: String?) -> Unit,
    onSyncNow: () -> Unit,
    onBack: () -> Unit,
    topInsets: WindowInsets? = null,
) {
    // The passphrase fields are held with remember and are never copied into SyncUiState. They are
    // gone once this screen leaves composition.
    var passphrase by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // A new passphrase counts as valid only when it has at least 8 characters and exactly equals
    // the confirmation.
    val newPassValid = passphrase.length >= 8 && passphrase == confirm
    // With Off selected the hidden passphrase is ignored. If a sync method is selected and no
    // passphrase exists yet, a valid new one is required.
    // Otherwise an empty field (keep the current one) or a valid new one is enough. For example,
    // with method Folder and hasPassphrase false, "" gives false. With hasPassphrase true, ""
    // gives true and "abc" gives false.
    val canSave = state.method == SyncMethod.Off ||
        if (!state.hasPassphrase) newPassValid else passphrase.isEmpty() || newPassValid

    val colors = Keel.colors
    // The Scaffold gets zero content insets because the Column below applies the IME and
    // navigation bar padding itself.
    Scaffold(
        topBar = { KeelTopBar("Vaults and sync", onBack = onBack, windowInsets = topInsets ?: TopAppBarDefaults.windowInsets) },
        containerColor = colors.hull,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .scrolls()
                .navigationBarsPadding()
                .padding(bottom = 24.dp),
        ) {
            // Caps the form at 720dp so it does not stretch across wide screens.
            Column(modifier = Modifier.widthIn(max = 720.dp)) {
                // Status card (when something other than "off" is configured).
                if (state.configuredMethod != SyncMethod.Off) {
                    // This keys on configuredMethod, the saved setup, not on method, the choice
                    // being edited. The card stays visible until a different choice is saved.
                    StatusCard(state = state, onSyncNow = onSyncNow)
                }

                FormSection(
                    title = "Sync method",
                    description = "Hosts, keys and snippets sync end-to-end encrypted with the desktop app. Keel has no online service: the vault goes only to the folder or server you choose.",
                ) {
                    // Selecting a segment changes only method. The folder, URL and credential
                    // fields stay in state, so switching back shows them again.
                    Segmented(
                        options = SyncMethod.entries,
                        selected = state.method,
                        label = { m ->
                            when (m) {
                                SyncMethod.Off -> "Off"
                                SyncMethod.Folder -> "Folder"
                                SyncMethod.WebDav -> "WebDAV"
                            }
                        },
                        onSelected = { m -> onChange { it.copy(method = m) } },
                    )
                    when (state.method) {
                        SyncMethod.Off ->
                            Text(
                                "This vault stays on this phone. Back it up from Import and export.",
                                color = colors.ink3,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        SyncMethod.Folder -> {
                            Text(
                                "Pick a folder that another app keeps in sync, like Syncthing, Nextcloud, Dropbox or Google Drive. Keel writes keel-vault.keelsync there.",
                                color = colors.ink3,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The button label follows folderUri, while the text beside it
                                // follows folderName. The two are separate fields of the state.
                                TonalButton(
                                    text = if (state.folderUri == null) "Choose folder" else "Change folder",
                                    onClick = onPickFolder,
                                    icon = Icons.Rounded.FolderOpen,
                                )
                                Spacer(Modifier.width(12.dp))
                                Text(
                                    state.folderName ?: "No folder chosen",
                                    color = if (state.folderName == null) colors.ink3 else colors.ink,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                        SyncMethod.WebDav -> {
                            // The error shown here comes from state.urlError and is not computed
                            // on this screen.
                            KeelTextField(
                                value = state.url,
                                onValueChange = { v -> onChange { it.copy(url = v) } },
                                label = "WebDAV address",
                                placeholder = "https://cloud.example.com/remote.php/dav/files/me/keel/",
                                error = state.urlError,
                                singleLine = true,
                                keyboardType = KeyboardType.Uri,
                            )
                            KeelTextField(
                                value = state.username,
                                onValueChange = { v -> onChange { it.copy(username = v) } },
                                label = "Username",
                                singleLine = true,
                            )
                            // Unlike the other two fields, this one is not marked singleLine.
                            KeelTextField(
                                value = state.password,
                                onValueChange = { v -> onChange { it.copy(password = v) } },
                                label = "Password or app token",
                                isPassword = true,
                            )
                        }
                    }
                }

                // The passphrase section is hidden when Off is selected, because there is nothing
                // to encrypt.
                if (state.method != SyncMethod.Off) {
                    FormSection(
                        title = if (state.hasPassphrase) "Change sync passphrase" else "Sync passphrase",
                        description = "Encrypts the synced file. Use the same passphrase on every device. It is not your master password.",
                    ) {
                        // The length error appears only once something is typed, so an empty field
                        // shows no error.
                        KeelTextField(
                            value = passphrase,
                            onValueChange = { passphrase = it },
                            label = if (state.hasPassphrase) "New passphrase (optional)" else "Passphrase",
                            isPassword = true,
                            error = if (passphrase.isNotEmpty() && passphrase.length < 8) "Use at least 8 characters." else null,
                        )
                        // The repeat field appears only after a passphrase is typed. If the
                        // passphrase is cleared, confirm keeps its old text hidden, and canSave is
                        // true again because the passphrase is empty.
                        if (passphrase.isNotEmpty()) {
                            KeelTextField(
                                value = confirm,
                                onValueChange = { confirm = it },
                                label = "Repeat passphrase",
                                isPassword = true,
                                error = if (confirm.isNotEmpty() && passphrase != confirm) "The passphrases don't match." else null,
                            )
                        }
                    }
                }

                // When Off is both selected and saved, there is nothing to save and the buttons
                // are hidden. When Off is selected but another method is saved, the button reads
                // "Turn sync off".
                if (state.method != SyncMethod.Off || state.configuredMethod != SyncMethod.Off) {
                    Row(
                        modifier = Modifier.padding(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // An empty passphrase is sent as null, meaning the existing one is kept.
                        // The button is enabled only when a folder has been chosen for Folder, or
                        // the URL is non-blank for WebDAV. The full address check is not repeated
                        // here.
                        PrimaryButton(
                            text = when {
                                state.busy -> "Saving…"
                                state.method == SyncMethod.Off -> "Turn sync off"
                                else -> "Save and sync"
                            },
                            onClick = { onSave(passphrase.ifEmpty { null }?.takeIf { state.method != SyncMethod.Off }) },
                            enabled =
                                !state.busy && canSave &&
                                    (state.method != SyncMethod.Off || state.configuredMethod != SyncMethod.Off) &&
                                    (state.method != SyncMethod.Folder || state.folderUri != null) &&
                                    (state.method != SyncMethod.WebDav || state.url.isNotBlank()),
                            icon = Icons.Rounded.CloudSync,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders the status of the saved sync setup as a toned banner, followed by a line naming the
 * saved target. When status is null, the tone is Success and the text is "Not synced yet". An
 * error shows the status message, or a fallback when there is none. While a sync is running, a
 * spinner takes the place of the "Sync now" button, so this card cannot start a second sync during
 * one.
 */
@Composable
private fun StatusCard(state: SyncUiState, onSyncNow: () -> Unit) {
    val status = state.status
    var colors = Keel.colors

    val tone = when (status?.state) {
        SyncState.ERROR -> BannerTone.Error
        SyncState.SYNCING -> BannerTone.Info
        else -> BannerTone.Success
    }
    Column(modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp)) {
        // The relative time gets its first letter lowercased with Locale.ROOT, so the result does
        // not depend on device locale rules. For example, "5 minutes ago" becomes "Synced 5
        // minutes ago".
        Banner(
            text = when (status?.state) {
                SyncState.ERROR -> status?.message ?: "The last sync failed."
                SyncState.SYNCING -> "Syncing…"
                else -> status?.lastSyncAt?.let {
                    "Synced ${relativeTime(it).orEmpty().replaceFirstChar { c -> c.lowercase(Locale.ROOT) }}"
                } ?: "Not synced yet"
            },
            tone = tone,
            trailing = {
                if (status?.state == SyncState.SYNCING) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = colors.signal,
                        strokeWidth = 2.dp,
                    )
                } else {
                    SecondaryButton(text = "Sync now", onClick = onSyncNow, icon = Icons.Rounded.Sync)
                }
            },
        )
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.Top) {
            // The dot is coral only for an error. Syncing, success and a null status all show sea.
            StatusDot(
                color = if (status?.state == SyncState.ERROR) colors.coral else colors.sea,
                modifier = Modifier.padding(top = 6.dp),
                size = 6.dp,
            )
            Spacer(Modifier.width(6.dp))
            // A folder without a name shows "Folder: ?". Any other method gives an empty prefix,
            // which leaves only the schedule text.
            Text(
                when (state.configuredMethod) {
                    SyncMethod.Folder -> "Folder: ${state.folderName ?: "?"}"
                    SyncMethod.WebDav -> "WebDAV: ${state.url}"
                    else -> ""
                } + " · syncs every 2 minutes and after changes",
                color = colors.ink3,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The last round's notices: a rolled-back file, rejected records, a reused passphrase.
        status?.warnings?.forEach { Text(it, color = colors.coral, style = MaterialTheme.typography.bodySmall) }
    }
}

/** Stateful route. Wires the folder picker to the view model. */
@Composable
fun SyncRoute(model: SyncViewModel, onDone: () -> Unit, topInsets: WindowInsets? = null) {
    // The context is captured during composition because the picker callback runs later, outside
    // composition.
    val context = LocalContext.current
    val state by model.state.collectAsStateWithLifecycle()

    // OpenDocumentTree returns null when the user cancels the picker. That case is ignored and the
    // state stays unchanged.
    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) model.pickedFolder(context, uri)
    }

    // launch(null) opens the folder picker without a starting location.
    SyncScreen(
        state = state,
        onChange = model::update,
        onPickFolder = { folderPicker.launch(null) },
        onSave = model::save,
        onSyncNow = model::syncNow,
        onBack = onDone,
        topInsets = topInsets,
    )
}
