package dev.keel.core.sftp

import java.io.File

/** Deletes the temporary folder [tmp] recursively, with all its contents. */
internal suspend fun deleteTempDir(tmp: File): Boolean = tmp.deleteRecursively()
