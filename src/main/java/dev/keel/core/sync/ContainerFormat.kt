/*
 * Lists the two container formats with the brand tag, version and schema each one writes; SYNC
 * writes 2 for both numbers, BACKUP writes 1.
 */
package dev.keel.core.sync

/**
 * The two sync container formats and the format-specific values written for each.
 */
enum class ContainerFormat(
    /** The exact container-magic brand tag. */
    val wire: String,
) {
    SYNC("keel-sync"),
    BACKUP("keel-backup"),
    ;

    /** `2` for [SYNC], `1` for [BACKUP] — the emitted `"version"`. */
    val writeVersion: Int get() = if (this == SYNC) 2 else 1

    /** `2` for [SYNC], `1` for [BACKUP] — the emitted `"schema"`. */
    val schema: Int get() = if (this == SYNC) 2 else 1
}
