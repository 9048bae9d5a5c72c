package dev.keel.core.sftp

import java.io.File

/** Создаёт временную директорию [tmp] вместе с недостающими родительскими. */
internal suspend fun makeTempDir(tmp: File): Boolean = tmp.mkdirs()
