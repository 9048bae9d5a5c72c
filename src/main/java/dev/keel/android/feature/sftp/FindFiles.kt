/*
 * Provides a search over a remote folder tree, with a dialog form for name words or a pattern,
 * kind, age and size, and a list of the hits. FindFiles holds the form and the running search,
 * turns the form into a Search.Query and runs the caller's search function in a coroutine that
 * reports progress as it goes. It passes its action label, handlers and content to a
 * caller-supplied frame; FindFilesDialog uses that frame to put everything in an AlertDialog. Each
 * hit row is marked with the matched words through marked, and findSummary puts the finished
 * result into sentences.
 */
package dev.keel.android.feature.sftp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import dev.keel.android.ui.components.KeelDropdown
import dev.keel.android.ui.components.KeelTextField
import dev.keel.android.ui.components.LiveAnnouncement
import dev.keel.android.ui.components.Segmented
import dev.keel.android.ui.formatBytes
import dev.keel.android.ui.relativeTime
import dev.keel.android.ui.theme.Keel
import dev.keel.android.ui.theme.monoSmall
import dev.keel.core.sftp.FileEntry
import dev.keel.core.sftp.FileType
import dev.keel.core.sftp.NameSearch
import dev.keel.core.sftp.Search

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Most hit rows drawn at once; findSummary's "first 200" sentence repeats this number as text.
 */
const val FIND_SHOWN = 200

/**
 * Finds files under [folder] by name, kind, age and size, shown in a dialog.
 */
@Composable
fun FindFilesDialog(
  folder: String,
  hidden: Boolean,
  search: suspend (Search.Query, (Int, Int) -> Unit) -> Search.Result,
  onOpen: (String) -> Unit,
  onDismiss: () -> Unit,
) {
  // The frame gets the action label, the action, dismiss, a dirty flag and the content. While
  // dirty, a tap outside or back press is ignored, so a typed name or a result is only closed by
  // the Close button.
  FindFiles(folder, hidden, search, onOpen, onDismiss) { action, onAction, dismiss, dirty, content ->
    AlertDialog(
      onDismissRequest = { if (!dirty) dismiss() },
      confirmButton = { TextButton(onClick = onAction) { Text(action) } },
      dismissButton = { TextButton(onClick = dismiss) { Text("Close") } },
      text = { Column { content() } },
    )
  }
}

/**
 * The frame decides where this content sits. Its dismiss callback stops any running search before
 * calling onDismiss.
 */
@Composable
fun FindFiles(
  folder: String,
  hidden: Boolean,
  search: suspend (Search.Query, (Int, Int) -> Unit) -> Search.Result,
  onOpen: (String) -> Unit,
  onDismiss: () -> Unit,
  frame: @Composable (String, () -> Unit, () -> Unit, Boolean, @Composable () -> Unit) -> Unit,
) {
  // ──── What to find ────
  var query by remember { mutableStateOf("") }
  // Each filter starts at ANY and is sent as that value's own fields in the query.
  var kind by remember { mutableStateOf(FindKind.ANY) }
  var changed by remember { mutableStateOf(FindWhen.ANY) }
  var size by remember { mutableStateOf(FindSize.ANY) }

  // ──── The running search and its outcome ────
  var pulse by remember { mutableStateOf<String?>(null) }
  // The trimmed text of the last run, kept so the summary quotes what was searched even after the
  // field is edited.
  var asked by remember { mutableStateOf("") }
  var failure by remember { mutableStateOf<String?>(null) }
  // Cleared at the start of each run, so a stale result never shows beside a new search.
  var result by remember { mutableStateOf<Search.Result?>(null) }

  // Jobs launched here are cancelled when this composable leaves the composition.
  val scope = rememberCoroutineScope()

  // Replacing or dismissing the search stops the running one rather than
  // leaving it walking and counting into a dialog that is gone.
  var running by remember { mutableStateOf<Job?>(null) }
  // Clearing pulse at once turns the button back to Find without waiting for the cancelled job to
  // reach its finally.
  fun stop() {
    running?.cancel()
    pulse = null
  }

  // Starts a fresh search, cancelling the previous one first.
  fun go() {
    running?.cancel()
    val now = System.currentTimeMillis()
    val days = changed.days
    // Days become a millisecond span; for example 7 days gives 7 × 86,400,000 = 604,800,000.
    val dayMillis = days?.let { it * 86_400_000L }
    val text = query.trim()
    // The span fills exactly one of the two time bounds, now minus the span: the first when
    // changed is not older, the second when it is. With ANY, days is null and both are null. An
    // empty name is sent as null.
    val q =
      Search.Query(
        text.ifEmpty { null },
        kind.kind,
        size.min,
        size.max,
        dayMillis?.takeUnless { changed.older }?.let { now - it },
        dayMillis?.takeIf { changed.older }?.let { now - it },
        hidden,
      )
    asked = text
    result = null
    failure = null
    pulse = "Looking…"
    running =
      scope.launch {
        // The progress callback sets pulse to folders looked in and hits so far, for example
        // "Looked in 1 folder, 3 found so far…".
        try {
          result =
            search(q) { folders, found ->
              pulse = "Looked in $folders ${if (folders == 1) "folder" else "folders"}, $found found so far…"
            }
        } catch (e: CancellationException) {
          // Cancellation is rethrown so that Stop, a new run or leaving the screen is never shown
          // as a failure.
          throw e
        } catch (e: Exception) {
          // Any other error becomes the failure text, with a fixed sentence when the exception has
          // no message.
          failure = e.message ?: "The search couldn't finish."
        } finally {
          // Runs on success, failure and cancellation alike.
          pulse = null
        }
      }
  }

  // A search counts as running exactly while pulse holds progress text.
  val finding = pulse != null

  // The action reads pulse when clicked, so the same button stops a running search or starts one.
  // The flag marks the form dirty when a name is typed or a result is shown.
  frame(
    if (finding) "Stop" else "Find",
    { if (pulse != null) stop() else go() },
    {
      stop()
      onDismiss()
    },
    query.isNotEmpty() || result != null,
  ) {
    // The folder being searched.
    Text(
      folder,
      style = monoSmall,
      color = Keel.colors.ink2,
      overflow = TextOverflow.Ellipsis,
      maxLines = 2,
    )

    // The keyboard's search key starts a run just like Find.
    KeelTextField(
      query,
      { query = it },
      label = "Name",
      placeholder =
        "Words from the name or its folder, in any order; a small typo is forgiven. " +
          "Or a pattern: *.log. Empty: any name.",
      imeAction = ImeAction.Search,
      onImeAction = ::go,
    )

    // Kind is chosen with a segmented control, and age and size from dropdowns.
    Segmented(FindKind.entries, kind, { it.label }) { kind = it }

    KeelDropdown(
      "Changed",
      FindWhen.entries,
      changed,
      { it.label },
      { changed = it },
    )
    KeelDropdown(
      "Size",
      FindSize.entries,
      size,
      { it.label },
      { size = it },
      helper = if (size != FindSize.ANY) "A size leaves folders out." else null,
    )

    // The state in words, so a run with nothing in it says what was looked at
    // and a failure says that it failed.
    val status =
      pulse
        ?: failure?.let { "Couldn't finish the search: $it" }
        ?: result?.let { findSummary(it, asked) }
        ?: if (hidden) {
          "Looks in this folder and every folder inside it, hidden ones included."
        } else {
          "Looks in this folder and every folder inside it. Hidden ones are left " +
            "out: show hidden files to look there too."
        }
    // Failure text is shown in the coral colour, all other states in ink2.
    Text(
      status,
      style = MaterialTheme.typography.bodySmall,
      color = if (failure != null) Keel.colors.coral else Keel.colors.ink2,
    )
    // Announced only once a run ends with a result or a failure, not on every progress update.
    if (!finding && (result != null || failure != null)) LiveAnnouncement(status)

    result?.let { shown ->
      Column {
        for (entry in shown.hits.take(FIND_SHOWN)) {
          HorizontalDivider(color = Keel.colors.riggingSoft)
          // A hit opens where it is: a folder itself, a file in its folder.
          FindRow(entry, folder, shown.words) {
            stop()
            val listed =
              if (entry.type == FileType.DIR) entry.path else entry.path.substringBeforeLast('/').ifEmpty { "/" }
            onOpen(listed)
            onDismiss()
          }
        }
      }
    }
  }
}

/**
 * [text] with the parts that match [words] in bold and underlined.
 */
fun marked(text: String, words: List<String>): AnnotatedString =
  buildAnnotatedString {
    // markWords gives text parts in order, each with a flag saying whether it matched.
    for ((part, bold) in NameSearch.markWords(text, words)) {
      if (bold) {
        withStyle(SpanStyle(fontWeight = FontWeight.Bold, textDecoration = TextDecoration.Underline)) { append(part) }
      } else {
        append(part)
      }
    }
  }

/**
 * One hit: its name, the folder it is in relative to the searched one, and
 * its size or kind with its age; the matched words are marked.
 */
@Composable
private fun FindRow(
  entry: FileEntry,
  folder: String,
  words: List<String>,
  onClick: () -> Unit,
) {
  // The hit's parent path relative to the searched folder; for folder "/srv" and hit
  // "/srv/logs/a.log" it is "/logs", and for a hit directly in the folder it is empty.
  val where = entry.path.substringBeforeLast('/').removePrefix(folder)
  // A folder shows "Folder" and a file its formatted size, followed by its age; any null part is
  // dropped.
  val contents =
    listOfNotNull(if (entry.type == FileType.DIR) "Folder" else formatBytes(entry.size), relativeTime(entry.mtime))
      .joinToString("")

  Column(
    Modifier.fillMaxWidth()
      .clickable(
        onClickLabel =
          if (entry.type == FileType.DIR) "Open this folder" else "Open its folder",
        role = Role.Button,
        onClick = onClick,
      )
      .padding(vertical = 10.dp),
  ) {
    Text(
      marked(if (entry.type == FileType.DIR) "${entry.name}/" else entry.name, words),
      style = MaterialTheme.typography.bodyMedium,
      color = Keel.colors.ink,
    )
    // The second line appears only for hits in a subfolder.
    if (where.isNotEmpty()) {
      Text(marked(where, words), style = monoSmall, color = Keel.colors.ink2)
    }
    Text(contents, style = MaterialTheme.typography.bodySmall, color = Keel.colors.ink2)
  }
}

/**
 * The whole result in sentences: what matched, the correction and the near
 * matches, what was cut, how many folders were looked in, and how many
 * couldn't be read.
 */
fun findSummary(result: Search.Result, asked: String): String =
  buildList {
    // Sentences are collected in order and joined with spaces.
    val n = result.hits.size
    add(
      when {
        n == 0 -> "Nothing matches."
        // When hits were cut, the list is called the best when the query had words and the first
        // otherwise.
        result.truncated ->
          "More than $n found; these are the ${if (result.words.isEmpty()) "first" else "best"} $n."
        else -> "$n found."
      },
    )
    // A correction is quoted together with the text of the last run.
    result.correction?.let { add("No matches for “$asked$it” was searched instead, from the names here.") }
    if (result.fuzzy > 0) {
      add(
        if (result.fuzzy == n) {
          // When every hit is near, the sentence depends on whether there is one or several;
          // otherwise the near ones are described as the last ones in the list, for example "The
          // last 3 are near matches".
          if (n == 1) "It is a near match: a word one letter off." else "They are near matches: a word one letter off."
        } else {
          "The last ${result.fuzzy} ${if (result.fuzzy == 1) "is a near match" else "are near matches"}: a word one letter off."
        },
      )
    }
    // Added only when more hits came back than rows are drawn.
    if (n > FIND_SHOWN) add("Showing the first 200; add a word to narrow it.")
    add("Looked in ${result.folders} ${if (result.folders == 1) "folder" else "folders"}.")
    // Mentioned only when at least one could not be read.
    if (result.unreadable > 0) add("${result.unreadable} couldn't be read.")
  }
    .joinToString(" ")
