/*
 * Hosts a single-file text editor whose text lives in one TextFieldValue state that typing,
 * replace, undo and redo all write to. The file is loaded once through load, and dirtiness
 * compares the current text with the last saved text. Find results and syntax spans are recomputed
 * from that text and painted through a VisualTransformation that only adds styles. A leave request
 * from Close, Back or the leave guard goes through dismissAction or discardPending, so unsaved
 * edits always pass through the discard dialog before onClose runs.
 */
package dev.keel.android.feature.editor

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.LeaveGuard
import dev.keel.android.ui.components.KeelDialog
import dev.keel.android.ui.theme.Keel
import dev.keel.android.ui.theme.monoMedium
import dev.keel.core.sftp.TextFiles
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Text editor for one file ([title], shown under [subtitle]): loads it with [load], saves it with
 * [save], reports through [onError],
 * offers find and replace with syntax colouring, and asks before leaving with unsaved edits.
 */
@Composable
fun EditorScreen(
    title: String,
    subtitle: String,
    load: suspend () -> TextFiles.Text,
    save: suspend (content: String, base: TextFiles.Text) -> Unit,
    onError: (String) -> Unit,
    onClose: () -> Unit,
    topInsets: WindowInsets? = null,
    handleBack: Boolean = true,
    /** False shows the file read-only. */
    editable: Boolean = true,
) {
    val loaded = remember { mutableStateOf<TextFiles.Text?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val fieldValue = remember { mutableStateOf(TextFieldValue()) }
    val savedText = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val discardPending = remember { mutableStateOf(false) }
    val history = remember { EditHistory() }
    val historyTick = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    // Dirty only after a successful load, and only when the text differs, so caret or selection
    // moves alone never mark the file as changed.
    val dirty = loaded.value != null && fieldValue.value.text != savedText.value

    val searchFocus = remember { FocusRequester() }
    val replaceFocus = remember { FocusRequester() }
    val textFocus = remember { FocusRequester() }

    val configuration = LocalConfiguration.current
    // A hardware keyboard counts only when it is QWERTY and not reported as hidden; only then is
    // the text field focused after loading.
    val hardKeyboard = configuration.keyboard == Configuration.KEYBOARD_QWERTY && configuration.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES

    LaunchedEffect(Unit) {
        try {
            val text = load()
            loaded.value = text
            savedText.value = text.text
            fieldValue.value = TextFieldValue(text.text)
            if (hardKeyboard) {
                // The editor field is composed only once loaded is set, so the short wait lets it
                // attach before the focus request, which is wrapped because requesting focus on an
                // unattached requester throws.
                delay(50L)
                runCatching { textFocus.requestFocus() }
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so leaving the screen ends the effect instead of showing a
            // load error.
            if (e is CancellationException) throw e
            loadError.value = e.message ?: "Couldn't open $title."
        }
    }

    val findVisible = remember { mutableStateOf(false) }
    val replaceVisible = remember { mutableStateOf(false) }
    val findQuery = remember { mutableStateOf("") }
    val replaceText = remember { mutableStateOf("") }
    val caseSensitive = remember { mutableStateOf(false) }
    val matchIndex = remember { mutableIntStateOf(0) }
    val revealIndex = remember { mutableIntStateOf(0) }

    val showFind = findVisible.value
    val findText = fieldValue.value.text
    val queryText = findQuery.value
    val caseFlag = caseSensitive.value
    // Keyed on the plain values read above so the search reruns whenever the text, query, case
    // flag or bar visibility changes; a hidden bar yields no matches and so no highlights.
    val found = remember(showFind, findText, queryText, caseFlag) {
        if (findVisible.value) {
            TextFind.findAll(fieldValue.value.text, findQuery.value, caseSensitive.value)
        } else {
            TextFind.Found(emptyList(), false)
        }
    }
    val matches = found.matches
    val matchFrom = TextFind.matchFrom(matches, matchIndex.value)

    // Saves the current text against the loaded version, unless nothing changed or a save is running.
    fun saveNow() {
        // Saving needs a loaded base version, since save receives it alongside the new content.
        val current = loaded.value ?: return
        if (!dirty || saving.value) return
        val content = fieldValue.value.text
        saving.value = true
        scope.launch {
            try {
                save(content, current)
                // The content captured before launching is recorded as saved, so edits typed while
                // the save runs still leave the file dirty.
                savedText.value = content
                onError("Saved $title.")
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                onError(e.message ?: "Couldn't save $title.")
            } finally {
                // Cleared in finally so the Save buttons re-enable after both success and failure.
                saving.value = false
            }
        }
    }

    // Shared by the Close button and Back; with unsaved edits it opens the discard dialog instead
    // of closing.
    val dismissAction: () -> Unit = {
        if (dirty) {
            discardPending.value = true
        } else {
            onClose()
        }
    }

    // While dirty, the guard's callback opens the same discard dialog.
    LeaveGuard(dirty) {
        discardPending.value = true
    }

    // Back first closes the find bar, leaving the current match selected; otherwise it leaves the editor.
    BackHandler(handleBack) {
        if (findVisible.value) {
            findVisible.value = false
            replaceVisible.value = false
            // Matches are inclusive ranges and TextRange ends are exclusive, so a match 4..6
            // selects TextRange(4, 7).
            matches.getOrNull(matchFrom)?.let { range ->
                fieldValue.value = fieldValue.value.copy(selection = TextRange(range.first, range.last + 1))
            }
            runCatching { textFocus.requestFocus() }
        } else {
            dismissAction()
        }
    }

    val signalColor = Keel.colors.signal
    val matchColor = signalColor.copy(alpha = 0.26F)
    val currentMatchColor = Keel.colors.signal.copy(alpha = 0.60F)

    val worked = remember { mutableStateOf(Pair("", emptyList<Syntax.Span>())) }
    // True only when a language is known for the file name; otherwise the highlighting effect
    // returns at once and no spans are drawn.
    val syntaxLanguage = remember(title) { Syntax.languageFor(title) != null }
    val syntaxText = fieldValue.value.text

    LaunchedEffect(syntaxText, syntaxLanguage) {
        if (!syntaxLanguage) return@LaunchedEffect
        // The first highlight runs immediately; later ones wait 150 ms, and because each text
        // change restarts this effect, steady typing cancels the wait and highlighting only runs
        // after a pause.
        if (worked.value.second.isNotEmpty()) {
            delay(150L)
        }
        val source = fieldValue.value.text
        // Highlighting runs off the main thread on a snapshot of the text, and the result is
        // stored paired with that snapshot so it can be carried over to newer text.
        val result = withContext(Dispatchers.Default) { Syntax.highlight(source, title) }
        worked.value = Pair(source, result)
    }

    // Spans worked out for an older text are carried over to the current one.
    val spans = remember(worked.value, fieldValue.value.text) {
        Syntax.follow(worked.value.second, worked.value.first, fieldValue.value.text)
    }

    val colors = Keel.colors
    val kindColors = remember(colors) {
        mapOf(
            Syntax.Kind.COMMENT to colors.ink3,
            Syntax.Kind.STRING to colors.sea,
            Syntax.Kind.NUMBER to colors.coral,
            Syntax.Kind.KEYWORD to Color(if (colors.isDark) 4291405551L else 4285218720L),
            Syntax.Kind.FUNCTION to colors.haze,
            Syntax.Kind.VARIABLE to colors.haze,
            Syntax.Kind.TAG to colors.signalText,
            Syntax.Kind.PROPERTY to colors.signalText,
            Syntax.Kind.PUNCTUATION to colors.ink2,
        )
    }

    // Remembered on every input it reads so the same transformation instance is reused until
    // matches, colours or spans change.
    val transformation = remember(matches, matchFrom, matchColor, currentMatchColor, spans, kindColors) {
        VisualTransformation { text ->
            // With nothing to paint the text passes through unstyled.
            if (matches.isEmpty() && spans.isEmpty()) return@VisualTransformation TransformedText(text, OffsetMapping.Identity)

            val builder = AnnotatedString.Builder(text)
            val length = text.length

            // Spans may lag behind the text, so any starting past the end are skipped and ends are
            // clipped to the length.
            spans.forEach { span ->
                if (span.start < length) {
                    val color = kindColors.getValue(span.kind)
                    builder.addStyle(SpanStyle(color = color), span.start, span.end.coerceAtMost(length))
                }
            }

            // Match ranges are inclusive, hence last + 1; a stale match whose end lies past the
            // current text is skipped, and the current match gets the stronger background.
            matches.forEachIndexed { index, pos ->
                val first = pos.first
                val last = pos.last
                if (last < length) {
                    builder.addStyle(SpanStyle(background = if (index == matchFrom) currentMatchColor else matchColor), first, last + 1)
                }
            }

            // Only styles were added and no characters changed, so offsets map one to one.
            TransformedText(builder.toAnnotatedString(), OffsetMapping.Identity)
        }
    }

    val scrollState = rememberScrollState()
    // Holds the latest layout of the editor text, which the reveal effect uses to find a match's
    // line position.
    val layout = remember { mutableStateOf<TextLayoutResult?>(null) }
    val pad = 16.dp
    val density = LocalDensity.current

    val revealNow = revealIndex.value

    // Scrolls the current match into view when a reveal is asked for.
    LaunchedEffect(revealNow, matchFrom) {
        // Zero means no query has been typed yet, so opening the bar alone does not scroll.
        if (revealIndex.value == 0) return@LaunchedEffect
        val range = matches.getOrNull(matchFrom) ?: return@LaunchedEffect
        val result = layout.value ?: return@LaunchedEffect
        // Guards against a layout older than the current matches.
        if (range.first > result.layoutInput.text.length) return@LaunchedEffect

        val lineForOffset = result.getLineForOffset(range.first)
        // The text field is padded by pad inside the scrolled area, so line positions are shifted
        // by that padding; at 16 dp and density 2, a line top of 400 px becomes 432 px.
        val top = result.getLineTop(lineForOffset) + density.run { pad.toPx() }
        val bottom = result.getLineBottom(lineForOffset) + density.run { pad.toPx() }
        val viewport = scrollState.viewportSize.toFloat()

        // Scrolls only when the match line is outside the viewport, placing it a third of the way
        // down: with top 2032 px and a 900 px viewport, the target is 2032 - 300 = 1732 px, never
        // below zero.
        if (top < scrollState.value || bottom > scrollState.value + viewport) {
            scrollState.animateScrollTo((top - viewport / 3f).toInt().coerceAtLeast(0))
        }
    }

    // Preview handling sees keys before the focused fields, so the shortcuts (save, find, replace,
    // undo/redo, next/previous match, Escape) work while typing.
    Scaffold(
        modifier = Modifier.onPreviewKeyEvent(
            EditorKeyHandler(
                scope, fieldValue, findQuery, matchIndex, replaceVisible, findVisible, revealIndex,
                replaceFocus, searchFocus, dirty && editable, loaded, saving, save, onError, title, savedText,
                history, historyTick, matches, matchFrom, textFocus,
            ),
        ),
        topBar = {
            // Back asks before dropping unsaved edits, as the Back key does.
            editorTopBar(
                dirty, title, topInsets, subtitle, dismissAction, history, matches, matchFrom, scope,
                save, onError, historyTick, fieldValue, findVisible, replaceVisible, textFocus, findQuery,
                matchIndex, revealIndex, searchFocus, replaceFocus, loaded, saving, savedText,
            )
        },
        containerColor = Keel.colors.hull,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        EditorContent(
            inner = padding,
            current = matchFrom,
            matches = matches,
            found = found,
            findVisible = findVisible,
            findQuery = findQuery,
            findTick = revealIndex,
            matchCase = caseSensitive,
            replaceVisible = replaceVisible,
            replaceText = replaceText,
            editorValue = fieldValue,
            errorText = loadError,
            loadedText = loaded,
            layoutResult = layout,
            scrollState = scrollState,
            gutterPadding = pad,
            fileName = title,
            visualTransformation = transformation,
            editorFocus = textFocus,
            findFocus = searchFocus,
            replaceFocus = replaceFocus,
            jumpToMatch = StepAction(
                matches, matchFrom, onError, findVisible, scope, fieldValue, findQuery, matchIndex,
                replaceVisible, revealIndex, replaceFocus, searchFocus,
            ),
            replaceMatch = ReplaceOneAction(
                matches, matchFrom, fieldValue, replaceText, history, historyTick, matchIndex, revealIndex,
            ),
            replaceAll = ReplaceAllAction(onError, fieldValue, findQuery, caseSensitive, replaceText, history, historyTick),
            closeFind = CloseFindAction(matches, matchFrom, findVisible, replaceVisible, fieldValue, textFocus),
            // Read-only files take no edits; caret and selection still move.
            change = { next ->
                if (editable || next.text == fieldValue.value.text) change(history, fieldValue, historyTick, next)
            },
        )
    }

    // Discard closes without saving, dismissing keeps the editor open, and Save starts a save and
    // closes only the dialog, leaving the editor open; that Save is enabled only while dirty and
    // no save is running.
    if (discardPending.value) {
        KeelDialog(
            "Discard changes to $title?",
            { discardPending.value = false },
            "Discard",
            {
                discardPending.value = false
                onClose()
            },
            dismissLabel = "Keep editing",
            destructive = true,
            extraAction = {
                TextButton(
                    onClick = {
                        saveNow()
                        discardPending.value = false
                    },
                    enabled = dirty && !saving.value,
                ) { Text("Save") }
            },
        ) {
            Text("Your edits haven't been saved.")
        }
    }
}

/*
 * Lays out the editor body as a column that stays above the soft keyboard: an optional
 * find-and-replace bar on top, then exactly one of an error message, a loading spinner or the
 * editable text. Every piece of state is a holder owned by the caller, which this function reads
 * and writes back through small lambdas. Edits leave through change, while each new text layout is
 * stored in layoutResult, where the line-number gutter reads it on the next composition. Each
 * search-input edit also increments findTick, so every query or match-case change comes with a new
 * counter value.
 */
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
