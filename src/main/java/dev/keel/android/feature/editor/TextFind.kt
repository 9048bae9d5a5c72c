/*
 * Finds, counts and replaces literal occurrences of a query in a string. findAll yields ranges in
 * ascending start order, which matchFrom's binary search depends on, and countText labels a
 * position in that list.
 */
package dev.keel.android.feature.editor

import java.util.Locale

/**
 * In-document find and replace -- the pure core of it. Matching is literal:
 * the query is escaped, so `index.html` or `a.b` finds those exact characters
 * rather than meaning something.
 */
object TextFind {

    // Matches past this are not collected; the count is then shown with a "+".
    const val MAX_MATCHES = 10_000

    /**
     * more is true only when a further non-empty match existed beyond the ranges kept in matches.
     */
    data class Found(val matches: List<IntRange>, val more: Boolean)

    /**
     * findAll and replaceAll share this escaped pattern, so they agree on what counts as a match,
     * case folding included.
     */
    private fun finder(query: String, matchCase: Boolean): Regex =
        if (matchCase) Regex(Regex.escape(query)) else Regex(Regex.escape(query), RegexOption.IGNORE_CASE)

    /**
     * Every match as a range **of [text]**, in 0-based offsets. [Regex.escape],
     * not the case-insensitive flag alone: "a.b" must find the three literal
     * characters, "." is not a wildcard here.
     *
     * Zero-length matches are dropped; the empty query is already excluded, so
     * this is a guard rather than a case.
     */
    fun findAll(text: String, query: String, matchCase: Boolean): Found {
        if (query.isEmpty()) return Found(emptyList(), false)

        val out = ArrayList<IntRange>()

        for (m in finder(query, matchCase).findAll(text)) {
            val span = m.range

            if (span.isEmpty()) continue

            // The check comes before adding, so exactly MAX_MATCHES ranges are kept and more is
            // set only once one more match is actually seen.
            if (out.size == MAX_MATCHES) return Found(out, true)

            out += span
        }

        return Found(out, false)
    }

    /**
     * Where "find next" should go -- the first match starting at or after
     * [offset], wrapping to the first match when there is none ("wraparound"
     * search: past the end finds the first thing again).
     */
    fun matchFrom(matches: List<IntRange>, offset: Int): Int {
        // -1 is returned only for an empty list.
        if (matches.isEmpty()) return -1

        // Binary search for the first match not starting before offset.
        var at = 0
        var end = matches.size

        while (at < end) {
            val mid = (at + end) ushr 1

            if (matches[mid].first < offset) {
                at = mid + 1
            } else {
                end = mid
            }
        }

        // Example: starts 0, 5, 9 with offset 6 give index 2; offset 10 passes every start, so at
        // equals size and the search wraps to 0.
        return if (at == matches.size) 0 else at
    }

    /** "3 of 17", or "3 of 10,000+" when [more] -- grouped counts. */
    fun countText(index: Int, total: Int, more: Boolean): String =
        if (total == 0) "No matches" else "%,d of %,d%s".format(Locale.US, index + 1, total, if (more) "+" else "")

    /** The document with every match replaced, and how many that was. */
    fun replaceAll(text: String, query: String, matchCase: Boolean, replacement: String): Pair<String, Int> {
        if (query.isEmpty()) return text to 0

        var n = 0

        // The lambda's result is inserted as-is, so "$" in replacement is no group reference; n
        // counts every match, with no MAX_MATCHES cap.
        val out = finder(query, matchCase).replace(text) { n++; replacement }

        return out to n
    }
}
