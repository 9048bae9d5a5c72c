/*
 * Downloads entries one at a time into local files, registering each transfer with the view model
 * so its progress is shown, and collects the finished files for hand-off.
 */
package dev.keel.android.feature.sftp

import dev.keel.core.sftp.RemoteFiles
import dev.keel.core.sftp.TransferSink
import dev.keel.core.sftp.TransferState
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

/** Download each entry into [dir], then hand the ready files back. Stops
 *  without calling [onReady] as soon as a download doesn't finish. */
internal suspend fun shareFiles(
    entries: List<EntryUi>, dir: File, remote: RemoteFiles?,
    model: SftpViewModel, onReady: (List<File>) -> Unit,
) {
    val shareable = ArrayList<File>()
    for (e in entries) {
        val dest = openWithFile(dir, e.name)
        val t = remote!!.download(e.path, object : TransferSink {
            override fun open(): OutputStream = FileOutputStream(dest)
        })
        model.track(t, upload = false)
        // Awaiting here keeps downloads sequential; any state other than DONE abandons the batch,
        // leaving files already written in place.
        if (t.await().state != TransferState.DONE) return
        shareable.add(dest)
    }
    onReady(shareable)
}
