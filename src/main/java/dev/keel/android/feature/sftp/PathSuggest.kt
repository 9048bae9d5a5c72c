/*
 * Offers folder-name completions beneath a path field as the user types. The text is split at its
 * last slash into a directory part and a partial name, and the directory is resolved against the
 * current location. After a short pause, that location's folder names are fetched through the
 * supplied lookup, cached per absolute path, then filtered and ordered against the partial name.
 * Picking a row hands back the directory part plus the chosen name and a trailing slash, so the
 * next round lists that folder's children.
 */
package dev.keel.android.feature.sftp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.keel.android.ui.theme.Keel
import dev.keel.android.ui.theme.monoSmall
import dev.keel.core.sftp.Moves

import kotlinx.coroutines.delay

/**
 * Everything up to and including the last slash is the directory part; the rest is the stem. For
 * example, "/srv/ap" gives "/srv/" and "ap", "app" gives "" and "app", and "/srv/" gives "/srv/"
 * and an empty stem, which matches every folder.
 */
internal fun splitTyped(text: String): Pair<String, String> {
    val slash = text.lastIndexOf('/')
    if (slash < 0) return "" to text
    return text.substring(0, slash + 1) to text.substring(slash + 1)
}


/**
 * Dot-names are kept only when the stem itself starts with a dot, and matching ignores case. For
 * stem "Ap" with names "apps", "App" and ".ap", the result is "App" then "apps".
 */
internal fun folderMatches(names: List<String>, stem: String): List<String> =
    names
        .filter { if (!stem.startsWith(".") && it.startsWith(".")) false else it.startsWith(stem, ignoreCase = true) }
        // Case-exact prefix matches first, then alphabetical.
        .sortedWith(compareBy<String> { !it.startsWith(stem) }.thenBy(String.CASE_INSENSITIVE_ORDER) { it })


/**
 * A null result means no lookup at all. An empty directory part means the current location; any
 * other part goes to Moves.resolve with here and "/".
 */
internal fun lookIn(dir: String, here: String): String? =
    if (dir.startsWith("~")) null
    else if (dir.isEmpty()) here else Moves.resolve(dir, here, "/")


/** Folder suggestions under [text], read as a folder path being typed: completes one folder at a
 *  time, `/srv/ap` to `/srv/app/`. Silent for `~` paths, shows every match for an empty stem, and
 *  hides once the stem equals the only match.
 */
@Composable
internal fun FolderSuggestions(
    text: String,
    here: String,
    folders: suspend (String) -> List<String>,
    onPick: (String) -> Unit,
    max: Int = 6,
) {
    val (dirPart, namePart) = splitTyped(text)
    val target = lookIn(dirPart, here)
    // Remembered across recompositions, so going back to a folder already listed reuses its names
    // without calling folders again.
    val cache = remember { HashMap<String, List<String>>() }
    // Pairs the names with the location they came from, which the check below compares against
    // target.
    val state = remember { mutableStateOf<Pair<String, List<String>>?>(null) }
    // Keyed on target alone, so typing within the same folder does not restart it, while a new
    // directory cancels any pending pause or lookup.
    LaunchedEffect(target) {
        val abs = target ?: return@LaunchedEffect
        // Pause before looking up, so a run of keystrokes asks once and not once per key.
        delay(150)
        cache[abs]?.let { state.value = abs to it; return@LaunchedEffect }
        // A failed lookup counts as an empty folder and is cached like one.
        val names = runCatching { folders(abs) }.getOrDefault(emptyList())
        cache[abs] = names
        state.value = abs to names
    }
    // Trust the names only for the location we asked about, so they cannot flash another
    // folder's names while the new ones are in flight.
    val matches = state.value?.takeIf { it.first == target }?.let { folderMatches(it.second, namePart) }.orEmpty()
    // The equality test is case-exact, so typing "App" when the only match is "app" still shows
    // that row.
    if (matches.isEmpty() || (matches.size == 1 && matches[0] == namePart)) return
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(0.dp)) {
        matches.take(max).forEach { name ->
            // The name can be wider than the column; it truncates rather than wraps, so the label
            // must not ask the row to grow another line for it, which is why the line is pinned.
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .clickable(role = Role.Button, onClickLabel = "Use $name") {
                        // Reuses the directory part exactly as typed rather than the resolved
                        // location, so relative text stays relative.
                        onPick("$dirPart$name/")
                    }
                    .padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Rounded.Folder,
                    null,
                    Modifier.size(18.dp),
                    tint = Keel.colors.signalText,
                )
                Text(
                    name,
                    style = monoSmall,
                    color = Keel.colors.ink,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
        // For example, nine matches with max 6 show six rows and "3 more; keep typing".
        if (matches.size > max) {
            Text(
                "${matches.size - max} more; keep typing",
                style = MaterialTheme.typography.bodySmall,
                color = Keel.colors.ink3,
                modifier = Modifier.padding(start = 4.dp, top = 2.dp),
            )
        }
    }
}
