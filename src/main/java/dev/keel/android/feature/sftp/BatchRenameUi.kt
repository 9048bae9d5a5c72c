/*
 * Builds the Compose screen for planning a rename of many entries at once, as a list of steps that
 * runs through BatchRename before anything is renamed. BatchRenameDialog only places
 * BatchRenameForm inside a KeelDialog. The form holds the steps as state, maps the entries to
 * BatchRename.Item, runs applySteps and then planRows, and turns the rows into a summary that also
 * decides whether Rename is enabled. StepFields edits one step by building a changed copy and
 * passing it back through a setter that replaces that step by its index. Saved presets are kept in
 * a local list that is handed to onPresets after every save or delete.
 */
package dev.keel.android.feature.sftp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import dev.keel.android.terminal.readClipboard
import dev.keel.android.ui.components.KeelDialog
import dev.keel.android.ui.components.KeelDropdown
import dev.keel.android.ui.components.KeelIconButton
import dev.keel.android.ui.components.KeelTextField
import dev.keel.android.ui.components.QuietButton
import dev.keel.android.ui.components.SecondaryButton
import dev.keel.android.ui.components.Segmented
import dev.keel.android.ui.components.SwitchRow
import dev.keel.android.ui.theme.Keel
import dev.keel.android.ui.theme.monoMedium
import dev.keel.android.ui.theme.monoSmall
import dev.keel.core.sftp.BatchRename
import dev.keel.core.sftp.RenamePresets

/** How many rows of the preview the dialog lists; it says how many more it skips. */
const val RENAME_SHOWN = 100

/** A step's title, as the sheet shows it. */
internal fun stepTitle(s: BatchRename.Step): String = when (s) {
  is BatchRename.Step.Replace -> "Replace text"
  is BatchRename.Step.Regex -> "Replace with a regular expression"
  is BatchRename.Step.Remove -> "Remove characters"
  is BatchRename.Step.Clean -> "Tidy spaces and separators"
  is BatchRename.Step.ChangeCase -> "Change case"
  is BatchRename.Step.Insert -> "Add text"
  is BatchRename.Step.Move -> "Move or copy part of the name"
  is BatchRename.Step.Number -> "Number them"
  is BatchRename.Step.Date -> "Add the file’s date"
  is BatchRename.Step.Ext -> "Change the extension"
  is BatchRename.Step.Name -> "New name from a pattern"
  is BatchRename.Step.Names -> "Names from a list"
}

/**
 * Returns the summary line and whether the plan can be confirmed. A single INVALID, DUPLICATE or
 * TAKEN row blocks the whole batch, and the message quotes the first such row's target and reason.
 * Otherwise the OK rows are counted. For example, 5 rows with 3 OK and 2 SAME give "3 will be
 * renamed, 2 keep their names." and true.
 */
internal fun renameSummary(rows: List<BatchRename.Row>): Pair<String, Boolean> {
  val toRename = rows.count { it.status == BatchRename.Status.OK }
  val blocked = rows.filter {
    it.status == BatchRename.Status.INVALID ||
        it.status == BatchRename.Status.DUPLICATE ||
        it.status == BatchRename.Status.TAKEN
  }
  // This check runs before the OK count, so one unusable name disables confirm even when other
  // rows are fine.
  if (blocked.isNotEmpty()) {
    val first = blocked.first()
    val n = blocked.size
    val who = if (n == 1) "name" else "names"
    return "$n $who can’t be used, so nothing will be renamed. ${first.to}: ${first.why}" to false
  }
  // With no blocked rows and nothing OK, every row keeps its name, so there is nothing to confirm.
  if (toRename == 0) return "No name changes yet." to false
  // No row is blocked at this point, so every row that is not OK counts as keeping its name.
  val unchanged = rows.size - toRename
  return "$toRename will be renamed" +
      (if (unchanged > 0) ", $unchanged ${if (unchanged == 1) "keeps its name" else "keep their names"}." else ".") to true
}

/**
 * Plans a name change for several files at once. It opens empty: the operations are built one
 * at a time, each seeing what the step before it produced, with a live preview of every name
 * before anything is renamed.
 */
@Composable fun BatchRenameDialog(
  items: List<EntryUi>,
  folder: String,
  others: List<String>,
  onRename: (List<Pair<EntryUi, String>>) -> Unit,
  onDismiss: () -> Unit,
  presets: List<RenamePresets.Preset> = emptyList(),
  onPresets: (List<RenamePresets.Preset>) -> Unit = {},
) {
  // The trailing lambda is the frame. The form's "there are steps" flag becomes the dialog's
  // expanded state.
  BatchRenameForm(items, folder, others, onRename, onDismiss, presets, onPresets) {
      enabled, onConfirm, keep, content ->
    KeelDialog(
      title = "Rename ${items.size} items",
      onDismiss = onDismiss,
      confirmLabel = "Rename",
      onConfirm = onConfirm,
      confirmEnabled = enabled,
      expanded = keep,
      content = content,
    )
  }
}

/**
 * The rename plan itself, without any container: [frame] supplies one.
 *
 * [frame] is handed the [Boolean] enabled flag, the onConfirm callback, a flag that is set once
 * there are steps, and the content composable.
 *
 * `presets` are saved sequences, and [onPresets] persists the list after it changes: saving the
 * current one and deleting one are changes to it.
 */
@Composable fun BatchRenameForm(
  items: List<EntryUi>,
  folder: String,
  others: List<String>,
  onRename: (List<Pair<EntryUi, String>>) -> Unit,
  onDismiss: () -> Unit,
  presets: List<RenamePresets.Preset> = emptyList(),
  onPresets: (List<RenamePresets.Preset>) -> Unit = {},
  frame: @Composable (enabled: Boolean, onConfirm: () -> Unit, keep: Boolean, content: @Composable () -> Unit) -> Unit,
) {
  // The steps start empty each time the form enters composition, because remember has no key here.
  var steps by remember { mutableStateOf(emptyList<BatchRename.Step>()) }
  // This list is seeded from presets on first composition. After that, the dropdown shows this
  // local list and onPresets receives it.
  var saved by remember { mutableStateOf(presets) }
  // Holds the name of the preset applied last, or null. Delete acts on this name, and Save
  // proposes it as the default name.
  var chosen by remember { mutableStateOf<String?>(null) }
  // When null, the save field is hidden. When it holds a string, that string is the draft name
  // being typed.
  var saving by remember { mutableStateOf<String?>(null) }

  // Replaces the step at [i].
  fun set(i: Int, step: BatchRename.Step) {
    // Builds a new list so the state assignment triggers recomposition. i must be a current index.
    steps = steps.toMutableList().also { it[i] = step }
  }

  // For example, "/home/u/pics/" gives "pics". A root path trims to empty and falls back to "/".
  val folderName = folder.trimEnd('/').substringAfterLast('/').ifEmpty { "/" }
  val context = LocalContext.current

  // Keyed on items, so these specs are rebuilt only when the entry list changes, not on every step
  // edit.
  val itemSpecs = remember(items) {
    items.map {
      BatchRename.Item(
        name = it.name, isDir = it.kind == EntryKind.Dir, mtime = it.mtime,
        folder = folderName, folderPath = folder,
      )
    }
  }
  // The clock is read once and kept, so date tokens in the preview stay the same across
  // recompositions.
  val now = remember { System.currentTimeMillis() }
  // The steps are applied in list order, each to the previous step's output. The result is
  // recomputed only when the steps or specs change.
  val planned = remember(steps, itemSpecs) { BatchRename.applySteps(itemSpecs, steps, now) }
  val rows = remember(planned) {
    // The original names are passed in the same order as items. The confirm handler zips items
    // with rows, so both lists must stay aligned by index.
    BatchRename.planRows(items.map { it.name }, planned, others)
  }
  val (summary, canConfirm) = renameSummary(rows)

  // canConfirm is checked again inside the callback, so a confirm from the frame while blocked
  // does nothing.
  frame(canConfirm, {
    if (canConfirm) {
      // Only the rows that can be renamed are handed on.
      val changes = items.zip(rows)
        .filter { it.second.status == BatchRename.Status.OK }
        .map { (item, row) -> item to row.to }
      // onRename receives the pairs before onDismiss closes the container.
      onRename(changes)
      onDismiss()
    }
  }, steps.isNotEmpty()) {
    // The sequence, one configurable step at a time.
    steps.forEachIndexed { i, s ->
      Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each step shows a numbered title marked as a heading for accessibility, with a remove
        // button beside it.
        Row(verticalAlignment = Alignment.CenterVertically) {
          Text(
            "${i + 1}. ${stepTitle(s)}", Modifier.weight(1f).semantics { heading() },
            color = Keel.colors.ink, style = MaterialTheme.typography.titleSmall,
          )
          // The step is removed by position, so two identical steps can be removed one at a time.
          KeelIconButton(
            icon = Icons.Rounded.Close,
            contentDescription = "Remove step ${i + 1}: ${stepTitle(s)}",
            onClick = { steps = steps.filterIndexed { j, _ -> j != i } },
          )
        }
        // The item count is passed on because the Names step compares it with the number of listed
        // names. Every edit goes through set(i).
        StepFields(s, items.size) { set(i, it) }
        // stepProblem returns null when the step's settings are usable. Otherwise its message is
        // shown in coral under the fields.
        BatchRename.stepProblem(s)?.let { problem ->
          Text(problem, color = Keel.colors.coral, style = MaterialTheme.typography.bodySmall)
        }
        HorizontalDivider(color = Keel.colors.riggingSoft)
      }
    }

    // selected is always null, so this dropdown works as an add menu and never shows a current
    // choice.
    KeelDropdown(
      label = if (steps.isEmpty()) "Add a step" else "Add another step",
      options = StepKind.entries,
      selected = null,
      labelOf = { it.label },
      onSelect = { kind ->
        val made = kind.make()
        steps = steps + if (made is BatchRename.Step.Names) {
          // A new Names step is prefilled from the clipboard, with CRLF turned into LF and the
          // ends trimmed. An empty clipboard gives an empty list.
          made.copy(text = readClipboard(context).orEmpty().replace("\r\n", "\n").trim())
        } else {
          made
        }
      },
      helper = if (steps.isEmpty()) null
        else "Steps are applied in order, each to the result of the one before.",
      contentDescription = "Choose what to do to the names",
    )

    // A saved sequence can be applied outright, or start from one and be built on.
    if (saved.isNotEmpty()) {
      // Picking a preset replaces the whole step list rather than adding to it, and it closes any
      // save draft.
      KeelDropdown(
        label = "Saved steps",
        options = saved,
        selected = saved.firstOrNull { it.name == chosen },
        labelOf = { it.name },
        onSelect = {
          steps = it.steps
          chosen = it.name
          saving = null
        },
        contentDescription = "Use steps you saved before",
      )
    }

    // Save the current sequence, or remove the one that is applied now.
    if (steps.isNotEmpty() || chosen != null) {
      // A non-null draft shows the name field and its buttons. Otherwise the elvis branch shows
      // the Save and Delete buttons.
      saving?.let { proposed ->
        val name = proposed.trim()
        // Drafts are capped at 80 characters as they are typed.
        KeelTextField(
          value = proposed,
          onValueChange = { saving = it.take(80) },
          label = "Name for these steps",
          supporting = if (saved.any { it.name == name }) {
            "Saving replaces the “$name” you saved before."
          } else {
            "For example: Photos by date."
          },
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          // Save is enabled only with a non-blank name and at least one step. The saved name then
          // becomes chosen, so Delete targets it.
          SecondaryButton(
            "Save",
            onClick = {
              saved = RenamePresets.saved(saved, RenamePresets.Preset(name, steps))
              onPresets(saved)
              chosen = name
              saving = null
            },
            enabled = name.isNotEmpty() && steps.isNotEmpty(),
          )
          QuietButton("Don’t save", onClick = { saving = null })
        }
      } ?: FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (steps.isNotEmpty()) {
          // The draft starts from the chosen preset's name, or empty if there is none, so saving
          // again under that name takes one tap.
          SecondaryButton("Save these steps…", onClick = { saving = chosen.orEmpty() })
        }
        // Delete removes every preset with this name from the local list, persists the list, and
        // clears chosen. The current steps stay.
        chosen?.let { selected ->
          QuietButton(
            "Delete “$selected”",
            onClick = {
              saved = saved.filterNot { it.name == selected }
              onPresets(saved)
              chosen = null
            },
          )
        }
      }
    }

    // The result.
    Text(
      summary,
      color = if (canConfirm || rows.all {
          // The summary is neutral when the plan can be confirmed or every row is SAME or OK. This
          // covers "No name changes yet.", which would otherwise show in coral.
          it.status == BatchRename.Status.SAME || it.status == BatchRename.Status.OK
        }) Keel.colors.ink2 else Keel.colors.coral,
      style = MaterialTheme.typography.bodySmall,
    )
    Column {
      // Only the first RENAME_SHOWN rows are drawn, to keep the preview short.
      rows.take(RENAME_SHOWN).forEach { row ->
        HorizontalDivider(color = Keel.colors.riggingSoft)
        Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
          Text(row.from, color = Keel.colors.ink2, style = monoSmall)
          // A row that keeps its name shows no new name.
          if (row.status != BatchRename.Status.SAME) {
            Text("→ ${row.to}", color = Keel.colors.ink, style = monoSmall)
          }
          // A row's reason is shown only when its name changes. Any reason on a SAME row is not
          // displayed.
          if (row.why != null && row.status != BatchRename.Status.SAME) {
            Text(row.why!!, color = Keel.colors.coral, style = MaterialTheme.typography.bodySmall)
          }
        }
      }
      // For example, 130 rows show 100 entries and then "And 30 more."
      if (rows.size > RENAME_SHOWN) {
        Text(
          "And ${rows.size - RENAME_SHOWN} more.",
          color = Keel.colors.ink2, style = MaterialTheme.typography.bodySmall,
        )
      }
    }
  }
}

/**
 * A whole-number field: anything but digits and '-' is dropped as it is typed, and text that is
 * not a number counts as 0.
 */
@Composable private fun NumberField(
  label: String,
  value: Int,
  hint: String? = null,
  onChange: (Int) -> Unit,
) {
  // The field keeps its own text, so "" or "-" can stay on screen while the step holds 0. When
  // the text no longer reads as the step's value, it is seeded again from value.
  var text by remember { mutableStateOf(value.toString()) }
  if ((text.toIntOrNull() ?: 0) != value) text = value.toString()
  // Input is cut to nine characters, which keeps any parse inside Int range. Text such as "1-2" or
  // "-" fails to parse and reports 0.
  KeelTextField(
    value = text,
    onValueChange = {
      text = it.filter { c -> c.isDigit() || c == '-' }.take(9)
      onChange(text.toIntOrNull() ?: 0)
    },
    label = label,
    supporting = hint,
    keyboardType = KeyboardType.Number,
  )
}

/**
 * Shows the controls for one step, picked by its type. Each control calls set with a copy of the
 * step that has one field changed. count is used only by the Names branch.
 */
@Composable private fun StepFields(
  step: BatchRename.Step,
  count: Int,
  set: (BatchRename.Step) -> Unit,
) {
  when (step) {
    is BatchRename.Step.Replace -> {
      KeelTextField(
        step.find, { set(step.copy(find = it)) }, label = "Find",
        supporting = "Taken as written: a dot or a star is just that character.",
      )
      KeelTextField(
        step.with, { set(step.copy(with = it)) }, label = "Replace with",
        supporting = "Empty: the text is removed.",
      )
      SwitchRow(
        "Match upper and lower case", step.matchCase, { set(step.copy(matchCase = it)) },
      )
      SwitchRow(
        "Only the first one in each name", step.firstOnly, { set(step.copy(firstOnly = it)) },
      )
    }
    is BatchRename.Step.Regex -> {
      KeelTextField(
        step.pattern, { set(step.copy(pattern = it)) }, label = "Pattern",
        supporting = "A regular expression, such as (\\d{4})-(\\d{2}).", monospace = true,
      )
      KeelTextField(
        step.with, { set(step.copy(with = it)) }, label = "Replace with",
        supporting = "\$1, \$2… stand for the groups.", monospace = true,
      )
      SwitchRow(
        "Match upper and lower case", step.matchCase, { set(step.copy(matchCase = it)) },
      )
    }
    is BatchRename.Step.Insert -> {
      KeelTextField(
        step.text, { set(step.copy(text = it)) }, label = "Text",
        supporting = "May hold {n:3} (a counter), {date}, {folder}, {ext}.",
      )
      Segmented(
        options = Place.entries,
        selected = if (step.at == BatchRename.Where.End) Place.END else Place.START,
        label = { it.label },
        onSelected = { set(step.copy(at = if (it == Place.END) BatchRename.Where.End else BatchRename.Where.Start)) },
      )
    }
    is BatchRename.Step.Move -> {
      // The Segmented options are the booleans themselves: true stands for the first characters
      // and false for the last.
      val front = listOf(true, false)
      Segmented(
        options = front,
        selected = step.fromStart,
        label = { if (it) "The first characters" else "The last characters" },
        onSelected = { set(step.copy(fromStart = it)) },
      )
      // Negative counts are clamped to 0 before they reach the step.
      NumberField("How many", step.count) { set(step.copy(count = it.coerceAtLeast(0))) }
      Segmented(
        options = Place.entries,
        selected = if (step.to == BatchRename.Where.Start) Place.START else Place.END,
        label = { if (it == Place.START) "To the start" else "To the end" },
        onSelected = { set(step.copy(to = if (it == Place.START) BatchRename.Where.Start else BatchRename.Where.End)) },
      )
      SwitchRow(
        "Copy them: they stay where they are too", step.copy,
        { set(step.copy(copy = it)) },
      )
    }
    is BatchRename.Step.Number -> {
      Segmented(
        options = Place.entries,
        selected = if (step.at == BatchRename.Where.Start) Place.START else Place.END,
        label = { it.label },
        onSelected = { set(step.copy(at = if (it == Place.START) BatchRename.Where.Start else BatchRename.Where.End)) },
      )
      // The start number is not clamped, so negative starts reach the step as typed.
      NumberField("Start at", step.start) { set(step.copy(start = it)) }
      KeelDropdown(
        label = "Written as", options = BatchRename.NumberAs.entries, selected = step.how,
        labelOf = {
          when (it) {
            BatchRename.NumberAs.DECIMAL -> "1, 2, 3"
            BatchRename.NumberAs.LETTERS -> "a, b, c"
            BatchRename.NumberAs.LETTERS_UPPER -> "A, B, C"
            BatchRename.NumberAs.ROMAN -> "i, ii, iii"
            BatchRename.NumberAs.ROMAN_UPPER -> "I, II, III"
            BatchRename.NumberAs.HEX -> "Hex: 9, a, b"
            BatchRename.NumberAs.HEX_UPPER -> "Hex: 9, A, B"
          }
        },
        onSelect = { set(step.copy(how = it)) },
      )
      // Digits are clamped to 0–12. For example, 3 pads 1 to 001.
      NumberField(
        "Digits", step.pad, hint = "3 gives 001, 002, 003.",
      ) { set(step.copy(pad = it.coerceIn(0, 12))) }
      KeelTextField(
        step.sep, { set(step.copy(sep = it)) },
        label = "Between the name and the number",
        supporting = "A space, a dash, or nothing.",
      )
    }
    is BatchRename.Step.Date -> {
      Segmented(
        options = Place.entries,
        selected = if (step.atStart) Place.START else Place.END,
        label = { it.label },
        onSelected = { set(step.copy(atStart = it == Place.START)) },
      )
      KeelTextField(
        step.format, { set(step.copy(format = it)) }, label = "Format",
        supporting = "YYYY MM DD hh mm ss stand for the parts: YYYY-MM-DD gives 2026-11-11.",
        monospace = true,
      )
      SwitchRow("Use today’s date, not the file’s", step.today, { set(step.copy(today = it)) })
    }
    is BatchRename.Step.ChangeCase -> {
      Segmented(
        options = BatchRename.Case.entries,
        selected = step.to,
        label = {
          when (it) {
            BatchRename.Case.LOWER -> "lower"
            BatchRename.Case.UPPER -> "UPPER"
            BatchRename.Case.TITLE -> "Title"
            BatchRename.Case.SENTENCE -> "Sentence"
          }
        },
        onSelected = { set(step.copy(to = it)) },
      )
    }
    is BatchRename.Step.Remove -> {
      // Both counts are clamped to at least 0.
      NumberField(
        "From the start, this many characters", step.first,
      ) { set(step.copy(first = it.coerceAtLeast(0))) }
      NumberField(
        "From the end, this many characters", step.last,
      ) { set(step.copy(last = it.coerceAtLeast(0))) }
      KeelTextField(
        step.chars, { set(step.copy(chars = it)) },
        label = "These characters, wherever they are",
        supporting = "For example _- removes every underscore and dash.",
      )
      KeelTextField(
        step.cropBefore, { set(step.copy(cropBefore = it)) },
        label = "Everything before this text",
        supporting = "The text itself stays.",
      )
      KeelTextField(
        step.cropAfter, { set(step.copy(cropAfter = it)) },
        label = "Everything after this text",
      )
      SwitchRow("Digits", step.digits, { set(step.copy(digits = it)) })
      SwitchRow("Accents (é becomes e)", step.accents, { set(step.copy(accents = it)) })
      SwitchRow("Symbols such as ( ) ! #", step.symbols, { set(step.copy(symbols = it)) })
    }
    is BatchRename.Step.Clean -> {
      KeelDropdown(
        label = "Spaces, underscores, dashes and dots",
        options = BatchRename.Separators.entries,
        selected = step.separators,
        labelOf = {
          when (it) {
            BatchRename.Separators.KEEP -> "Leave as they are"
            BatchRename.Separators.SPACE -> "All become spaces"
            BatchRename.Separators.UNDERSCORE -> "All become underscores"
            BatchRename.Separators.DASH -> "All become dashes"
            BatchRename.Separators.DOT -> "All become dots"
          }
        },
        onSelect = { set(step.copy(separators = it)) },
        helper = "Doubled ones become single, and the ends are trimmed.",
      )
      SwitchRow(
        "A space before each capital that starts a word", step.wordSpace,
        { set(step.copy(wordSpace = it)) },
        description = "MyHolidayPhoto becomes My Holiday Photo.",
      )
    }
    is BatchRename.Step.Ext -> {
      KeelDropdown(
        label = "Extension",
        options = BatchRename.ExtTo.entries,
        selected = step.to,
        labelOf = {
          when (it) {
            BatchRename.ExtTo.LOWER -> "Make it lower case (.JPG to .jpg)"
            BatchRename.ExtTo.UPPER -> "Make it upper case"
            BatchRename.ExtTo.REMOVE -> "Remove it"
            BatchRename.ExtTo.SET -> "Change it to…"
            BatchRename.ExtTo.ADD -> "Add another after it…"
          }
        },
        onSelect = { set(step.copy(to = it)) },
      )
      // The value field appears only for SET and ADD. Switching to another option keeps value in
      // the copy, but hides it.
      if (step.to == BatchRename.ExtTo.SET || step.to == BatchRename.ExtTo.ADD) {
        KeelTextField(
          step.value, { set(step.copy(value = it)) }, label = "Extension",
          supporting = "Without the dot: jpg, bak.", monospace = true,
        )
      }
    }
    is BatchRename.Step.Name -> {
      KeelTextField(
        step.template, { set(step.copy(template = it)) }, label = "Pattern",
        supporting = "{n:3} a counter (001), {name} the old name, {folder}, {date}, {date:YYYYMMDD}, {today}. The extension is kept.",
        monospace = true,
      )
    }
    is BatchRename.Step.Names -> {
      // The number of names that listNames finds is compared with the item count to choose the
      // message and whether to highlight it.
      val listed = BatchRename.listNames(step.text).size
      val message: String
      val signal: Boolean
      // For example, 5 names for 8 items gives "the last 3 have none" with the signal colour, and
      // 10 names for 8 items gives "the last 2 aren't used".
      when {
        listed == 0 -> {
          message = "Paste the names, one per line: the first item gets the first name, and so on, in the order they're listed below."
          signal = false
        }
        listed == count -> {
          message = "$listed names for $count items."
          signal = false
        }
        listed < count -> {
          message = "$listed ${if (listed == 1) "name" else "names"} for $count items: the last " +
              "${count - listed} have none."
          signal = true
        }
        else -> {
          message = "$listed names for $count items: the last ${listed - count} aren't used."
          signal = true
        }
      }
      // A plain multi-line field of 3 to 10 lines is used here, so pasted lists stay readable.
      OutlinedTextField(
        value = step.text,
        onValueChange = { set(step.copy(text = it)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Names") },
        minLines = 3,
        maxLines = 10,
        textStyle = monoMedium,
      )
      // A count mismatch is shown in the signal colour, and a match or an empty list in the
      // neutral one.
      Text(
        message,
        style = MaterialTheme.typography.bodySmall,
        color = if (signal) Keel.colors.signalText else Keel.colors.ink2,
      )
      SwitchRow(
        "Keep each item's extension", step.keepExt, { set(step.copy(keepExt = it)) },
        description = "Unless the name already ends with it.",
      )
    }
  }
}
