/*
 * Packages doSave as a no-argument callback and passes the same state as the ctrl+s path, so both
 * ways of saving behave alike.
 */
package dev.keel.android.feature.editor

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import dev.keel.core.sftp.TextFiles

import kotlinx.coroutines.CoroutineScope

/** Saves the current text of the editor through [save]. */
internal class SaveAction(
    private val dirty: Boolean,
    private val scope: CoroutineScope,
    private val loaded: MutableState<TextFiles.Text?>,
    private val saving: MutableState<Boolean>,
    private val value: MutableState<TextFieldValue>,
    private val save: suspend (String, TextFiles.Text) -> Unit,
    private val say: (String) -> Unit,
    private val name: String,
    private val saved: MutableState<String>,
) : () -> Unit {
    /**
     * The dirty flag was fixed when this action was built, so doSave receives it as it was then.
     */
    override fun invoke() {
        doSave(dirty, scope, loaded, saving, value, save, say, name, saved)
    }
}
