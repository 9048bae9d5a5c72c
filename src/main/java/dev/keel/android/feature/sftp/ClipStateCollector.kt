/*
 * Copies every clip the file clipboard emits into the view model's shared screen state.
 */
package dev.keel.android.feature.sftp

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Mirrors the file clipboard's clip into the screen's state. */
internal class ClipStateCollector(
    private val model: SftpViewModel,
) : FlowCollector<FileClipboard.Clip?> {

    override suspend fun emit(value: FileClipboard.Clip?) {
        // A null value clears the shown clip.
        model._state.update { it.copy(clip = value) }
    }
}
