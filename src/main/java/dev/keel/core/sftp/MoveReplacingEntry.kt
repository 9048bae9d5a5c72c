/*
 * Moves one requested path into the destination, replacing any same-named entry there, then
 * reports completion to the counter.
 */
package dev.keel.core.sftp

internal suspend fun moveReplacingEntry(
    from: Map<String, Map<String, FileEntry>>,
    p: String,
    r: Moves.Counter,
    files: RemoteFiles,
    destDir: String,
    there: Map<String, FileEntry>,
) {
    // Looks up the parent's listing, then the base name; null if either lookup misses.
    val entry = from[Archives.parent(p)]?.get(Archives.base(p))
    if (entry == null) r.skip(Archives.base(p), "it isn't there any more")
    else Moves.move(files, entry, Archives.join(destDir, Archives.base(p)), there[Archives.base(p)], Archives.base(p), r)
    // Reached after both a skip and a normal move.
    r.finished()
}
