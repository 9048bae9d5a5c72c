package dev.keel.core.sftp

import java.io.File

/** Creates the temporary folder [tmp] with any missing parents. */
internal suspend fun makeTempDir(tmp: File): Boolean = tmp.mkdirs()
