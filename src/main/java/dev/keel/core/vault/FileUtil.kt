/*
 * Provides file helpers for the vault: an fsynced atomic write, a UTF-8 read that yields null when
 * the path is not a regular file, and rolling backups. Backups are named "<name>.<now>.bak".
 * rollingBackup reads them through listBackups, newest first, both to enforce a minimum interval
 * and to prune old copies.
 */
package dev.keel.core.vault

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

internal object FileUtil {

    /**
     * Write-temp-then-move with fsync. The data is written and synced to a
     * temporary file in the same directory, which then replaces the target,
     * atomically where the file system supports it.
     */
    fun atomicWrite(file: File, data: ByteArray) {
        val dir = file.absoluteFile.parentFile
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("Could not create $dir")
        // The temp file sits in the target's own directory so the move stays on one file system.
        // Its name mixes nanoTime and a random number in base 36, so concurrent writers are
        // unlikely to collide.
        val tmp = File(dir, "${file.name}.${System.nanoTime().toString(36)}${(Math.random() * 1e6).toLong().toString(36)}.tmp")
        try {
            FileOutputStream(tmp).use { out ->
                out.write(data)
                out.flush()
                // Forces the bytes to disk before the rename, so a crash cannot leave the target
                // pointing at unwritten data.
                out.fd.sync()
            }
            try {
                Files.move(
                    tmp.toPath(),
                    file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (e: AtomicMoveNotSupportedException) {
                // fsync already done above; plain replace is the best available.
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temp file is gone, so this only cleans up when writing
            // or moving failed.
            if (tmp.exists()) tmp.delete()
        }
    }

    @Throws(IOException::class)
    fun readTextOrNull(file: File): String? = if (file.isFile) file.readText(Charsets.UTF_8) else null

    /** @return the backup written, or null if skipped. */
    @Throws(IOException::class)
    fun rollingBackup(
        file: File,
        backupDir: File,
        now: Long,
        minIntervalMs: Long = BACKUP_MIN_INTERVAL_MS,
    ): File? {
        if (!file.isFile) return null
        backupDir.mkdirs()
        val existing = listBackups(backupDir, file.name)
        // For example, with the newest backup at 1_000_000 and now at 1_300_000, the gap of
        // 300_000 is under 600_000, so no backup is made.
        if (existing.isNotEmpty() && now - existing.first().second < minIntervalMs) return null
        val bak = File(backupDir, "${file.name}.$now.bak")
        file.copyTo(bak, overwrite = true)
        // The list is re-read so it includes the new copy. Everything past the newest five is
        // deleted.
        listBackups(backupDir, file.name).drop(BACKUP_KEEP).forEach { it.first.delete() }
        return bak
    }

    /** .bak files for one source file, newest timestamp first. */
    fun listBackups(backupDir: File, name: String): List<Pair<File, Long>> {
        val prefix = "$name."
        return (backupDir.listFiles() ?: emptyArray())
            .filter { it.name.startsWith(prefix) && it.name.endsWith(".bak") }
            .mapNotNull { f -> f.name.substring(prefix.length, f.name.length - 4).toLongOrNull()?.let { f to it } }
            .sortedByDescending { it.second }
    }

    const val BACKUP_KEEP = 5
    /**
     * Ten minutes.
     */
    const val BACKUP_MIN_INTERVAL_MS = 10 * 60_000L
}
