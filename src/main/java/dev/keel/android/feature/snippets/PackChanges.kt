/*
 * Holds a pack's changes, where removals are plain strings rather than Snippet objects.
 */
package dev.keel.android.feature.snippets

import dev.keel.core.model.Snippet

/** The snippets a pack adds, updates and removes. */
data class PackChanges(val add: List<Snippet>, val update: List<Snippet>, val remove: List<String>) {
    /**
     * For example, 2 adds, 1 update and 3 removals give 6.
     */
    val count get() = add.size + update.size + remove.size
}
