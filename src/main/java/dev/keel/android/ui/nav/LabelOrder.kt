/*
 * Compares lowercased labels, so "alpha" and "Alpha" compare equal.
 */
package dev.keel.android.ui.nav

import dev.keel.core.model.Host

/** Orders hosts by label, case-insensitively. */
internal object LabelOrder : Comparator<Host> {
    override fun compare(a: Host, b: Host): Int =
        compareValues(a.label.lowercase(), b.label.lowercase())
}
