/*
 * Shows and stores the Files settings: how files are listed, what a tap does for each kind of
 * file, and which grid pictures appear. FilesPrefsRoute reads the "ui" shared preferences into
 * plain values and passes them, with callbacks that write back, to FilesPrefsScreen.
 * rememberFilePrefs bumps a counter whenever one of these keys changes, and that counter makes the
 * route read the values again. So each choice goes from a callback into preferences, then through
 * the listener, and back to the screen as a new value. The screen's only state is which group's
 * tap dialog is open.
 */
package dev.keel.android.feature.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.keel.android.feature.sftp.ChoiceRow
import dev.keel.android.feature.sftp.FileGroup
import dev.keel.android.feature.sftp.FilePrefs
import dev.keel.android.feature.sftp.FileView
import dev.keel.android.feature.sftp.GridPictures
import dev.keel.android.feature.sftp.TapAction
import dev.keel.android.feature.sftp.TapChoiceDialog
import dev.keel.android.ui.components.KeelRow
import dev.keel.android.ui.components.KeelTopBar
import dev.keel.android.ui.components.SectionHeader
import dev.keel.android.ui.components.scrolls
import dev.keel.android.ui.theme.Keel

// The Files settings screen.

/**
 * The one line that sums up the Files settings: the view, and the tap action
 * when every kind of file shares one.
 */
internal fun filesSummary(view: FileView, taps: Map<FileGroup, TapAction>): String {
    val single = taps.values.toSet().singleOrNull()
    // toSet collapses duplicate actions, and singleOrNull returns one only when exactly one
    // distinct action exists, so an empty map or mixed actions both take the per-kind wording;
    // otherwise only the label's first character is lowered, e.g. "Open menu" gives "taps: open
    // menu".
    val tap =
        if (single != null) {
            "taps: " + single.label.replaceFirstChar { it.lowercase() }
        } else {
            "taps set per kind of file"
        }
    // Joins the two parts with a middle dot, e.g. "Grid view · taps set per kind of file".
    return "${view.label} view \u00B7 $tap"
}

/**
 * How files are shown, and the single tap.
 *
 * [topInsets] are the window insets of the top bar; null uses the top app
 * bar's defaults.
 */
@Composable
fun FilesPrefsScreen(
    view: FileView,
    taps: Map<FileGroup, TapAction>,
    pictures: GridPictures,
    onView: (FileView) -> Unit,
    onTap: (FileGroup, TapAction) -> Unit,
    onPictures: (GridPictures) -> Unit,
    onBack: () -> Unit,
    topInsets: WindowInsets? = null,
) {
    // Holds the group whose tap dialog is open; null means no dialog is shown.
    var editing by remember { mutableStateOf<FileGroup?>(null) }
    // Content insets are zeroed so the top bar handles its own insets and the column below adds
    // navigation-bar padding itself, instead of both being applied twice.
    Scaffold(
        containerColor = Keel.colors.hull,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = {
            KeelTopBar(
                title = "Files",
                onBack = onBack,
                windowInsets = topInsets ?: TopAppBarDefaults.windowInsets,
            )
        },
    ) { innerPadding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .scrolls()
                    .navigationBarsPadding()
                    .padding(bottom = 24.dp),
        ) {
            // Caps the settings at 720dp so rows don't stretch across wide screens.
            Column(modifier = Modifier.widthIn(max = 720.dp)) {
                SectionHeader("View")
                Column(modifier = Modifier.selectableGroup()) {
                    // One remembered handler per choice.
                    val details = remember(onView) { { onView(FileView.Details) } }
                    // A row is marked selected only when it matches the current view, so exactly
                    // one of the three is selected.
                    ChoiceRow("Details", "Type, size and date under each name", view == FileView.Details, details)
                    val list = remember(onView) { { onView(FileView.List) } }
                    ChoiceRow("List", "Names and sizes, more on the screen", view == FileView.List, list)
                    val grid = remember(onView) { { onView(FileView.Grid) } }
                    ChoiceRow("Grid", "Cards, with pictures of image files", view == FileView.Grid, grid)
                }
                SectionHeader("When you tap a file")
                Text(
                    "Folders always open. The menu is always on \u22EE beside each file, and a long press selects.",
                    color = Keel.colors.ink3,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                )
                // One row per FileGroup entry; a group missing from the map shows Menu, the same
                // default the dialog below is given.
                for (group in FileGroup.entries) {
                    // Opens the tap choice dialog for this kind of file.
                    val edit = remember(group) { { editing = group } }
                    KeelRow(
                        title = group.label,
                        subtitle = (taps[group] ?: TapAction.Menu).label,
                        actionLabel = "Change",
                        onAction = edit,
                    )
                }
                SectionHeader("Pictures in the grid")
                Text(
                    "Pictures of files on a server are downloaded to show them, up to 10 MB each. Files on this phone always show theirs.",
                    color = Keel.colors.ink3,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                )
                Column(modifier = Modifier.selectableGroup()) {
                    for (choice in GridPictures.entries) {
                        // Keyed on both the callback and the choice, so each row's lambda is
                        // rebuilt only when one of them changes.
                        val select = remember(onPictures, choice) { { onPictures(choice) } }
                        ChoiceRow(
                            choice.label,
                            choice.hint,
                            pictures == choice,
                            select,
                        )
                    }
                }
            }
        }
    }
    // The dialog sits outside the Scaffold and is composed only while a group is being edited.
    editing?.let { group ->
        // The dialog can be dismissed without making a choice.
        val pick = remember(onTap, group) { { action: TapAction -> onTap(group, action) } }
        // editing is a delegated state, so this lambda can be remembered once and still clears the
        // current value.
        val close = remember { { editing = null } }
        TapChoiceDialog(group, taps[group] ?: TapAction.Menu, false, pick, close)
    }
}

/** The UI preferences, with a counter that moves whenever a Files setting changes. */
@Composable
fun rememberFilePrefs(): Pair<SharedPreferences, Int> {
    val context = LocalContext.current
    // Android caches SharedPreferences by name, so this returns the same object on every
    // recomposition and the effect below is not restarted.
    val prefs = context.getSharedPreferences("ui", Context.MODE_PRIVATE)
    var version by remember { mutableIntStateOf(0) }
    // Registers the listener for as long as this composable stays in composition and removes it on
    // dispose; the onDispose lambda captures the listener, so it stays referenced while
    // registered.
    DisposableEffect(prefs) {
        val listener =
            SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                if (
                    key == "sftp.view" ||
                    key == "sftp.gridPictures" ||
                    FilePrefs.isTapKey(key)
                ) {
                    // Only the view, grid-picture and tap keys move the counter; changes to other
                    // keys in "ui" cause no re-read.
                    version++
                }
            }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    return prefs to version
}

/** The routed Files screen, wired to the real preferences. */
@Composable
fun FilesPrefsRoute(onDone: () -> Unit) {
    val (prefs, version) = rememberFilePrefs()
    // Each value is read again only when the counter changes; a missing key is passed as null, and
    // FilePrefs resolves it.
    val view = remember(version) { FilePrefs.view(prefs.getString("sftp.view", null)) }
    val taps = remember(version) { FilePrefs.taps { k -> prefs.getString(k, null) } }
    val pictures =
        remember(version) {
            FilePrefs.pictures(prefs.getString("sftp.gridPictures", null))
        }
    // apply updates the in-memory values at once and fires the change listener, so version moves
    // and the screen redraws without waiting for the disk write.
    val onView =
        remember(prefs) {
            { v: FileView -> prefs.edit().putString("sftp.view", v.name).apply() }
        }
    // The action is stored under FilePrefs.tapKey(g); the screen updates only if
    // FilePrefs.isTapKey accepts that key in the listener.
    val onTap =
        remember(prefs) {
            { g: FileGroup, a: TapAction ->
                prefs
                    .edit()
                    .putString(FilePrefs.tapKey(g), a.name)
                    .apply()
            }
        }
    val onPictures =
        remember(prefs) {
            { p: GridPictures -> prefs.edit().putString("sftp.gridPictures", p.name).apply() }
        }
    // onDone serves as the back action, and topInsets keeps its default, so the top bar uses the
    // app bar's standard insets.
    FilesPrefsScreen(view, taps, pictures, onView, onTap, onPictures, onDone)
}
