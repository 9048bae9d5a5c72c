/*
 * Helpers that turn a remote name into a local file under a directory, and that build a chmod
 * value from requested bits plus an entry's existing state.
 */
package dev.keel.android.feature.sftp

import java.io.File

/**
 * A file in [dir] named after [name], with slashes, backslashes and NULs replaced by `_`;
 * a blank or dots-only name becomes "file".
 */
fun openWithFile(dir: File, name: String): File {
    val safe = name.replace('/', '_').replace('\\', '_').replace('\u0000', '_').trim().ifEmpty { "file" }
        .let { if (it.all { ch -> ch == '.' }) "file" else it }
    return File(dir, safe)
}

/**
 * The mode to set on [e] for the requested permission bits [mode]: keeps [e]'s
 * setuid, setgid and sticky bits when known, and for directories adds execute
 * wherever read is granted.
 */
fun modeFor(e: EntryUi, mode: Int): Int {
    val special = if (e.modeKnown) e.mode and 0xE00 else 0
    val base = mode and 0x1FF
    return special or if (e.kind == EntryKind.Dir) {
        // 0x124 picks the three read bits, and shifting them right by 2 lands each one on its
        // execute bit; for example, 0x1A4 (rw-r--r--) becomes 0x1ED (rwxr-xr-x).
        base or ((mode and 0x124) shr 2)
    } else {
        base
    }
}
