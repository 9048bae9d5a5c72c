/*
 * Runs the settings screen's import, restore and export flows and exposes one ImportStep state
 * that the UI shows as a preview, a password prompt, a busy indicator or idle. Each file action
 * first reads the chosen content Uri as UTF-8 text on IO, then passes it to a core importer or to
 * Backups, and reports results through c.messenger. ssh_config and CSV imports stop at a Preview
 * step until applyPreview is called, while known_hosts entries are applied at once. Export needs
 * askExport, then setExportPassword, then export with the destination Uri, because the password is
 * kept in a field between those calls.
 */
package dev.keel.android.feature.settings

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.keel.android.di.AppContainer
import dev.keel.core.WrongPassphraseException
import dev.keel.core.importers.CsvImporter
import dev.keel.core.importers.ImportApplier
import dev.keel.core.importers.ImportPreview
import dev.keel.core.importers.KnownHostsImporter
import dev.keel.core.importers.SshConfigImporter
import dev.keel.core.sync.Backups
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Import/export of hosts and backups. Files are read through content Uris;
 * reads and writes happen on IO.
 */
class ImportExportViewModel(private val c: AppContainer) : ViewModel() {
    /**
     * Each path that sets Busy ends by setting Idle or, on a wrong passphrase, BackupPassword
     * again.
     */
    private val _step = MutableStateFlow<ImportStep>(ImportStep.Idle)
    val step: StateFlow<ImportStep> = _step.asStateFlow()

    /** Export password held until the destination is chosen (set by [setExportPassword]). */
    private var exportPassword: String? = null

    /**
     * Returns null both when the resolver gives no stream and when any read throws, so callers
     * show one message for both cases; the whole file is held in memory.
     */
    private suspend fun readText(context: Context, uri: Uri): String? = withContext(Dispatchers.IO) {
        runCatching {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
        }.getOrNull()
    }

    // ─── imports ────────────────────────────────────────────────────────────

    fun importSshConfig(context: Context, uri: Uri) = viewModelScope.launch {
        val text = readText(context, uri)
        if (text == null) { c.messenger.show("Couldn't read that file."); return@launch }
        // runCatching turns parser exceptions into a message, while an empty host list gets its
        // own message and leaves the step unchanged.
        runCatching { SshConfigImporter.parse(text) }
            .onSuccess { preview ->
                if (preview.hosts.isEmpty())
                    c.messenger.show("No Host entries found in that file.")
                else _step.value = ImportStep.Preview(preview)
            }
            .onFailure { e -> c.messenger.show(e.message ?: "That file isn't an ssh_config.") }
    }

    fun importCsv(context: Context, uri: Uri) = viewModelScope.launch {
        val text = readText(context, uri)
        if (text == null) { c.messenger.show("Couldn't read that file."); return@launch }
        runCatching { CsvImporter.parse(text) }
            .onSuccess { preview ->
                if (preview.hosts.isEmpty())
                    c.messenger.show("No hosts found. The CSV needs a header row with at least label/name and address/host.")
                else _step.value = ImportStep.Preview(preview)
            }
            .onFailure { e -> c.messenger.show(e.message ?: "Couldn't read that CSV.") }
    }

    /** known_hosts entries are imported directly, without a preview. */
    fun importKnownHosts(context: Context, uri: Uri) = viewModelScope.launch {
        val text = readText(context, uri)
        if (text == null) { c.messenger.show("Couldn't read that file."); return@launch }
        // Writes into the vault directly, so the only feedback is the summary built by
        // knownHostsSummary.
        runCatching { KnownHostsImporter.importWithSummary(c.vault, text) }
            .onSuccess { s -> c.messenger.show(knownHostsSummary(s)) }
            .onFailure { e -> c.messenger.show(e.message ?: "That file isn't a known_hosts file.") }
    }

    fun applyPreview(p: ImportPreview) {
        // Busy is set before the coroutine starts, so the preview is replaced at once; the step
        // returns to Idle after either success or failure.
        _step.value = ImportStep.Busy("Importing…")
        viewModelScope.launch {
            // Imported hosts always go under the parent "personal".
            runCatching { ImportApplier.apply(c.vault, p, parent = "personal", null) }
                .onSuccess { c.messenger.show(importSummary(it)) }
                .onFailure { e -> c.messenger.show(e.message ?: "Import failed.") }
            _step.value = ImportStep.Idle
        }
    }

    // ─── backups ────────────────────────────────────────────────────────────

    /** Picked a backup — read it, then ask its password. */
    fun restoreFile(context: Context, uri: Uri) = viewModelScope.launch {
        val text = readText(context, uri)
        if (text == null) { c.messenger.show("Couldn't read that file."); return@launch }
        // The raw backup text travels inside the step so that restore can receive it later;
        // nothing is decrypted here.
        _step.value = ImportStep.BackupPassword(text)
    }

    fun restore(text: String, password: String) {
        _step.value = ImportStep.Busy("Restoring…")
        viewModelScope.launch {
            try {
                val n = Backups.restore(c.vault, text, password, vaultId = "personal")
                // A count of 0 means the backup held no items that were new to the vault.
                c.messenger.show(if (n == 0) "Nothing new in that backup" else "Restored $n items")
                _step.value = ImportStep.Idle
            } catch (e: WrongPassphraseException) {
                // Keeps the text and reopens the prompt with an error, so the user can retry
                // without picking the file again; this catch comes before the general one.
                _step.value = ImportStep.BackupPassword(text, "That password doesn't open this backup.")
            } catch (e: Exception) {
                c.messenger.show(e.message ?: "Couldn't restore that backup.")
                _step.value = ImportStep.Idle
            }
        }
    }

    /** Gate export behind the password dialog; the bytes are produced after
     *  the destination is chosen (see [export]). */
    fun askExport() { _step.value = ImportStep.ExportPassword }

    fun setExportPassword(pw: String) {
        exportPassword = pw
        // The write happens in export() once a destination is chosen.
        _step.value = ImportStep.Idle
    }

    fun export(context: Context, uri: Uri) {
        // Does nothing if no password was set; clearing the field at once means each password
        // serves only one export.
        val pw = exportPassword ?: return
        exportPassword = null
        _step.value = ImportStep.Busy("Encrypting backup…")
        viewModelScope.launch {
            try {
                val text = Backups.export(c.vault, vaultId = "personal", password = pw)
                withContext(Dispatchers.IO) {
                    // Mode "wt" truncates the file, so a shorter backup leaves no trailing bytes
                    // from older content; a null stream becomes an error() that the catch below
                    // reports.
                    context.contentResolver.openOutputStream(uri, "wt")
                        ?.use { it.write(text.toByteArray()) }
                        ?: error("Couldn't write the file.")
                }
                c.messenger.show("Backup saved")
            } catch (e: Exception) {
                c.messenger.show(e.message ?: "Couldn't save the backup.")
            }
            _step.value = ImportStep.Idle
        }
    }

    /**
     * Resets only the step and leaves any stored export password in place.
     */
    fun dismiss() { _step.value = ImportStep.Idle }
}
