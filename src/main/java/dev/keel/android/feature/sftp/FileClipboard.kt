/*
 * Holds at most one staged cut or copy as an observable value: set replaces any earlier clip,
 * clear empties it, and collectors of clip see each change.
 */
package dev.keel.android.feature.sftp

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// The in-app explorer clipboard: a "cut"/"copy" staged from one pane, pasted into another.
// Only metadata is held here, no file contents.
class FileClipboard {

    data class Clip(
        val hostId: String,         // which connection the paths belong to
        val hostLabel: String,      // display label of that connection
        val paths: List<String>,
        val names: List<String>,    // basenames, parallel to `paths`
        val cut: Boolean,           // cut → the paste moves; copy → both stay
        // Scanned bytes / folder count at cut/copy. 0/0 = not scanned.
        val bytes: Long = 0,
        val folders: Int = 0,
    ) {
        /**
         * A single name shows as itself, otherwise the count: three names give "3 items", and an
         * empty list gives "0 items".
         */
        val what: String get() = if (names.size == 1) names[0] else "${names.size} items"
    }

    private val _clip = MutableStateFlow<Clip?>(null)
    val clip: StateFlow<Clip?> = _clip.asStateFlow()

    fun set(clip: Clip) { _clip.value = clip }
    fun clear() { _clip.value = null }
}
