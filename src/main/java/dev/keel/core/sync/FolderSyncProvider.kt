/*
 * Keeps the whole sync bundle in one UTF-8 file of a SyncFolder and uses the sha256Hex of its
 * bytes as a version tag. Callers pass the tag from their last read to write, which refuses to
 * overwrite when the file has changed; extras and dropExtras handle conflict copies lying beside
 * it.
 */
package dev.keel.core.sync

/**
 * Single-file sync over a [SyncFolder]: one file ([fileName]) in the configured folder holds
 * the whole bundle, and every sync writes the same file.
 *
 * The file path is built from [SyncFolder.location] joined with `/`.
 */
class FolderSyncProvider(
    private val folder: SyncFolder,
    val fileName: String = "keel-vault.keelsync",
) : SyncProvider {

    /** The full remote file location. */
    override val location: String get() = folder.location.trimEnd('/') + "/$fileName"

    override suspend fun read(): RemoteDoc? {
        folder.list()                       // lightweight connectivity / permission check
        // A missing file means no remote document yet, reported as null.
        val bytes = folder.read(fileName) ?: return null
        return RemoteDoc(bytes.toString(Charsets.UTF_8), sha256Hex(bytes))
    }

    /**
     * A null expected means the file must not exist yet; any mismatch returns CONFLICT without
     * writing.
     */
    override suspend fun write(text: String, expected: String?): WriteResult {
        val current = folder.read(fileName)
        val currentHash = current?.let { sha256Hex(it) }
        if (currentHash != expected) return WriteResult.CONFLICT
        folder.write(fileName, text.toByteArray(Charsets.UTF_8))
        return WriteResult.OK
    }

    override suspend fun extras(): List<Pair<String, String>> {
        // Conflict copies written beside the sync file: same stem, `.keelsync` extension and
        // "conflict" in the name. Unreadable entries are skipped.
        val stem = fileName.lowercase().let {
            // The stem keeps the original case: Vault.KEELSYNC gives Vault, and startsWith below
            // compares case-sensitively.
            if (it.endsWith(".keelsync")) fileName.dropLast(".keelsync".length) else fileName
        }
        // If listing fails, no extras are reported.
        val ids = runCatching { folder.list() }.getOrDefault(emptyList()).filter { id ->
            id != fileName &&
                id.startsWith(stem) &&
                id.lowercase().endsWith(".keelsync") &&
                id.contains("conflict", ignoreCase = true)
        }
        return ids.mapNotNull { id ->
            runCatching { folder.read(id) }.getOrNull()?.let { id to it.toString(Charsets.UTF_8) }
        }
    }

    override suspend fun dropExtras(ids: List<String>) {
        // Best-effort: failed deletes are ignored.
        ids.forEach { runCatching { folder.delete(it) } }
    }
}
