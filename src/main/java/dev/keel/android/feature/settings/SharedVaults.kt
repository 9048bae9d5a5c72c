/*
 * Settings › Shared vaults: this phone's Keel ID with copy, share and rename; one row per shared
 * vault that opens to its status, members (each removable), an invite form and the key moves; the
 * form that adds a vault (a picked folder or a WebDAV server, member keys or a passphrase); and the
 * review of a vault found at the chosen location before joining it. SharedVaultsRoute wires the
 * folder picker to the view model.
 */
package dev.keel.android.feature.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.keel.android.ui.components.EmptyState
import dev.keel.android.ui.components.FormSection
import dev.keel.android.ui.components.KeelDialog
import dev.keel.android.ui.components.KeelRow
import dev.keel.android.ui.components.KeelTextButton
import dev.keel.android.ui.components.KeelTextField
import dev.keel.android.ui.components.KeelTopBar
import dev.keel.android.ui.components.MonoText
import dev.keel.android.ui.components.PrimaryButton
import dev.keel.android.ui.components.SecondaryButton
import dev.keel.android.ui.components.Segmented
import dev.keel.android.ui.components.SwitchRow
import dev.keel.android.ui.components.scrolls
import dev.keel.android.ui.theme.Keel
import dev.keel.core.members.KeelIds
import dev.keel.core.model.SyncState

/** Stateful route: the folder picker hands its grant to the view model. */
@Composable
fun SharedVaultsRoute(viewModel: SharedVaultsViewModel, onDone: () -> Unit, topInsets: WindowInsets? = null) {
    val context = LocalContext.current
    val state by viewModel.state.collectAsStateWithLifecycle()
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) viewModel.pickedFolder(context, uri)
    }
    val actions = remember(viewModel) {
        object : SharedVaultsActions by viewModel {
            override fun pickFolder() = picker.launch(null)
        }
    }
    SharedVaultsScreen(state, actions, onDone, topInsets)
}

/** The shared vaults screen, drawn from [state]; every tap goes to [actions]. */
@Composable
fun SharedVaultsScreen(
    state: SharedVaultsUiState,
    actions: SharedVaultsActions,
    onDone: () -> Unit,
    topInsets: WindowInsets? = null,
) {
    var renaming by remember { mutableStateOf<String?>(null) }
    Scaffold(
        topBar = { KeelTopBar("Shared vaults", onBack = onDone, windowInsets = topInsets ?: TopAppBarDefaults.windowInsets) },
        containerColor = Keel.colors.hull,
        contentWindowInsets = WindowInsets(0),
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).scrolls().navigationBarsPadding()) {
            FormSection("Your Keel ID", description = "Others invite you to their vaults with it.") {
                val id = state.keelId
                if (id == null) {
                    Text("Made when you create or join a shared vault.", color = Keel.colors.ink3)
                } else {
                    Text(id.name, color = Keel.colors.ink, style = MaterialTheme.typography.titleMedium)
                    MonoText(KeelIds.fingerprintText(id.fingerprint))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        KeelTextButton("Copy", actions::copyKeelId)
                        KeelTextButton("Share", actions::shareKeelId)
                        KeelTextButton("Rename", { renaming = id.name })
                    }
                }
            }
            if (state.vaults.isEmpty() && state.adding == null) {
                EmptyState(
                    icon = Icons.Rounded.Group,
                    title = "No shared vaults",
                    body = "A shared vault syncs hosts and snippets with other people through a folder or a WebDAV server.",
                )
            }
            state.vaults.forEach { v ->
                KeelRow(
                    title = v.name,
                    subtitle = v.target + when (v.status?.state) {
                        SyncState.ERROR -> " · " + (v.status.message ?: "The last sync failed.")
                        SyncState.SYNCING -> " · Syncing…"
                        else -> ""
                    },
                    onClick = { actions.open(v.id) },
                    showChevron = true,
                )
                if (state.openVault == v.id) VaultDetails(v, state.busy, actions)
            }
            val adding = state.adding
            if (adding == null) {
                PrimaryButton(
                    text = "New shared vault",
                    onClick = actions::startAdd,
                    icon = Icons.Rounded.Add,
                    modifier = Modifier.padding(16.dp),
                )
            } else {
                AddForm(adding, state.busy, actions)
            }
        }
    }
    renaming?.let { current ->
        var name by remember { mutableStateOf(current) }
        KeelDialog(
            title = "Rename your Keel ID",
            onDismiss = { renaming = null },
            confirmLabel = "Rename",
            confirmEnabled = name.isNotBlank(),
            onConfirm = {
                renaming = null
                actions.renameKeelId(name.trim())
            },
        ) {
            KeelTextField(value = name, onValueChange = { name = it }, label = "Name")
        }
    }
    state.join?.let { (vaultId, preview) ->
        KeelDialog(
            title = "Join “${preview.vaultName ?: "shared vault"}”?",
            onDismiss = actions::dismissJoin,
            confirmLabel = "Join",
            onConfirm = { actions.join(vaultId, preview.head) },
        ) {
            Text(
                if (preview.isMember) {
                    "Your Keel ID is a member" + (preview.addedByName?.let { ", added by $it" } ?: "") + "."
                } else {
                    "Your Keel ID is not a member yet. Send it to a member to be invited."
                },
                style = MaterialTheme.typography.bodyMedium,
            )
            preview.members.forEach { m ->
                Text("${m.name} · ${KeelIds.fingerprintText(m.fingerprint)}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** An open vault: sync now, its members, the invite form and the key moves. */
@Composable
private fun VaultDetails(v: SharedVaultUi, busy: Boolean, actions: SharedVaultsActions) {
    var inviteText by remember(v.id) { mutableStateOf("") }
    var inviteName by remember(v.id) { mutableStateOf("") }
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        v.status?.warnings?.forEach { Text(it, color = Keel.colors.coral, style = MaterialTheme.typography.bodySmall) }
        SecondaryButton(text = "Sync now", onClick = { actions.syncNow(v.id) }, enabled = !busy)
        if (v.memberKeys) {
            v.members.forEach { m ->
                KeelRow(
                    title = if (m.isMe) "${m.name} (you)" else m.name,
                    subtitle = KeelIds.fingerprintText(m.fingerprint),
                    monoSubtitle = true,
                    actionLabel = if (m.isMe) null else "Remove",
                    onAction = if (m.isMe) null else ({ actions.remove(v.id, m.id) }),
                )
            }
            KeelTextField(value = inviteText, onValueChange = { inviteText = it }, label = "Keel ID to invite", singleLine = false, monospace = true)
            KeelTextField(value = inviteName, onValueChange = { inviteName = it }, label = "Name (optional)")
            PrimaryButton(
                text = "Invite",
                onClick = { actions.invite(v.id, inviteText, inviteName); inviteText = ""; inviteName = "" },
                enabled = !busy && inviteText.isNotBlank(),
            )
            if (v.members.any { it.isMe && it.suite < 2 }) {
                SecondaryButton(text = "Upgrade to stronger keys", onClick = { actions.strongerKeys(v.id) }, enabled = !busy)
            }
        } else {
            Text("Everyone with the passphrase can open this vault.", color = Keel.colors.ink3)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SecondaryButton(text = "Move to member keys", onClick = { actions.migrate(v.id) }, enabled = !busy)
                SecondaryButton(text = "Join as member", onClick = { actions.reviewJoin(v.id) }, enabled = !busy)
            }
        }
    }
}

/** The form that adds a shared vault. */
@Composable
private fun AddForm(a: NewSharedVault, busy: Boolean, actions: SharedVaultsActions) {
    FormSection("New shared vault") {
        KeelTextField(value = a.name, onValueChange = { v -> actions.editAdd { it.copy(name = v) } }, label = "Name")
        Segmented(
            options = listOf(SyncMethod.Folder, SyncMethod.WebDav),
            selected = a.method,
            label = { if (it == SyncMethod.Folder) "Folder" else "WebDAV" },
            onSelected = { m -> actions.editAdd { it.copy(method = m) } },
        )
        if (a.method == SyncMethod.Folder) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SecondaryButton(text = "Choose folder", onClick = actions::pickFolder)
                Text(a.folderName ?: "No folder chosen", color = Keel.colors.ink3, modifier = Modifier.padding(top = 10.dp))
            }
        } else {
            KeelTextField(
                value = a.url,
                onValueChange = { v -> actions.editAdd { it.copy(url = v) } },
                label = "WebDAV address",
                error = a.urlError,
                keyboardType = KeyboardType.Uri,
            )
            KeelTextField(value = a.username, onValueChange = { v -> actions.editAdd { it.copy(username = v) } }, label = "Username")
            KeelTextField(value = a.password, onValueChange = { v -> actions.editAdd { it.copy(password = v) } }, label = "Password", isPassword = true)
        }
        SwitchRow(
            label = "Member keys",
            checked = a.memberKeys,
            onCheckedChange = { on -> actions.editAdd { it.copy(memberKeys = on) } },
            description = "Each member signs in with their own Keel ID. Off: one shared passphrase.",
        )
        if (!a.memberKeys) {
            KeelTextField(
                value = a.passphrase,
                onValueChange = { v -> actions.editAdd { it.copy(passphrase = v) } },
                label = "Sync passphrase",
                isPassword = true,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PrimaryButton(text = "Create", onClick = actions::saveAdd, enabled = !busy)
            SecondaryButton(text = "Cancel", onClick = actions::cancelAdd)
        }
    }
}
