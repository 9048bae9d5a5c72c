/*
 * Turns a SyncConfig into a provider: a folder config becomes a FolderSyncProvider over the
 * SyncFolder that folders builds for its directory, a WebDAV config becomes a WebDavSyncProvider
 * sharing one OkHttpClient and network gate, and Git or None yield no provider.
 */
package dev.keel.core.sync

import dev.keel.core.model.SyncConfig
import dev.keel.core.net.NetworkAccessGate
import java.io.File
import okhttp3.OkHttpClient

/** Builds the sync providers ([FolderSyncProvider], [WebDavSyncProvider]); returns null for
 * [SyncConfig.Git] and [SyncConfig.None]. Folder paths map to a [LocalDirSyncFolder]
 * via the injectable [folders] seam. */
class DefaultSyncProviderFactory(
    private val http: OkHttpClient = OkHttpClient(),
    private val folders: (String) -> SyncFolder = { LocalDirSyncFolder(File(it)) },
    private val network: NetworkAccessGate = NetworkAccessGate.ALLOW,
) : SyncProviderFactory {
    override fun create(config: SyncConfig): SyncProvider? = when (config) {
        // A blank folder path is rejected up front with a clear error.
        is SyncConfig.Folder -> {
            if (config.path.isBlank()) {
                throw dev.keel.core.KeelException("INVALID", "Choose a folder for sync.")
            }
            // The path is split so the directory goes to folders and the last part becomes the
            // sync file's name instead of the default.
            val (dir, leaf) = splitSyncPath(config.path)
            FolderSyncProvider(folders(dir), leaf)
        }
        is SyncConfig.WebDav -> WebDavSyncProvider(config.url, config.username, config.password, http, network)
        is SyncConfig.Git, SyncConfig.None -> null
    }
}
