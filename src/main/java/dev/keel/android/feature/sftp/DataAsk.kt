/*
 * Holds a paste awaiting confirmation and phrases its transfer cost. It joins a byte figure for
 * the direction with a note on folders whose size is unknown.
 */
package dev.keel.android.feature.sftp

import dev.keel.android.ui.formatBytes

/**
 * A pending paste waiting for the user to confirm the data it will move.
 */
data class DataAsk(
    val clip: FileClipboard.Clip,
    val dir: String,
    val viaClipboard: Boolean,
    /** "up", "down", or null when the data goes both ways. */
    val oneWay: String? = null,
) {
    /**
     * A sentence describing how much data the paste will transfer, and in which direction.
     */
    val cost: String
        get() {
            val bytes = formatBytes(clip.bytes)
            // For example, two folders and no bytes yield only "2 whole folders whose size isn't
            // known until they are read"; when there are bytes, ", plus " joins this note after
            // the figure.
            val hidden = if (clip.folders > 0) {
                val joined = if (clip.bytes > 0) ", plus " else ""
                val folder = if (clip.folders == 1) "folder" else "folders"
                val its = if (clip.folders == 1) "it is" else "they are"
                "$joined${clip.folders} whole $folder whose size isn\u2019t known until $its read"
            } else ""
            // Any other oneWay, null included, states the same figure twice, once for each
            // direction.
            val two = when (oneWay) {
                "up" -> "about $bytes to send"
                "down" -> "about $bytes to fetch"
                else -> "about $bytes down and $bytes up"
            }
            // The byte figure is left out when only folders of unknown size were picked.
            return (if (clip.bytes > 0 || clip.folders == 0) two else "") + hidden
        }
}
