/*
 * Connects three settings destinations to the app container. The shared-vaults and import/export
 * destinations build their view models from the container and pass them to their screens. The
 * known-hosts destination works with the vault snapshot directly: it lists hosts from it, saves
 * new ones through a vault mutation, and exports them to a file the user chooses.
 */
package dev.keel.android.ui.nav

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.keel.android.di.AppContainer
import dev.keel.android.feature.settings.ImportExportRoute
import dev.keel.android.feature.settings.ImportExportViewModel
import dev.keel.android.feature.settings.KnownHostsScreen
import dev.keel.android.feature.settings.SharedVaultsRoute
import dev.keel.android.feature.settings.SharedVaultsViewModel
import dev.keel.android.ui.LocalAppContainer
import dev.keel.core.importers.KnownHostsExporter
import dev.keel.core.model.KnownHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun SharedVaultsSettingsRoute(onDone: () -> Unit) {
    val container: AppContainer = LocalAppContainer.current
    // The key keeps this view model apart from others in the same store, and the lambda runs only
    // when none exists yet under that key.
    val vm: SharedVaultsViewModel = viewModel(key = "shared") { SharedVaultsViewModel(container) }
    SharedVaultsRoute(viewModel = vm, onDone = onDone)
}

@Composable
fun ImportExportSettingsRoute(onDone: () -> Unit) {
    val container: AppContainer = LocalAppContainer.current
    val vm: ImportExportViewModel = viewModel(key = "import") { ImportExportViewModel(container) }
    ImportExportRoute(viewModel = vm, onDone = onDone)
}

@Composable
fun KnownHostsRoute(onDone: () -> Unit) {
    val container: AppContainer = LocalAppContainer.current
    // The snapshot is collected only while the lifecycle is at least STARTED, and the host list
    // recomposes when the vault emits a new snapshot.
    val state by container.vault.snapshot.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Lets the user pick a destination file, then writes the trusted host keys
    // there as a plain known_hosts text file.
    val saveDoc = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain"),
    ) { uri ->
        if (uri != null) scope.launch {
            // The snapshot value is read when a file is picked, not when the launcher was built.
            exportKnownHosts(context, uri, container.vault.snapshot.value.knownHosts)
        }
    }

    KnownHostsScreen(
        hosts = state.knownHosts,
        onSave = { k -> scope.launch { container.vault.withMutation { recordKnownHost(k) } } },
        onDone = onDone,
        onExport = { saveDoc.launch("known_hosts") },
    )
}

/**
 * Always returns a message instead of throwing, and writes nothing when there are no entries. A
 * count of 1 gives "Exported 1 host key"; a count of 3 gives "Exported 3 host keys".
 */
suspend fun exportKnownHosts(context: Context, uri: Uri, entries: List<KnownHost>): String {
    val (text, count) = KnownHostsExporter.render(entries)
    if (count == 0) return "There are no trusted SSH host keys to export yet."
    return try {
        withContext(Dispatchers.IO) {
            // Mode "wt" truncates the file, so it holds only the new list. A null stream becomes
            // an exception that the catch below turns into a message.
            context.contentResolver.openOutputStream(uri, "wt")?.use { it.write(text.toByteArray()) }
                ?: error("no stream")
        }
        "Exported ${if (count == 1) "1 host key" else "$count host keys"}"
    } catch (e: Exception) {
        "Could not export known hosts: ${e.message ?: "the file couldn't be written"}"
    }
}
