/*
 * Compose route bodies that connect view models built from the app container to their screens. The
 * key detail route reads the vault snapshot, derives a usage count and sends every edit through
 * one shared KeychainViewModel. The group editor keys its view model on a version number, so
 * calling bumpVersion before save or delete makes the next composition use a fresh editor
 * instance.
 */
package dev.keel.android.ui.nav

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.keel.android.feature.hosts.GroupEditorScreen
import dev.keel.android.feature.hosts.GroupEditorViewModel
import dev.keel.android.feature.keychain.KeyDetailActions
import dev.keel.android.feature.keychain.KeyDetailScreen
import dev.keel.android.feature.keychain.KeychainViewModel
import dev.keel.android.ui.components.KeelTopBar
import dev.keel.android.ui.LocalAppContainer
import dev.keel.android.ui.theme.Keel
import dev.keel.core.model.Host

/**
 * Group editor body for one editor generation. The view model is keyed on
 * [version], and save / delete call [bumpVersion] before running.
 */
@Composable
private fun groupEditorContent(
    kind: String,
    id: String,
    onDone: () -> Unit,
    version: Int,
    bumpVersion: () -> Unit,
) {
    val container = LocalAppContainer.current
    // Each version gives a distinct store key, for example "group:host:7:0" then "group:host:7:1",
    // so viewModel returns a new GroupEditorViewModel instead of the earlier one.
    val editor: GroupEditorViewModel = viewModel(
        key = "group:$kind:$id:$version",
        factory = viewModelFactory { initializer { GroupEditorViewModel(container, kind, id) } },
    )
    val state by editor.state.collectAsStateWithLifecycle()
    // Remembered per editor, so the method reference stays stable across recompositions and only
    // changes when a new editor is created.
    val actions = remember(editor) { editor::update }

    GroupEditorScreen(
        state = state,
        actions = actions,
        onCancel = onDone,
        onSave = { bumpVersion(); editor.save { onDone() } },
        onDelete = { bumpVersion(); editor.delete(onDone) },
    )
}

/**
 * Looks up the key for [keyId] and renders [KeyDetailScreen] with the
 * destination's back-navigation handler and a [KeychainViewModel] for
 * mutations. When the id resolves to nothing we surface a top-bar + empty body.
 */
@Composable
fun KeyDetailRoute(keyId: String, onDone: () -> Unit) {
    val container = LocalAppContainer.current
    // The fixed key means every call with this key in the same store owner shares one
    // KeychainViewModel.
    val vm: KeychainViewModel = viewModel(
        key = "keychain",
        factory = viewModelFactory { initializer { KeychainViewModel(container) } },
    )
    val snap by container.vault.snapshot.collectAsStateWithLifecycle()
    // If several keys share an id, the first one in the snapshot wins.
    val key = snap.keys.firstOrNull { it.id == keyId }
    // This branch also renders when a later snapshot no longer contains the key.
    if (key == null) {
        // No key with this id: show a top bar with a way back.
        Scaffold(
            topBar = { KeelTopBar("Key not found", onBack = onDone) },
            containerColor = Keel.colors.hull,
        ) { /* empty body */ }
        return
    }
    // A key's usage is its hosts + groups + identities that reference it.
    val usage = snap.hosts.count { it.ssh?.keyId == key.id } +
        snap.groups.count { it.ssh?.keyId == key.id } +
        snap.identities.count { it.keyId == key.id }
    KeyDetailScreen(
        key = key,
        usageCount = usage,
        allHosts = snap.hosts.sortedBy { it.label.lowercase() },
        actions = object : KeyDetailActions {
            override fun close() = onDone()
            override fun rename(label: String) = vm.rename(key.id, label)
            override fun exportTo(hosts: List<Host>) = vm.exportToHosts(key.id, hosts)
            override fun setCertificate(text: String) = vm.attachCertificate(key.id, text)
            // onDone runs as delete's completion callback.
            override fun delete() = vm.delete(key.id, onDone)
        },
    )
}

/**
 * Renders the identity editor for [identityId] inside [EditorOf].
 */
@Composable
fun IdentityEditorRoute(identityId: String?, onDone: () -> Unit) {
    EditorOf("identity", identityId) { version, bumpVersion ->
        identityEditorContent(identityId, onDone, version, bumpVersion)
    }
}
