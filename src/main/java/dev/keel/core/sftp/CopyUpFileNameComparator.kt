/*
 * Orders files by their name alone, in natural string order, ignoring parent directories.
 */
package dev.keel.core.sftp

import java.io.File

private class CopyUpFileNameComparator : Comparator<File> {
    override fun compare(
        o1: File,
        o2: File,
    ): Int = compareValues(o1.name, o2.name)
}
