/*
 * Keeps AppSettings in a StateFlow that is loaded from disk during construction, so the first
 * reader already sees the persisted or default value. update() changes the in-memory value at
 * once, then launches a write in the given scope. The write stores the newest value through a
 * temporary file and a rename, serialized by a Mutex so concurrent writes never interleave. On
 * load, a one-time theme migration runs before the value is published.
 */
package dev.keel.android.data

import dev.keel.core.model.AppSettings
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Home-relative `settings.json`.
 *
 * The in-memory copy is the only thing the UI reads; mutations are applied there immediately and
 * persisted under a lock on a background thread (atomic rename). Corrupt/missing files fall back
 * to defaults — a damaged settings file must never lock the user out of the app.
 */
class SettingsRepository(private val file: File, private val scope: CoroutineScope) {
    /**
     * load() runs synchronously on the constructing thread and does blocking file IO.
     */
    private val _settings = MutableStateFlow(load())
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()
    private val writeLock = Mutex()

    private fun load(): AppSettings = try {
        // A missing file passes null to decode, and any exception from decoding or migrating
        // yields default settings.
        matchAppOnce(AppSettings.decode(if (file.exists()) file.readText() else null))
    } catch (e: Exception) {
        AppSettings()
    }

    /**
     * One-time migration: a persisted "keel-night" terminal theme is switched to "auto" once,
     * keyed by a sentinel file so a later choice of Keel Night is never undone.
     */
    private fun matchAppOnce(s: AppSettings): AppSettings {
        // The sentinel sits beside settings.json in the same directory.
        val sentinel = File(file.parentFile, ".terminal-theme-match-app")
        if (sentinel.exists()) return s
        // The sentinel is written before the theme check, so the migration counts as done even
        // when nothing is rewritten. If writing it fails silently, the check repeats on the next
        // start.
        runCatching { file.parentFile?.mkdirs(); sentinel.writeText("1") }
        if (!file.exists() || s.terminal.themeId != "keel-night") return s
        val rewritten = s.copy(terminal = s.terminal.copy(themeId = "auto"))
        runCatching {
            val tmp = File(file.parentFile, file.name + ".tmp")
            // The rename result is ignored, so the rewritten value is returned even if it never
            // reached disk.
            tmp.writeText(rewritten.encode()); tmp.renameTo(file)
        }
        return rewritten
    }

    fun update(transform: (AppSettings) -> AppSettings) {
        val updated = transform(_settings.value)
        // Skipping equal values avoids a redundant disk write.
        if (updated == _settings.value) return
        _settings.value = updated
        scope.launch(Dispatchers.IO) {
            writeLock.withLock {
                val tmp = File(file.parentFile, file.name + ".tmp")
                // The write reads the current value when the lock is taken, not updated, so a
                // queued write persists the latest state. Three quick updates can therefore write
                // the same final value three times.
                tmp.writeText(_settings.value.encode())
                if (!tmp.renameTo(file)) {
                    // If rename fails while the target exists, the target is deleted and the
                    // rename retried.
                    file.delete(); tmp.renameTo(file)
                }
            }
        }
    }
}
