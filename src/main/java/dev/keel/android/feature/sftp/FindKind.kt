/*
 * Pairs each find-filter label with the Search.Kind it selects.
 */
package dev.keel.android.feature.sftp

import dev.keel.core.sftp.Search

internal enum class FindKind(val label: String, val kind: Search.Kind) {
    ANY("All", Search.Kind.ANY),
    FILES("Files", Search.Kind.FILE),
    FOLDERS("Folders", Search.Kind.DIR),
}
