/*
 * Searches file names by folding text to plain lowercase, scoring each candidate against every
 * query word, and ranking the hits, with a typo-correction retry when nothing matches. Ranker is
 * the driver: add scores each candidate through scoreName, which builds a Hay and grades each
 * token with matchWord. Until the first hit, add also keeps the candidates and their words as a
 * vocabulary. result sorts the hits with byRank; if there are none, it corrects each token with
 * correctWord against that vocabulary and re-scores the kept candidates. markWords separately maps
 * folded words back onto the original text for highlighting.
 */
package dev.keel.core.sftp

import java.text.Normalizer
import java.util.Locale
import kotlin.math.abs

/**
 * Ranking and typo correction for file-name search.
 */
object NameSearch {
    /**
     * Fold for matching: lowercase, strip diacritics (ä→a, é→e), and replace the
     * few letters that NFD can't decompose. Apply to the query and the name.
     */
    fun fold(str: String): String {
        // Lowercasing first lets NFD split accented letters into a base letter plus combining
        // marks, so removing the U+0300–U+036F block gives "É" → "e".
        val d = Normalizer.normalize(str.lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace(MARKS, "")
        // trim also means a lone whitespace character folds to "", which markWords handles
        // explicitly.
        return d.replace("ß", "ss").replace("æ", "ae").replace("œ", "oe").replace("ø", "o").trim()
    }

    /** True iff [a] and [b] are within one insert/delete/substitute or one adjacent transposition. */
    fun withinOneEdit(a: String, b: String): Boolean {
        if (a == b) return true
        val diff = a.length - b.length
        // A length gap of two or more needs at least two edits.
        if (diff > 1 || diff < -1) return false
        return when {
            diff == 0 -> {
                // diffIdx holds the first mismatch, -1 while none is seen; "form" vs "from"
                // mismatch at 1 and 2 with o/r swapped, so the result is true.
                var diffIdx = -1
                for (i in a.indices) {
                    if (a[i] != b[i]) {
                        if (diffIdx >= 0) {
                            // Second difference: allow one adjacent transposition only.
                            if (diffIdx != i - 1 || a[diffIdx] != b[i] || a[i] != b[diffIdx]) return false
                            // The rest must then match.
                            for (j in i + 1 until a.length) if (a[j] != b[j]) return false
                            return true
                        }
                        diffIdx = i
                    }
                }
                // At most one mismatch at equal length is a single substitution.
                true
            }
            else -> {
                // s is the shorter string and l the longer; exactly one character of l may be
                // skipped.
                val s = if (diff > 0) b else a
                val l = if (diff > 0) a else b
                var i = 0
                var j = 0
                var skipped = false
                while (i < s.length && j < l.length) {
                    // For "cat" vs "cart", c and a match, r is skipped, then t matches. If s runs
                    // out first, at most one unskipped character of l remains, which counts as the
                    // single deletion.
                    if (s[i] == l[j]) { i++; j++ } else { if (skipped) return false; skipped = true; j++ }
                }
                true
            }
        }
    }

    /** Folds [query] and splits it into non-empty words. */
    fun queryWords(query: String?): List<String> =
        fold(query.orEmpty()).split(SPACES).filter { it.isNotEmpty() }

    /** True when the query is a filename pattern (`*`/`?`) rather than words. */
    fun isPattern(query: String?): Boolean =
        query != null && (query.contains('*') || query.contains('?'))

    /** A candidate's folded name, its name plus folder, and the distinct words of both. */
    private class Hay(name: String, folder: String) {
        val folded = fold(name)
        val haystack = if (folder.isEmpty()) folded else "$folded ${fold(folder)}"
        // NOT_WORD splits on anything outside a-z0-9 and drops one-character pieces, so
        // "final_v2.pdf" gives final, v2 and pdf.
        val words = haystack.split(NOT_WORD).filter { it.length > 1 }.distinct()
    }

    /** Score [name] (in [folder]) against ranking tokens [toks], or null if a token doesn't match. */
    fun <T> scoreName(item: T, name: String, folder: String, toks: List<String>): Scored<T>? {
        val c = Hay(name, folder)
        var total = 0
        var intro = 0
        var exact = true
        for (tok in toks) {
            // The tokens are compared against folded text only, so they must already be folded, as
            // queryWords returns them.
            val r = matchWord(c, tok)
            if (r == 0) return null          // a token matches nothing ⇒ no hit
            if (r < 2) exact = false         // this token only matched fuzzily
            total += r
            if (c.folded.contains(tok)) intro++  // token appears in the name itself
        }
        // With an empty token list, intro and toks.size are both 0, so inName is true and score is
        // 0.
        return Scored(item, exactAll = exact, inName = intro == toks.size, score = total,
            nameHits = intro, name = c.folded)
    }

    /** How one word matches a candidate: 4 whole word > 3 word-start > 2 substring > 1 fuzzy, 0 none. */
    private fun matchWord(c: Hay, tok: String): Int = when {
        // The checks run strongest first, so each token gets its best level; "rep" against
        // "report.txt" fails the whole-word check but hits prefix, scoring 3.
        c.words.any { it == tok } -> 4
        c.words.any { it.startsWith(tok) } -> 3
        // The substring check runs on the haystack, so it can match inside a word or in the folder
        // part.
        c.haystack.contains(tok) -> 2
        // Fuzzy matching applies only to tokens of 3+ characters; the length gap check filters
        // cheaply before withinOneEdit.
        tok.length >= 3 && c.words.any { w ->
            abs(w.length - tok.length) <= 1 && withinOneEdit(w, tok)
        } -> 1
        else -> 0
    }

    /**
     * The word in [vocab] within one edit of [tok], preferring the same first letter,
     * then the shorter word, then the alphabetically first; null for tokens shorter than 3.
     */
    fun correctWord(vocab: Iterable<String>, tok: String): String? {
        if (tok.length < 3) return null
        var best: String? = null
        for (w in vocab) {
            if (abs(w.length - tok.length) <= 1 && withinOneEdit(w, tok)) {
                if (best != null) {
                    val wHead = w[0] == tok[0]
                    val bestHead = best[0] == tok[0]
                    // w replaces best when only w shares tok's first letter, or when both tie on
                    // that and w is shorter or, at equal length, alphabetically earlier. For
                    // "repot", "report" beats "depot".
                    if (!(wHead && !bestHead)) {
                        if (wHead != bestHead || w.length > best.length ||
                            (w.length == best.length && w >= best)) continue
                    }
                }
                best = w
            }
        }
        return best
    }

    /** A scored candidate. */
    class Scored<T>(val item: T, val exactAll: Boolean, val inName: Boolean, val score: Int, val nameHits: Int, val name: String)

    /**
     * Ordering (best first): no fuzzy-only word ([exactAll]) first;
     * every word in the name itself ([inName]);
     * higher [score] ( 4 word > 3 prefix > 2 substring > 1 fuzzy ); more words in the name ([nameHits]);
     * tiebreakers (starts with the first token → shorter name) then alphabetical.
     */
    fun <T> byRank(toks: List<String>): Comparator<Scored<T>> = Comparator { a, b ->
        when {
            a.exactAll != b.exactAll -> if (a.exactAll) -1 else 1
            a.inName != b.inName -> if (a.inName) -1 else 1
            // Subtracting b from a puts higher scores first; the values are small non-negative
            // counts.
            a.score != b.score -> b.score - a.score
            a.nameHits != b.nameHits -> b.nameHits - a.nameHits
            else -> {
                // With no tokens, head is empty and every name starts with it, so the tie falls
                // through to length.
                val head = toks.firstOrNull().orEmpty()
                val ah = a.name.startsWith(head)
                val bh = b.name.startsWith(head)
                when {
                    ah != bh -> if (ah) -1 else 1
                    a.name.length != b.name.length -> a.name.length - b.name.length
                    else -> a.name.compareTo(b.name)
                }
            }
        }
    }

    /**
     * A ranked page: the hits, whether more were cut, the words used for ranking,
     * any typo correction, and how many of the hits matched fuzzily.
     */
    class Ranked<T>(val hits: List<T>, val truncated: Boolean, val words: List<String>, val correction: String?, val fuzzy: Int)

    /**
     * Hit collector that scores candidates one at a time. While nothing matches, it keeps up to
     * [keep] candidates and their words, so [result] can re-rank them under a typo correction
     * without re-scanning. The running [found] count can be read mid-scan.
     */
    class Ranker<T>(query: String?, private val keep: Int = 100_000) {
        val toks = queryWords(query)
        private val scored = ArrayList<Scored<T>>()
        private val vocab = HashSet<String>()
        /**
         * kept and vocab fill only while nothing matches and are each capped at keep entries.
         */
        private var kept = ArrayList<Triple<T, String, String>>() // (item, name, folder) for re-rank
        var seen = 0
            private set

        /** Matches found so far. */
        val found: Int get() = scored.size

        fun add(item: T, name: String, folder: String) {
            seen++
            scoreName(item, name, folder, toks)?.let { scored += it }
            // Once a hit exists, nothing more is kept, and the branch below discards what was
            // gathered.
            if (scored.isEmpty() && kept.size < keep) {
                kept += Triple(item, name, folder)
                // Only words of 3+ characters enter the vocabulary.
                for (w in Hay(name, folder).words) if (w.length >= 3 && vocab.size < keep) vocab.add(w)
            } else if (scored.isNotEmpty() && kept.isNotEmpty()) {
                kept = ArrayList(); vocab.clear() // matches exist; the typo fallback won't be used
            }
        }

        /** The best [limit] hits, with typo correction applied when nothing matched. */
        fun result(limit: Int): Ranked<T> {
            var effective = toks
            var source: List<Scored<T>> = scored
            var correction: String? = null
            if (scored.isEmpty() && toks.isNotEmpty()) {
                // Tokens with no vocabulary word within one edit stay as typed.
                val fixed = toks.map { t -> correctWord(vocab, t) ?: t }
                if (fixed != toks) {
                    val rescored = ArrayList<Scored<T>>()
                    for ((it, n, f) in kept) scoreName(it, n, f, fixed)?.let { rescored += it }
                    // The correction is reported only if re-scoring the kept candidates yields
                    // hits; otherwise the empty original result stands. Candidates past the keep
                    // cap are never reconsidered.
                    if (rescored.isNotEmpty()) { correction = fixed.joinToString(" "); source = rescored; effective = fixed }
                }
            }
            val cmp = byRank<T>(effective)
            // The whole list is sorted before the page is cut to limit.
            val top = source.sortedWith(cmp).take(limit)
            val page = top.map { it.item }
            // truncated compares the full hit count with limit, not the page.
            val truncated = source.size > limit
            // fuzzy counts only the hits on the returned page.
            val fuzzy = top.count { !it.exactAll }
            return Ranked(page, truncated, effective, correction, fuzzy)
        }
    }

    /**
     * Split [text] into (segment, isMatch) for highlighting. A segment is a match if it sits inside
     * any token's occurrence; matching tolerates accents (each folded character maps back to its
     * original index).
     */
    fun markWords(text: String, words: List<String>): List<Pair<String, Boolean>> {
        // With nothing to mark, the whole text comes back as one unmatched segment.
        if (words.isEmpty() || text.isEmpty()) return listOf(text to false)
        // Build the folded string and a per-char map to original indices in one pass.
        val map = ArrayList<Int>()
        val folded = StringBuilder()
        for (i in text.indices) {
            // Each character is folded alone, so "ß" yields two folded positions that both map
            // back to its index. Whitespace, which fold trims to "", is kept as one space so word
            // gaps line up, and combining marks map to no position.
            val f = fold(text[i].toString()).ifEmpty { if (text[i].isWhitespace()) " " else "" }
            repeat(f.length) { map.add(i) }
            folded.append(f)
        }
        val hl = BooleanArray(text.length)
        for (w in words) {
            if (w.isEmpty()) continue
            var from = 0
            while (true) {
                // The words must already be folded, since they are searched in the folded text.
                val at = folded.indexOf(w, from)
                if (at < 0) break
                for (k in at until (at + w.length)) hl[map[k]] = true
                // The search resumes after each match, so overlapping occurrences of one word are
                // not marked separately.
                from = at + w.length
            }
        }
        // Collapse the per-char booleans into contiguous (segment, match) runs.
        val out = ArrayList<Pair<String, Boolean>>()
        var start = 0
        // i runs to text.length to flush the last run; "aXb" with X marked gives (a,false),
        // (X,true), (b,false).
        for (i in 1..text.length) {
            if (i == text.length || hl[i] != hl[start]) {
                out += text.substring(start, i) to hl[start]
                start = i
            }
        }
        return out
    }

    /**
     * MARKS covers the Unicode combining diacritical marks block that NFD produces for accents.
     */
    private val MARKS = Regex("[\\u0300-\\u036f]")
    private val SPACES = Regex("\\s+")
    private val NOT_WORD = Regex("[^a-z0-9]+")
}
