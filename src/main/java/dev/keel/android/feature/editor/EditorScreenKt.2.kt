/*
 * Lays out the editor body as a column that stays above the soft keyboard: an optional
 * find-and-replace bar on top, then exactly one of an error message, a loading spinner or the
 * editable text. Every piece of state is a holder owned by the caller, which this function reads
 * and writes back through small lambdas. Edits leave through change, while each new text layout is
 * stored in layoutResult, where the line-number gutter reads it on the next composition. Each
 * search-input edit also increments findTick, so every query or match-case change comes with a new
 * counter value.
 */
package dev.keel.android.feature.editor

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.theme.Keel
import dev.keel.android.ui.theme.monoMedium

// The content of the editor's inner layout: the find bar when it is open, then
// an error message, a spinner while the file loads, or the text editor itself.
@Composable
private fun EditorContent(
    inner: PaddingValues,
    current: Int,
    matches: List<*>,
    found: TextFind.Found,
    findVisible: MutableState<Boolean>,
    findQuery: MutableState<String>,
    findTick: MutableIntState,
    matchCase: MutableState<Boolean>,
    replaceVisible: MutableState<Boolean>,
    replaceText: MutableState<String>,
    editorValue: MutableState<TextFieldValue>,
    errorText: MutableState<String?>,
    loadedText: MutableState<TextFiles.Text?>,
    layoutResult: MutableState<TextLayoutResult?>,
    scrollState: ScrollState,
    gutterPadding: Dp,
    fileName: String,
    visualTransformation: VisualTransformation,
    editorFocus: FocusRequester,
    findFocus: FocusRequester,
    replaceFocus: FocusRequester,
    jumpToMatch: (Int) -> Unit,
    replaceMatch: () -> Unit,
    replaceAll: () -> Unit,
    closeFind: () -> Unit,
    change: (TextFieldValue) -> Unit,
) {
    // The scaffold's inner padding is applied first, and imePadding then keeps the bottom of the
    // text clear of the on-screen keyboard.
    Column(
        modifier = Modifier
            .padding(inner)
            .fillMaxSize()
            .imePadding(),
    ) {
        // The bar is composed only while findVisible is true, so closing it removes it and its
        // fields from composition.
        if (findVisible.value) {
            // The count label is empty for an empty query; otherwise TextFind.countText builds it.
            // The no-match flag needs a non-empty query, so "x" with zero matches sets it, but an
            // empty query with zero matches does not.
            FindBar(
                findQuery.value,
                {
                    // The new query is stored before the counter moves, so anything keyed on
                    // findTick reads the updated text.
                    findQuery.value = it
                    findTick.intValue++
                },
                if (findQuery.value.isEmpty()) "" else TextFind.countText(current, matches.size, found.more),
                findQuery.value.isNotEmpty() && matches.isEmpty(),
                matchCase.value,
                {
                    // Toggling case sensitivity changes the matches just as the query does, so it
                    // bumps the same counter.
                    matchCase.value = it
                    findTick.intValue++
                },
                replaceVisible.value,
                { replaceVisible.value = it },
                replaceText.value,
                { replaceText.value = it },
                matches.isNotEmpty(),
                jumpToMatch,
                replaceMatch,
                replaceAll,
                closeFind,
                findFocus,
                replaceFocus,
            )
        }
        when {
            // An error wins over both loading and content; the non-null check in this condition is
            // what the !! on the next line relies on.
            errorText.value != null -> Text(
                errorText.value!!,
                modifier = Modifier.padding(24.dp),
                color = Keel.colors.ink2,
                style = MaterialTheme.typography.bodyLarge,
            )
            // A null loaded text with no error means the file is still loading.
            loadedText.value == null -> Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
            else -> Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Keel.colors.deck)
                    .verticalScroll(scrollState),
            ) {
                // The gutter draws the line numbers beside the text and reserves its width as padding.
                val gutter = lineNumbers(editorValue.value.text, layoutResult.value, scrollState, gutterPadding)
                // onTextLayout writes each layout into layoutResult, which lineNumbers reads to
                // place its numbers. The start padding adds the gutter width to the common
                // spacing, so with a 32dp gutter and 12dp padding the text begins at 44dp.
                // Capitalization and autocorrect are off so the keyboard never rewrites typed
                // text, and visualTransformation changes only what is drawn, never editorValue.
                BasicTextField(
                    value = editorValue.value,
                    onValueChange = { change(it) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(gutter.draw)
                        .padding(
                            start = gutter.width + gutterPadding,
                            top = gutterPadding,
                            end = gutterPadding,
                            bottom = gutterPadding,
                        )
                        .focusRequester(editorFocus)
                        .semantics { contentDescription = "Contents of $fileName" },
                    textStyle = monoMedium.copy(color = Keel.colors.ink),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                    ),
                    visualTransformation = visualTransformation,
                    onTextLayout = { layoutResult.value = it },
                    cursorBrush = SolidColor(Keel.colors.signal),
                )
            }
        }
    }
}
