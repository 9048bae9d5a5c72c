/*
 * Records remote file operations that can be undone, as a closed set of variants that each hold
 * the paths an undo needs and the text shown for it.
 */
package dev.keel.android.feature.sftp

// ── Undo ──────────────────────────────────────────────────────────────────

sealed interface UndoOp {
    /**
     * Renamed fixes this text, Created requires it, and Moved and Bundled give it a default.
     */
    val label: String

    /** A single remote rename from `from` to `to`. */
    data class Renamed(val from: String, val to: String) : UndoOp {
        /**
         * This is a getter, not a constructor property, so it is left out of equals, hashCode and
         * copy.
         */
        override val label: String get() = "Undo rename"
    }

    /**
     * A sequence of remote moves (`from → to` pairs). [label] defaults to "Undo move".
     */
    data class Moved(
        val moves: List<Pair<String, String>>,
        override val label: String = "Undo move",
    ) : UndoOp

    /**
     * Created files/dirs, given by their paths.
     */
    data class Created(val paths: List<String>, override val label: String) : UndoOp

    /**
     * A new folder [dir] combined with the [moves] made into it, undone in one step.
     */
    data class Bundled(val dir: String, val moves: List<Pair<String, String>>, override val label: String = "Undo new folder") : UndoOp
}
