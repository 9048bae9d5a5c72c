/*
 * Lets a transfer write into a document the user picked through the storage access framework.
 */
package dev.keel.android.feature.sftp

import android.content.Context
import android.net.Uri
import dev.keel.core.sftp.TransferSink
import java.io.OutputStream

/**
 * A [TransferSink] over a user-chosen SAF Uri, opened in truncating write mode.
 */
internal class DownloadSink(
    private val context: Context,
    private val uri: Uri,
) : TransferSink {
    /**
     * Mode "wt" truncates existing content, and a null stream from the resolver becomes an error.
     */
    override fun open(): OutputStream =
        context.contentResolver.openOutputStream(uri, "wt") ?: error("Couldn't write to the chosen file.")
}
