/*
 * Sorts by name using natural String order, which is case-sensitive.
 */
package dev.keel.core.sftp

import java.util.Comparator

// Orders file entries by name.
internal class ArchiveNameOrder : Comparator<FileEntry> {
    override fun compare(a: FileEntry, b: FileEntry): Int = compareValues(a.name, b.name)
}
