/*
 * Connects navigation destinations to editor screens: each public route hands a name and an
 * optional id to EditorOf, whose content lambda receives a version number and a busy-scope
 * starter. The private content functions build or fetch a view model, derive the edited item and
 * screen state, and pass remembered callbacks to the screen. Save and delete always start the busy
 * scope before calling the view model, and pass onDone as the completion.
 */
package dev.keel.android.ui.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.keel.android.feature.keychain.IdentityEditorScreen
import dev.keel.android.feature.keychain.KeychainViewModel
import dev.keel.android.feature.snippets.SnippetEditorScreen
import dev.keel.android.feature.snippets.SnippetEditorViewModel
import dev.keel.android.ui.LocalAppContainer

@Composable
private fun identityEditorRouteContent(
    identityId: String?,
    onDone: () -> Unit,
    keysReloadVersion: Int,
    beginReloadBusyScope: () -> Unit,
) {
    val container = LocalAppContainer.current
    // The key is the fixed "keychain", so every identity editor entry under the same store owner
    // reuses one view model, whatever identityId it opens.
    val viewModel: KeychainViewModel = viewModel(
        key = "keychain",
        factory = viewModelFactory {
            initializer { KeychainViewModel(container.keychain, container.keychainEvents) }
        },
    )
    // Looked up again when identityId or keysReloadVersion changes; a null identityId gives a null
    // identity, which the screen gets for a new entry.
    val editingIdentity = remember(
        identityId,
        keysReloadVersion,
    ) { identityId?.let(viewModel::identity) }
    // Unlike the identity, the key list is not remembered and is fetched again on every
    // recomposition.
    val keys = viewModel.keys()
    // Remembering keeps the lambda the same object until one of its captured inputs changes.
    val onSaveIdentity = remember(
        beginReloadBusyScope,
        viewModel,
        editingIdentity,
        onDone,
    ) {
        { label: String, username: String, password: String, keyAlias: String? ->
            beginReloadBusyScope()
            viewModel.saveIdentity(
                existing = editingIdentity,
                label = label,
                username = username,
                password = password,
                keyAlias = keyAlias,
                done = onDone,
            )
        }
    }
    val onDeleteIdentity = remember(beginReloadBusyScope, viewModel, editingIdentity, onDone) {
        {
            // With no existing identity there is nothing to delete, so the busy scope is not
            // started either.
            if (editingIdentity != null) {
                beginReloadBusyScope()
                viewModel.delete(editingIdentity.id, onDone)
            }
        }
    }
    IdentityEditorScreen(
        identity = editingIdentity,
        keys = keys,
        onSave = onSaveIdentity,
        onBack = onDone,
        onDelete = onDeleteIdentity,
    )
}

/**
 * Content receives the version and busy starter that EditorOf supplies.
 */
@Composable
fun SnippetEditorRoute(snippetId: String?, onDone: () -> Unit) = EditorOf(
    "snippet",
    snippetId,
) { version, beginBusy -> snippetEditorRouteContent(snippetId, onDone, version, beginBusy) }

@Composable
private fun snippetEditorRouteContent(
    snippetId: String?,
    onDone: () -> Unit,
    snippetRouteVersion: Int,
    beginScreenBusyScope: () -> Unit,
) {
    // The version is part of the key so each editor session gets its own view model.
    val editorRouteKey = "snippet:$snippetId:$snippetRouteVersion"
    val container = LocalAppContainer.current
    // For a new snippet at version 0 the key is "snippet:null:0"; a different id or version makes
    // a new instance whose factory captures that snippetId.
    val viewModel: SnippetEditorViewModel = viewModel(
        key = editorRouteKey,
        factory = viewModelFactory {
            initializer {
                SnippetEditorViewModel(
                    snippetId = snippetId,
                    repository = container.snippets,
                    events = container.appEvents,
                )
            }
        },
    )
    // Collection follows the lifecycle, so it pauses while the screen is not at least started.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val onEdit = remember(viewModel) { viewModel::edit }
    val onSave = remember(beginScreenBusyScope, viewModel, onDone) {
        {
            beginScreenBusyScope()
            viewModel.save(onDone)
        }
    }
    val onDelete = remember(beginScreenBusyScope, viewModel, onDone) {
        {
            beginScreenBusyScope()
            viewModel.delete(onDone)
        }
    }
    SnippetEditorScreen(
        state = state,
        onEdit = onEdit,
        onSave = onSave,
        onBack = onDone,
        onDelete = onDelete,
    )
}

/**
 * Unlike the other routes, the name passed to EditorOf ("rule") differs from the route's own name.
 */
@Composable
fun ForwardWizardRoute(forwardId: String?, onDone: () -> Unit) = EditorOf(
    "rule",
    forwardId,
) { version, beginBusy -> forwardWizardRouteContent(forwardId, onDone, version, beginBusy) }
