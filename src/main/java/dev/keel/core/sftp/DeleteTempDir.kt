package dev.keel.core.sftp

import java.io.File

/** Рекурсивно удаляет временную директорию [tmp] со всем содержимым. */
internal suspend fun deleteTempDir(tmp: File): Boolean = tmp.deleteRecursively()
