/*
 * Exposes modeLabel as one shared function object for callers expecting a mode labeler.
 */
package dev.keel.android.feature.sftp

import dev.keel.core.sftp.FolderSync

/** A `(Mode) -> String` that labels a sync mode through [modeLabel]. */
internal object ModeLabelRef : (FolderSync.Mode) -> String {
    override fun invoke(mode: FolderSync.Mode) = modeLabel(mode)
}
