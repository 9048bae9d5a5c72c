/*
 * Lets the user find a saved snippet and confirm running it. SnippetPickerSheet filters the given
 * list by a typed query and passes the chosen snippet to onPick. SnippetVariablesDialog parses the
 * snippet's placeholders with SnippetVars, collects one value per placeholder, and hands the
 * filled script to onRun. A script with no placeholders goes to onRun unchanged, without any
 * dialog. SnippetContext previews the script with the current values, and scriptPreview builds the
 * one-line subtitles in the picker.
 */
package dev.keel.android.feature.snippets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import dev.keel.android.ui.components.EmptyState
import dev.keel.android.ui.components.KeelDialog
import dev.keel.android.ui.components.KeelRow
import dev.keel.android.ui.components.KeelTextField
import dev.keel.android.ui.theme.Keel
import dev.keel.android.ui.theme.monoSmall
import dev.keel.core.model.Snippet
import dev.keel.core.snippets.SnippetVars

/** First non-empty line of a script, for picker blurbs. */
fun scriptPreview(script: String): String {
    // Each line is trimmed first, so a line of only spaces counts as empty. If nothing is left,
    // first is null and the blurb starts from an empty string.
    val first = script.lineSequence().map(String::trim).firstOrNull { it.isNotEmpty() }
    // The ellipsis is added only when the trimmed script still has more than one line. For
    // example, "ls\n\n" gives "ls", while "ls\n\ncd /" gives "ls  …" because it is three lines
    // after trimming and blank middle lines count.
    return (first ?: "") + if (script.trim().lines().size > 1) "  …" else ""
}

/**
 * Searchable sheet of [snippets]. Picking one hands the row to [onPick].
 */
@Composable
fun SnippetPickerSheet(snippets: List<Snippet>, onDismiss: () -> Unit, onPick: (Snippet) -> Unit) {
    // The query lives only while the sheet stays composed, so reopening the sheet starts with an
    // empty search.
    var query by remember { mutableStateOf("") }
    // skipPartiallyExpanded opens the sheet at full height instead of stopping halfway.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Keel.colors.deck,
    ) {
        Column(Modifier.navigationBarsPadding()) {
            Text(
                "Run a snippet",
                style = MaterialTheme.typography.titleLarge,
                color = Keel.colors.ink,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
            KeelTextField(
                query, { query = it }, "Search", leadingIcon = Icons.Rounded.Search,
                imeAction = ImeAction.Search, modifier = Modifier.padding(16.dp),
            )
            // The filter is recomputed on each recomposition from the current query. Matching
            // ignores case, a blank query keeps every snippet, and a null folder never matches
            // because null == true is false.
            val shown = snippets.filter {
                query.isBlank() ||
                    it.label.contains(query, true) ||
                    it.script.contains(query, true) ||
                    it.folder?.contains(query, true) == true
            }
            // Two empty cases are told apart here: no snippets at all, and snippets that all fail
            // the filter, each with its own title and hint.
            if (shown.isEmpty()) {
                EmptyState(
                    Icons.Rounded.Code,
                    if (snippets.isEmpty()) "No snippets yet" else "No snippets match",
                    if (snippets.isEmpty()) "Save commands you type often in the Snippets tab." else "Try another word.",
                    Modifier.heightIn(max = 280.dp),
                )
            } else {
                // The height is capped so a long list scrolls inside the sheet.
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 480.dp)) {
                    // Rows are keyed by snippet id, so ids must be distinct within the list, since
                    // LazyColumn rejects duplicate keys. The key keeps each row tied to its
                    // snippet as the filter adds and removes rows.
                    items(shown, key = { it.id }) { s ->
                        KeelRow(
                            s.label,
                            subtitle = scriptPreview(s.script),
                            monoSubtitle = true,
                            leading = { Icon(Icons.Rounded.Code, contentDescription = null) },
                            onClick = { onPick(s) },
                            trailing = {
                                s.folder?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = Keel.colors.ink3) }
                            },
                            onClickLabel = "Run",
                        )
                    }
                }
            }
        }
    }
}

/**
 * Confirm dialog that runs [snippet]'s script: pass-through when it has no placeholders,
 * otherwise blanks to fill, prefilled with each placeholder's default. Shows the script and
 * any description. Renders nothing (and runs it immediately) for a placeholder-free script.
 * The confirm button uses [confirmText].
 */
@Composable
fun SnippetVariablesDialog(
    snippet: Snippet,
    onDismiss: () -> Unit,
    onRun: (String) -> Unit,
    confirmText: String = "Run",
) {
    // Parsing is redone only when the snippet's id or script changes, not on every recomposition
    // caused by typing.
    val vars = remember(snippet.id, snippet.script) { SnippetVars.parse(snippet.script) }
    if (vars.isEmpty()) {
        // Because the effect is keyed on the id, it fires once per snippet while composed, so
        // recompositions don't run the script again. The early return means no dialog is drawn.
        LaunchedEffect(snippet.id) { onRun(snippet.script) }
        return
    }
    // The map is seeded once per snippet id from the parsed placeholders, with a null default
    // becoming an empty string. The text fields write straight into this state map, which
    // recomposes both the fields and the preview.
    val values = remember(snippet.id) { mutableStateMapOf<String, String>().apply { vars.forEach { put(it.name, it.defaultValue.orEmpty()) } } }
    // This is true as soon as any field differs from its default, with a missing entry read as
    // empty. For example, default "main" edited to "dev" makes it dirty, and editing back to
    // "main" clears it again.
    val dirty = vars.any { (values[it.name] ?: "") != it.defaultValue.orEmpty() }
    // The lambda reads the state map when it runs, so fill gets a plain copy of the values as they
    // are at confirm time.
    val run = { onRun(SnippetVars.fill(snippet.script, values.toMap())) }
    KeelDialog(
        title = snippet.label,
        onDismiss = onDismiss,
        confirmLabel = confirmText,
        onConfirm = run,
        keepOnOutsideTap = dirty,
        content = {
            SnippetContext(snippet.description, snippet.script, values, snippet.autoRun)
            vars.forEachIndexed { i, v ->
                val last = i == vars.lastIndex
                // Only the last field submits from the keyboard: its Done action calls run, the
                // same as the confirm button, while earlier fields move on with Next.
                KeelTextField(
                    values[v.name] ?: "",
                    { values[v.name] = it },
                    label = v.name,
                    singleLine = true,
                    imeAction = if (last) ImeAction.Done else ImeAction.Next,
                    onImeAction = if (last) run else null,
                )
            }
        },
    )
}

/** Shows a snippet's [description], if any, above its script as it will run: literal text plain,
 *  filled placeholders highlighted, and unfilled ones shown by name in italic underline. */
@Composable
fun SnippetContext(description: String?, script: String, values: Map<String, String>, autoRun: Boolean?) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // A null or whitespace-only description shows nothing.
        description?.trim()?.takeIf { it.isNotEmpty() }?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium, color = Keel.colors.ink)
        }
        // Only an explicit false picks the paste wording; a null autoRun is treated like true.
        Text(
            if (autoRun == false) "Pastes this, for you to check, then press Enter:" else "Runs this:",
            style = MaterialTheme.typography.labelMedium,
            color = Keel.colors.ink2,
        )
        val body = SpanStyle(color = Keel.colors.ink, background = Keel.colors.signalSoft)
        val gap = SpanStyle(color = Keel.colors.signalText, fontStyle = FontStyle.Italic,
            textDecoration = TextDecoration.Underline)
        // The preview is capped at eight lines with an ellipsis, so a long script is cut short
        // here, while run still fills and passes the whole script.
        Text(
            buildAnnotatedString {
                // Pieces without a name are literal script text. A named piece with an empty
                // value, including a field the user has cleared, is drawn by its name instead of
                // as a blank.
                SnippetVars.pieces(script, values).forEach { p ->
                    if (p.name == null) append(p.text)
                    else if (p.text.isEmpty()) withStyle(gap) { append(p.name) }   // unfilled placeholder: its name, italic and underlined
                    else withStyle(body) { append(p.text) }           // a filled-in value, highlighted
                }
            },
            style = monoSmall,
            color = Keel.colors.ink,
            modifier = Modifier
                .fillMaxWidth()
                .background(Keel.colors.terminalBg, RoundedCornerShape(8.dp))
                .border(1.dp, Keel.colors.rigging, RoundedCornerShape(8.dp))
                .padding(horizontal = 10.dp, vertical = 8.dp),
            maxLines = 8,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
