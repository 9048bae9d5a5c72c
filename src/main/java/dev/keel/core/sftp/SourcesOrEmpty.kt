/*
 * Gives one source directory's entries keyed by entry name.
 */
package dev.keel.core.sftp

// A source directory that can't be listed counts as empty.
private suspend inline fun sourcesOrEmpty(files: RemoteFiles, p: String): Map<String, FileEntry> {
    return runCatching { Moves.byName(files, p) }.getOrDefault(emptyMap())
}
