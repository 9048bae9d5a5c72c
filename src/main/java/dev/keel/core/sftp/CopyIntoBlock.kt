/*
 * Copies a remote entry by downloading it into a local staging folder, then uploading it to the
 * target with the file modes recorded during the download.
 */
package dev.keel.core.sftp

import java.io.File
import java.util.ArrayList

internal suspend fun copyIntoBlock(
    files: RemoteFiles,
    e: FileEntry,
    path: String,
    name: String,
    to: String,
    file: File,
): String {
    val items = ArrayList<Archives.LocalItem>()
    val staging = File(file, "in")
    Archives.copyDown(files, e, path, staging, name, items)
    val copied = File(staging, name)
    // If nothing was staged under name, the entry is reported as a link and the copy stops.
    if (!copied.exists()) throw Archives.fail("$name can't be copied: it is a link, and links are only copied on a server with SSH.")
    val modes = items.associate { it.rel to it.mode }
    Archives.copyUp(files, copied, to, staging, modes)
    return to
}
