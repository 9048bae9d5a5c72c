/*
 * Copies an entry between connections by downloading it into work/in, then uploading that local
 * copy under the destination parent, whose path is returned.
 */
package dev.keel.core.sftp

import java.io.File

/**
 * Copy an entry between two different connections: the source is staged down into the device
 * scratch ([work]), then uploaded to [dstParent] on the destination, with the modes of the staged
 * items carried across.
 */
internal suspend fun copyBetweenFile(
    work: File, srcFiles: RemoteFiles, srcEntry: FileEntry, srcPath: String, srcName: String,
    dstFiles: RemoteFiles, dstParent: String,
): String {
    val local = ArrayList<Archives.LocalItem>()
    val inDir = File(work, "in")
    Archives.copyDown(srcFiles, srcEntry, srcPath, inDir, srcName, local)

    val getRoot = File(inDir, srcName)
    // If the copy-down leaves nothing at the root name, nothing is uploaded and the caller gets
    // the failure.
    if (!getRoot.exists()) {
        throw Archives.fail("$srcName can't be copied: it is a link to nothing that can be copied.")
    }
    // `local` holds every item copied down; their modes go up with the copy.
    val modes = local.associate { it.rel to it.mode }
    Archives.copyUp(dstFiles, getRoot, dstParent, inDir, modes)
    return dstParent
}
