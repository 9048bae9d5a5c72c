/*
 * Sorts known hosts by name without regard to case, so upper- and lower-case names interleave
 * alphabetically.
 */
package dev.keel.android.feature.settings

import dev.keel.core.model.KnownHost
import java.util.Locale
import kotlin.comparisons.compareValues

// Orders known hosts by their lower-cased host name.
class KnownHostHostComparator : Comparator<KnownHost> {
    override fun compare(a: KnownHost, b: KnownHost): Int {
        // Locale.ROOT keeps the lower-casing the same under every device locale. Only host is
        // compared, so entries that differ only by port tie.
        return compareValues(a.host.lowercase(Locale.ROOT), b.host.lowercase(Locale.ROOT))
    }
}
