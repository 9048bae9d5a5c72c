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
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.LeaveGuard
import dev.keel.android.ui.components.KeelDialog
import dev.keel.android.ui.theme.Keel
import dev.keel.core.sftp.TextFiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

/**
 * Text editor for one file: loads it with [load], saves it with [save], reports through [say],
 * offers find and replace with syntax colouring, and asks before leaving with unsaved edits.
 */
@Composable
fun EditorScreen(
    name: String,
    where: String,
    load: suspend () -> TextFiles.Text,
    save: suspend (content: String, base: TextFiles.Text) -> Unit,
    say: (String) -> Unit,
    onClose: () -> Unit,
    topInsets: WindowInsets? = null,
    handleBack: Boolean = true,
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
            loadError.value = e.message ?: "Couldn't open $name."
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
                say("Saved $name.")
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                say(e.message ?: "Couldn't save $name.")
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
    val syntaxLanguage = remember(name) { Syntax.languageFor(name) != null }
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
        val result = withContext(Dispatchers.Default) { Syntax.highlight(source, name) }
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
        VisualTransformation { t ->
            val text = t
            // With nothing to paint the text passes through unstyled.
            if (matches.isEmpty() && spans.isEmpty()) return@VisualTransformation TransformedText(t, OffsetMapping.Identity)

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
    LaunchedEffect(revealNow, matchFrom, matches) {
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

    // Preview handling sees keys before the focused fields, so these shortcuts work while typing;
    // returning true consumes the key and false passes it on.
    Scaffold(
        modifier = Modifier.onPreviewKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            when {
                event.isCtrlPressed && event.key == Key.S -> {
                    saveNow()
                    true
                }
                event.isCtrlPressed && event.key == Key.F -> {
                    findVisible.value = true
                    runCatching { searchFocus.requestFocus() }
                    true
                }
                event.isCtrlPressed && event.key == Key.H -> {
                    findVisible.value = true
                    replaceVisible.value = true
                    runCatching { replaceFocus.requestFocus() }
                    true
                }
                event.isCtrlPressed && event.key == Key.Z -> {
                    // Shift with Ctrl+Z redoes, plain Ctrl+Z undoes; a null result means there is
                    // nothing to restore and the text is left as is.
                    val restored = if (event.isShiftPressed) history.redo(fieldValue.value) else history.undo(fieldValue.value)
                    if (restored != null) {
                        fieldValue.value = restored
                        historyTick.value++
                    }
                    true
                }
                // Escape is only consumed while the find bar is open, so otherwise it reaches
                // other handlers.
                event.key == Key.Escape && findVisible.value -> {
                    findVisible.value = false
                    replaceVisible.value = false
                    runCatching { textFocus.requestFocus() }
                    true
                }
                else -> false
            }
        },
        topBar = {
            Row(
                modifier = (if (topInsets != null) Modifier.windowInsetsPadding(topInsets) else Modifier).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = dismissAction) { Text("Close") }
                Column(Modifier.weight(1f)) {
                    // An asterisk after the name marks unsaved edits.
                    Text(if (dirty) "$name *" else name)
                    Text(where)
                }
                // Hiding the find bar also hides the replace row; showing it moves focus to the
                // query field.
                TextButton(onClick = {
                    findVisible.value = !findVisible.value
                    if (findVisible.value) {
                        runCatching { searchFocus.requestFocus() }
                    } else {
                        replaceVisible.value = false
                    }
                }) { Text("Find") }
                TextButton(onClick = { saveNow() }, enabled = dirty && !saving.value) { Text("Save") }
            }
        },
        containerColor = Keel.colors.hull,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            if (findVisible.value) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = pad),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each query edit bumps revealIndex so the reveal effect scrolls to the
                    // current match.
                    BasicTextField(
                        value = findQuery.value,
                        onValueChange = {
                            findQuery.value = it
                            revealIndex.value++
                        },
                        singleLine = true,
                        modifier = Modifier.weight(1f).focusRequester(searchFocus),
                    )
                    // Shows the current match as a one-based position out of the total, for
                    // example 1/3, or 0 when nothing matches.
                    Text(if (matches.isEmpty()) "0" else "${matchFrom + 1}/${matches.size}")
                    TextButton(onClick = { caseSensitive.value = !caseSensitive.value }) {
                        Text(if (caseSensitive.value) "Aa" else "aa")
                    }
                }
                if (replaceVisible.value) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = pad),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        BasicTextField(
                            value = replaceText.value,
                            onValueChange = { replaceText.value = it },
                            singleLine = true,
                            modifier = Modifier.weight(1f).focusRequester(replaceFocus),
                        )
                        // Replaces only the current match; the prior value is recorded first so
                        // undo restores the text before the replacement.
                        TextButton(onClick = {
                            matches.getOrNull(matchFrom)?.let { range ->
                                history.record(fieldValue.value)
                                historyTick.value++
                                val replacement = replaceText.value
                                val newText = fieldValue.value.text.replaceRange(range.first, range.last + 1, replacement)
                                // The caret lands just after the inserted text: replacing 4..6
                                // with "ab" puts it at 6.
                                fieldValue.value = TextFieldValue(newText, TextRange(range.first + replacement.length))
                            }
                        }) { Text("Replace") }
                    }
                }
            }

            val error = loadError.value
            when {
                // A load error takes precedence; until loading finishes a placeholder is shown
                // instead of an empty, editable field.
                error != null -> Text(error, Modifier.padding(pad))
                loaded.value == null -> Text("Opening $name…", Modifier.padding(pad))
                else -> BasicTextField(
                    value = fieldValue.value,
                    onValueChange = { next ->
                        if (next.text != fieldValue.value.text) {
                            // History is recorded only when the text itself changes, so caret
                            // moves and selections add no undo steps.
                            history.record(fieldValue.value)
                            historyTick.value++
                        }
                        fieldValue.value = next
                    },
                    visualTransformation = transformation,
                    onTextLayout = { layout.value = it },
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(scrollState)
                        .padding(pad)
                        .focusRequester(textFocus),
                )
            }
        }
    }

    // Discard closes without saving, dismissing keeps the editor open, and Save starts a save and
    // closes only the dialog, leaving the editor open; that Save is enabled only while dirty and
    // no save is running.
    if (discardPending.value) {
        KeelDialog(
            "Discard changes to $name?",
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
