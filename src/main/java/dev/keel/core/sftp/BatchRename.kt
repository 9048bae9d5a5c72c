/*
 * Works out new names for a selection of remote items from an ordered list of rename steps,
 * previews them, and then carries them out. applySteps splits each name with splitName and passes
 * the (base, ext) pair through applyStep once per step, with a Ctx that holds the item's position
 * in the selection and within its folder, then joins the result. A failing step or a missing
 * pasted name becomes an error on that item instead of stopping the batch. planRows sorts each
 * result against the other new names and the folder's unselected names. run checks the same rules
 * again against a fresh listing, renames in the order renameOrder gives, and undoes the finished
 * renames if one fails.
 */
package dev.keel.core.sftp

import dev.keel.core.KeelException
import java.text.Normalizer
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.regex.PatternSyntaxException

/**
 * Batch Rename.
 *
 * A list of small steps applied to each selected name in turn: find and
 * replace, regex, remove, clean up, change case, insert, move characters
 * around, numbering, dates, extension, a template, and pasted names. Steps
 * see the name and its extension apart. Everything here works on names
 * only, except [run], which carries out the renames on the remote.
 */
object BatchRename {

    /**
     * TITLE capitalises every word and SENTENCE only the first letter; both lowercase everything
     * else first (see changeCase).
     */
    enum class Case { LOWER, UPPER, TITLE, SENTENCE }

    /** Which part of the name a step works on. */
    enum class Scope { NAME, EXT, WHOLE }

    /** Where something is anchored, or the spot a move drops into. */
    sealed interface Where {
        data object Start : Where
        data object End : Where

        /** Counted from the start; negative counts from the end, python-style. */
        data class At(val index: Int) : Where
    }

    /**
     * Every variant is written by writeNumber; the roman and letter forms fall back to decimal
     * digits where they have no form.
     */
    enum class NumberAs { DECIMAL, LETTERS, LETTERS_UPPER, ROMAN, ROMAN_UPPER, HEX, HEX_UPPER }
    /**
     * Only SET and ADD read the step's value; LOWER, UPPER and REMOVE work on the current
     * extension alone.
     */
    enum class ExtTo { LOWER, UPPER, REMOVE, SET, ADD }

    /** What the Clean step turns runs of separators into; [KEEP] leaves them as they are. */
    enum class Separators { KEEP, SPACE, UNDERSCORE, DASH, DOT }

    /** One step of the pipeline. Steps see one item's name and extension apart. */
    sealed interface Step {
        /**
         * find is matched as literal text and with as literal replacement text, so regex
         * characters in either have no special meaning.
         */
        data class Replace(val find: String, val with: String, val matchCase: Boolean = false, val firstOnly: Boolean = false, val scope: Scope = Scope.NAME): Step
        /**
         * Unlike Replace, pattern is a real regular expression and with is a replacement template,
         * so $1 refers to a capture group.
         */
        data class Regex(val pattern: String, val with: String, val matchCase: Boolean = false, val firstOnly: Boolean = false, val scope: Scope = Scope.NAME): Step

        /**
         * What to take away from the name: the [first] and [last]
         * characters, [count] characters from position [from] (counted
         * from 1), then the crops, the listed [chars], digits, accents and
         * symbols, in that order.
         * [cropBefore] keeps the name from its first occurrence on;
         * [cropAfter] keeps it up to the end of its last occurrence.
         */
        data class Remove(
            val first: Int = 0,
            val last: Int = 0,
            val from: Int = 0,
            val count: Int = 0,
            val chars: String = "",
            val digits: Boolean = false,
            val symbols: Boolean = false,
            val accents: Boolean = false,
            val cropBefore: String = "",
            val cropAfter: String = "",
        ): Step

        /**
         * Runs in a fixed order on the base name only: word splitting, then the separator swap,
         * then collapsing repeats, then trimming.
         */
        data class Clean(
            val trim: Boolean = true,
            val collapse: Boolean = true,
            val separators: Separators = Separators.KEEP,
            val wordSpace: Boolean = false,
        ): Step

        /**
         * With Scope.WHOLE the changed name is split again, so a file keeps its extension as long
         * as the dot stays.
         */
        data class ChangeCase(val to: Case, val scope: Scope = Scope.NAME): Step
        /**
         * text may contain the tokens fillTokens understands, and they are filled in before the
         * insert.
         */
        data class Insert(val text: String, val at: Where = Where.Start): Step

        /**
         * Carve out the first or last [count] characters and drop them at
         * another anchor. With [copy] the carved part also stays where it was.
         */
        data class Move(
            val fromStart: Boolean = true,
            val count: Int = 1,
            val to: Where = Where.End,
            val copy: Boolean = false,
        ): Step

        /**
         * Put a counter in the name. Starting value, increment, zero
         * padding, where to place it, and the separator to put between the
         * counter and the name.
         */
        data class Number(
            val at: Where = Where.End,
            val start: Int = 1,
            val step: Int = 1,
            val pad: Int = 2,
            val sep: String = " ",
            val perFolder: Boolean = false,
            val how: NumberAs = NumberAs.DECIMAL,
        ): Step

        /** The item's modified date, or today's, before or after the name, written in [format]. */
        data class Date(val atStart: Boolean = true, val format: String = "YYYY-MM-DD", val sep: String = " ", val today: Boolean = false): Step
        /**
         * value may be given with or without a leading dot, because applyStep strips leading dots.
         */
        data class Ext(val to: ExtTo, val value: String = ""): Step

        /**
         * Build the whole name from a template of tokens. A template
         * without `{ext}` keeps the current extension.
         */
        data class Name(val template: String): Step

        /**
         * Hand out pasted names, one per line, in order: the first line
         * goes to the first item, the second to the second, and so on.
         * With [keepExt] the item's extension is added unless the line
         * already ends with it.
         */
        data class Names(val text: String, val keepExt: Boolean = true): Step
    }

    /**
     * A selected item. [folder] is the folder's name, for the tokens, and
     * [folderPath] is its path, for grouping in the numbering; when it is
     * null, [folder] is used instead.
     */
    data class Item(val name: String, val isDir: Boolean, val mtime: Long, val folder: String, val folderPath: String? = null)

    /** What an item came out as: the new name, or [error] naming why this one does not go. */
    data class NewName(val name: String, val error: String? = null)

    /** The pasted names, one per line, trimmed, with the blank ones dropped. */
    fun listNames(text: String): List<String> =
        text.split(Regex("\r?\n")).map { it.trim() }.filter { it.isNotEmpty() }

    /** Thrown when the pasted list has no name for an item. */
    private class NoName(message: String) : Exception(message)

    /** [n] in lowercase Roman numerals, for 1 to 3999; null otherwise. */
    fun roman(n: Long): String? {
        /**
         * Outside 1..3999 the result is null, and writeNumber then falls back to padded decimal
         * digits, so ROMAN with 0 and pad 2 gives "00".
         */
        if (n !in 1..3999) return null
        var x = n
        val table = listOf(
            1000 to "m", 900 to "cm", 500 to "d", 400 to "cd",
            100 to "c", 90 to "xc", 50 to "l", 40 to "xl",
            10 to "x", 9 to "ix", 5 to "v", 4 to "iv", 1 to "i",
        )
        /**
         * Greedy subtraction from the largest value down; 1994 takes m, cm, xc and iv to give
         * "mcmxciv".
         */
        return buildString {
            for ((value, sym) in table) {
                val v = value.toLong()
                while (x >= v) { append(sym); x -= v }
            }
        }
    }

    /** 1 to a, 26 to z, 27 to aa (bijective base 26, most significant first); null below 1. */
    fun letters(n: Long): String? {
        if (n < 1) return null
        val out = StringBuilder()
        var x = n
        // Subtracting 1 before each digit makes this base 26 with no zero digit: 28 gives d = 1
        // ('b') and x = 1, then d = 0 ('a'), so the result is "ab".
        while (x > 0) { val d = (x - 1) % 26; out.insert(0, ('a' + d.toInt())); x = (x - 1) / 26 }
        return out.toString()
    }

    /** The one place the ways of writing a number are told apart. */
    fun writeNumber(n: Long, how: NumberAs, pad: Int): String {
        // upper covers both the word forms and the hex digits.
        val upper = how == NumberAs.LETTERS_UPPER || how == NumberAs.ROMAN_UPPER || how == NumberAs.HEX_UPPER
        val word = when (how) {
            NumberAs.ROMAN, NumberAs.ROMAN_UPPER -> roman(n)
            NumberAs.LETTERS, NumberAs.LETTERS_UPPER -> letters(n)
            else -> null
        }
        // Roman and letter words ignore pad; only digit output is zero-padded.
        if (word != null) return if (upper) word.uppercase() else word
        // Digits come from the absolute value and the sign is added back afterwards: -255 as HEX
        // with pad 4 gives "ff", then "00ff", then "-00ff".
        val digits = if (how == NumberAs.HEX || how == NumberAs.HEX_UPPER) kotlin.math.abs(n).toString(16)
        else kotlin.math.abs(n).toString()
        // A negative pad counts as 0. The padding goes between the sign and the digits, so -5 with
        // pad 3 gives "-005".
        val out = digits.padStart(pad.coerceAtLeast(0), '0')
        val sign = if (n < 0) "-" else ""
        return sign + if (upper) out.uppercase() else out
    }

    /**
     * Where the name stops and the extension starts: a folder reads as
     * all of its name, and a file splits at the last dot, a leading dot
     * being part of the name and a trailing dot leaving no extension.
     */
    fun splitName(name: String, isDir: Boolean = false): Pair<String, String> {
        if (isDir) return name to ""
        val dot = name.lastIndexOf('.')
        // ".bashrc" keeps all of its name, "a." has no extension, and "a.tar.gz" splits into
        // "a.tar" and "gz".
        return if (dot <= 0 || dot == name.length - 1) name to "" else name.substring(0, dot) to name.substring(dot + 1)
    }

    /**
     * With an empty extension no trailing dot is written, so join undoes splitName for any file
     * name.
     */
    private fun join(base: String, ext: String): String = if (ext.isEmpty()) base else "$base.$ext"
    private fun pad2(n: Int): String = n.toString().padStart(2, '0')

    /** YYYY YY MM DD hh mm ss, replaced one by one; an empty format means YYYY-MM-DD. */
    fun formatDate(ms: Long, format: String, zone: TimeZone = TimeZone.getDefault()): String {
        val c = Calendar.getInstance(zone).apply { timeInMillis = ms }
        // YYYY comes before YY in the alternation so four Ys read as one year. The tokens are
        // case-sensitive: MM is the month and mm the minute. ss is the else branch, and any other
        // text is kept as it is.
        return dateParts.replace(format.ifEmpty { "YYYY-MM-DD" }) { m ->
            when (m.value) {
                "YYYY" -> c.get(Calendar.YEAR).toString()
                "YY" -> pad2(c.get(Calendar.YEAR) % 100)
                "MM" -> pad2(c.get(Calendar.MONTH) + 1)
                "DD" -> pad2(c.get(Calendar.DAY_OF_MONTH))
                "hh" -> pad2(c.get(Calendar.HOUR_OF_DAY))
                "mm" -> pad2(c.get(Calendar.MINUTE))
                else -> pad2(c.get(Calendar.SECOND))
            }
        }
    }

    /**
     * index is the item's position in the whole selection; indexInFolder counts only earlier items
     * with the same folder key in applySteps.
     */
    private class Ctx(val item: Item, val index: Int, val indexInFolder: Int, val now: Long, val zone: TimeZone)

    /**
     * The tokens: `{name}` and `{ext}` are the current parts, after the
     * earlier steps; `{orig}` is the item's original name; `{folder}` its
     * folder; `{date}` and `{today}` take an optional format; `{n}` counts
     * the items in the selection.
     */
    private val token = Regex("\\{(name|ext|orig|folder|n|date|today)(?::([^{}]*))?\\}")
    /**
     * Only the listed token names match, so an unknown {x} stays as typed. The argument is read
     * only by date, today and n; with no argument the date tokens use YYYY-MM-DD.
     */
    private fun fillTokens(text: String, base: String, ext: String, c: Ctx): String =
        token.replace(text) { m ->
            val arg = m.groups[2]?.value
            when (m.groupValues[1]) {
                "name" -> base
                "orig" -> c.item.name
                "ext" -> ext
                "folder" -> c.item.folder
                "today" -> formatDate(c.now, arg ?: "", c.zone)
                "date" -> formatDate(c.item.mtime, arg ?: "", c.zone)
                else -> {
                    // n[:pad[:start[:step]]]
                    val parts = (arg ?: "").split(":")
                    // With {n:3:10:5}, the third item (index 2) gets 10 + 2*5 = 20, padded to
                    // "020"; {n} alone gives 1, 2, 3 and so on.
                    val pad = parts.getOrNull(0)?.toIntOrNull() ?: 0
                    val start = parts.getOrNull(1)?.toLongOrNull() ?: 1
                    val step = parts.getOrNull(2)?.toLongOrNull() ?: 1
                    (start + c.index * step).toString().padStart(pad.coerceAtLeast(0), '0')
                }
            }
        }

    /** Insert [text] at [at], counting from the start or from the end. */
    private fun insertAt(s: String, text: String, at: Where) = when (at) {
        Where.Start -> text + s
        Where.End -> s + text
        is Where.At -> {
            val cs = codePoints(s)
            // Positions count code points. On "photo", At(-2) gives i = 3 and the text goes before
            // "to"; indexes past either end are clamped to the ends.
            val i = if (at.index < 0) (cs.size + at.index).coerceAtLeast(0) else at.index.coerceAtMost(cs.size)
            cs.take(i).joinToString("") + text + cs.drop(i).joinToString("")
        }
    }

    /**
     * Each entry is one whole code point, so counting, taking and dropping never split a surrogate
     * pair.
     */
    private fun codePoints(s: String): List<String> = buildList {
        var i = 0
        while (i < s.length) { val n = Character.charCount(s.codePointAt(i)); add(s.substring(i, i + n)); i += n }
    }

    private val dateParts = Regex("YYYY|YY|MM|DD|hh|mm|ss")
    /**
     * A word is a run of anything but whitespace, underscore, dash and dot; TITLE case capitalises
     * each one.
     */
    private val word = Regex("[^\\s_\\-.]+")
    private val letter = Regex("[\\p{L}]")
    private val separators = Regex("[\\s_\\-.]+")
    /**
     * Separator runs at either end; Clean's trim strips these, not just spaces.
     */
    private val edges = Regex("^[\\s_\\-.]+|[\\s_\\-.]+$")
    private val digits = Regex("[\\p{Nd}]")
    private val marks = Regex("[\\p{M}]")
    /**
     * Empty matches where a word starts: after a lowercase letter or digit before a capital
     * ("myFile" becomes "my File"), or before the last capital of an acronym ("HTMLFile" becomes
     * "HTML File").
     */
    private val wordStart = Regex("(?<=[\\p{Ll}\\p{Nd}])(?=[\\p{Lu}])|(?<=[\\p{Lu}])(?=[\\p{Lu}][\\p{Ll}])")
    /**
     * Anything that is not a letter, number, whitespace, dot, underscore or dash counts as a
     * symbol.
     */
    private val symbols = Regex("[^\\p{L}\\p{N}\\s._-]")

    /** Apply [fn] to the part of the name a scope picks; the rest comes back untouched. */
    private fun scoped(base: String, ext: String, scope: Scope, isDir: Boolean, fn: (String) -> String): Pair<String, String> =
        when (scope) {
            Scope.NAME -> fn(base) to ext
            Scope.EXT -> base to fn(ext)
            // The whole name is split again after fn, so replacing "." with "_" in "a.b.txt" gives
            // "a_b_txt" with no extension left.
            Scope.WHOLE -> splitName(fn(join(base, ext)), isDir)
        }

    /**
     * One step on one name, already split. Returns the split (base, ext)
     * the next step works on. [c] carries the item, its indexes, the
     * current time and the time zone.
     */
    private fun applyStep(step: Step, base0: String, ext0: String, c: Ctx): Pair<String, String> {
        // Branches that return their own pair skip the final return; the others change base or ext
        // in place and fall through to it.
        var base = base0
        var ext = ext0
        val isDir = c.item.isDir
        when (step) {
            is Step.Replace -> {
                if (step.find.isEmpty()) return base to ext // nothing to find yet
                // Matching ignores case unless matchCase is set.
                val re = Regex(
                    Regex.escape(step.find),
                    if (step.matchCase) emptySet() else setOf(RegexOption.IGNORE_CASE),
                )
                // Escaped so that $ and backslashes in the user's text come out literally.
                val with = Regex.escapeReplacement(step.with)
                return scoped(base, ext, step.scope, isDir) {
                    if (step.firstOnly) re.replaceFirst(it, with) else re.replace(it, with)
                }
            }

            is Step.Regex -> {
                // With no pattern yet, the step leaves the name alone.
                if (step.pattern.isEmpty()) return base to ext
                // A replacement that names a missing group throws here, and applySteps reports it
                // on the item.
                val re = Regex(step.pattern, if (step.matchCase) emptySet() else setOf(RegexOption.IGNORE_CASE))
                // `with` is a replacement template: $1 keeps the captures; \$ writes the character itself.
                return scoped(base, ext, step.scope, isDir) {
                    if (step.firstOnly) re.replaceFirst(it, step.with) else re.replace(it, step.with)
                }
            }

            is Step.Remove -> {
                // Positions are counted after each earlier removal: "abcdef" with first 2 and last
                // 1 becomes "cde", and then from 2, count 1 makes it "ce".
                var cs = codePoints(base)
                if (step.first > 0) cs = cs.drop(step.first)
                if (step.last > 0) cs = cs.take((cs.size - step.last).coerceAtLeast(0))
                if (step.from > 0 && step.count > 0) {
                    val at = step.from - 1
                    cs = cs.take(at) + cs.drop(at + step.count)
                }
                base = cs.joinToString("")
                // Text before the first occurrence is dropped: "IMG_foo" with cropBefore "foo"
                // becomes "foo"; if the text is absent the name stays as it is.
                if (step.cropBefore.isNotEmpty()) base.indexOf(step.cropBefore).takeIf { it >= 0 }?.let { base = base.substring(it) }
                // The name is kept up to the end of the last occurrence of cropAfter, so that text
                // itself stays.
                if (step.cropAfter.isNotEmpty()) base.lastIndexOf(step.cropAfter).takeIf { it >= 0 }?.let { base = base.substring(0, it + step.cropAfter.length) }
                if (step.chars.isNotEmpty()) {
                    // Each code point in chars is removed wherever it occurs, not as a sequence.
                    val set = codePoints(step.chars).toSet()
                    base = codePoints(base).filter { it !in set }.joinToString("")
                }
                if (step.digits) base = base.replace(digits, "")
                // NFD splits accented letters into a base letter plus combining marks, the marks
                // are dropped, and NFC recomposes the rest, so "é" becomes "e".
                if (step.accents) base = Normalizer.normalize(base, Normalizer.Form.NFD)
                    .replace(marks, "")
                    .let { Normalizer.normalize(it, Normalizer.Form.NFC) }
                if (step.symbols) base = base.replace(symbols, "")
            }

            is Step.Clean -> {
                // Runs first so the new spaces are separators the next steps can swap or collapse.
                if (step.wordSpace) base = base.replace(wordStart, " ")
                val sep = when (step.separators) {
                    Separators.KEEP -> null
                    Separators.SPACE -> " "
                    Separators.UNDERSCORE -> "_"
                    Separators.DASH -> "-"
                    Separators.DOT -> "."
                }
                // Every run of whitespace, underscores, dashes and dots becomes a single
                // separator: "a - b_c" with UNDERSCORE gives "a_b_c".
                if (sep != null) base = base.replace(separators, Regex.escapeReplacement(sep))
                // Only repeats of the same character collapse, so a mixed run such as "_-" stays.
                if (step.collapse) base = base
                    .replace(Regex("\\s{2,}"), " ")
                    .replace(Regex("_{2,}"), "_")
                    .replace(Regex("-{2,}"), "-")
                    .replace(Regex("\\.{2,}"), ".")
                // Strips separators of any kind from both ends, not only spaces.
                if (step.trim) base = base.replace(edges, "")
            }

            is Step.ChangeCase -> return scoped(base, ext, step.scope, isDir) { changeCase(it, step.to) }
            is Step.Insert -> {
                // Tokens see the base and extension as the earlier steps left them.
                val text = fillTokens(step.text, base, ext, c)
                base = insertAt(base, text, step.at)
            }

            is Step.Move -> {
                val cs = codePoints(base)
                // count is clamped to the name's length, so a count of 0 or an empty name leaves
                // everything alone.
                val n = step.count.coerceIn(0, cs.size)
                if (n == 0) return base to ext
                val carried = (if (step.fromStart) cs.take(n) else cs.takeLast(n)).joinToString("")
                val stayed = (if (step.fromStart) cs.drop(n) else cs.dropLast(n)).joinToString("")
                // "abc123" with fromStart false, count 3 and to Start becomes "123abc"; with copy
                // it becomes "123abc123".
                base = insertAt(if (step.copy) base else stayed, carried, step.to)
            }

            is Step.Number -> {
                val serial = if (step.perFolder) c.indexInFolder else c.index
                // Uses Long so the product does not overflow Int: start 1, step 1 and the third
                // item give 3, written with pad 2 as "03".
                val n = step.start + serial.toLong() * step.step
                val mark = writeNumber(n, step.how, step.pad)
                // The separator goes between the number and the name;
                // at an index there is none.
                val piece = when (step.at) {
                    // At End with sep " " the name "trip" becomes "trip 03".
                    Where.Start -> mark + step.sep
                    Where.End -> step.sep + mark
                    is Where.At -> mark
                }
                base = insertAt(base, piece, step.at)
            }

            is Step.Date -> {
                // The separator always goes between the date and the name, and an empty format
                // falls back to YYYY-MM-DD in formatDate.
                val date = formatDate(if (step.today) c.now else c.item.mtime, step.format, c.zone)
                base = if (step.atStart) date + step.sep + base else base + step.sep + date
            }

            is Step.Ext -> {
                if (isDir) return base to ext // a dot in a folder's name is not an extension
                // ".PDF" and "PDF" both give "PDF".
                val arg = step.value.trimStart('.')
                when (step.to) {
                    ExtTo.LOWER -> return base to ext.lowercase()
                    ExtTo.UPPER -> return base to ext.uppercase()
                    ExtTo.REMOVE -> return base to ""
                    // With SET and an empty value the extension is removed.
                    ExtTo.SET -> return base to arg
                    // The old extension becomes part of the name.
                    ExtTo.ADD -> return if (arg.isEmpty()) base to ext else join(base, ext) to arg
                }
            }

            is Step.Name -> {
                // A template that leaves out {ext} keeps the current extension.
                val tail = if ("{ext}" !in step.template && ext.isNotEmpty()) ".$ext" else ""
                // "{folder} {n:2}" on a jpg in folder "Trip" gives "Trip 01.jpg", which is then
                // split again so the next step sees the extension.
                return splitName(fillTokens(step.template, base, ext, c) + tail, isDir)
            }

            is Step.Names -> {
                // The item's index in the whole selection picks the line, so list order must
                // follow item order.
                val names = listNames(step.text)
                val given = names.getOrNull(c.index)
                // A missing name fails only this item; the message says
                // how many names the list has.
                    ?: throw NoName("The list has ${names.size} ${if (names.size == 1) "name" else "names"}: none for this one.")
                // Case is ignored in the check: "IMG 1" with ext "jpg" becomes "IMG 1.jpg", while
                // "photo.JPG" stays as it is.
                val carrying = if (step.keepExt && ext.isNotEmpty() && !given.lowercase().endsWith(".${ext.lowercase()}")) "$given.$ext" else given
                return splitName(carrying, isDir)
            }
        }
        return base to ext
    }

    /**
     * Why a step can't be applied: an invalid pattern, or a paste with
     * nothing in it. Null when it can.
     */
    fun stepProblem(step: Step): String? = when (step) {
        is Step.Regex -> if (step.pattern.isNotEmpty())
            // The pattern is compiled here only to see whether it parses.
            try {
                Regex(step.pattern)
                null
            } catch (e: Exception) {
                "The pattern isn’t valid: ${(e as? PatternSyntaxException)?.description ?: e.message ?: ""}"
            }
        else null
        is Step.Names -> if (listNames(step.text).isEmpty()) "Paste the names, one per line." else null
        else -> null
    }

    private fun changeCase(s: String, to: Case): String = when (to) {
        Case.LOWER -> s.lowercase()
        Case.UPPER -> s.uppercase()
        // "my_FILE name" becomes "My_File Name", because each word between separators gets a
        // capital.
        Case.TITLE -> s.lowercase().replace(word) { it.value.replaceFirstChar { c -> c.uppercase() } }
        Case.SENTENCE -> {
            val low = s.lowercase()
            // The first letter, wherever it stands, so a leading number doesn't stop it.
            val m = letter.find(low)
            // "2 FAST cars" becomes "2 Fast cars"; a name with no letters comes back lowercased.
            if (m == null) low else low.substring(0, m.range.first) + m.value.uppercase() + low.substring(m.range.last + 1)
        }
    }

    /** The new name for each item, in list order, after all the steps. */
    fun applySteps(items: List<Item>, steps: List<Step>, now: Long = System.currentTimeMillis(), zone: TimeZone = TimeZone.getDefault()): List<NewName> {
        // A step that can't run marks every item with its problem.
        val problem = steps.firstNotNullOfOrNull { stepProblem(it) }
        // Counts items per folder key so that Number with perFolder restarts at its start value in
        // each folder.
        val perFolder = HashMap<String, Int>()
        return items.mapIndexed { index, item ->
            // Each folder keeps its own count.
            val folder = item.folderPath ?: item.folder
            // The folder counter moves on before the problem check, so the counts are the same
            // whether or not a step has a problem.
            val number = perFolder[folder] ?: 0
            perFolder[folder] = number + 1
            // With a problem step no item is renamed; each one keeps its name and carries the same
            // message.
            if (problem != null) return@mapIndexed NewName(item.name, problem)
            try {
                var base = item.name
                var ext = ""
                val ctx = Ctx(item, index, number, now, zone)
                // Splitting once up front means every step receives a separated base and
                // extension.
                val split = splitName(item.name, item.isDir)
                base = split.first; ext = split.second
                for (step in steps) {
                    val r = applyStep(step, base, ext, ctx)
                    base = r.first; ext = r.second
                }
                // An error-free result may still be unusable; planRows checks it with nameProblem.
                NewName(join(base, ext))
            } catch (e: NoName) {
                // A missing pasted name fails this item, not the others.
                NewName(item.name, e.message)
            }
            catch (e: Exception) {
                // For example a replacement that refers to a group the pattern doesn't have.
                NewName(item.name, "The replacement isn’t valid: ${e.message ?: ""}")
            }
        }
    }

    /** What is wrong with a single name, or null if nothing is. */
    fun nameProblem(name: String): String? {
        // Checks run in this order and the first match wins.
        if (name.isEmpty()) return "The name would be empty."
        if (name == "." || name == "..") return "“$name” isn’t a name a file can have."
        if (name.contains('/')) return "A name can’t have a / in it."
        if (name.contains('\u0000')) return "A name can’t have a NUL character in it."
        // The limit counts UTF-8 bytes, so 128 two-byte characters (256 bytes) are already too
        // long.
        if (name.toByteArray(Charsets.UTF_8).size > 255) return "The name would be longer than 255 bytes."
        return null
    }

    /**
     * For an item that is not renamed, to equals from.
     */
    data class Row(val from: String, val to: String, val status: Status, val why: String? = null)
    /**
     * SAME means no change, INVALID a failed step or unusable name, DUPLICATE a clash within the
     * batch, and TAKEN a clash with an unselected name.
     */
    enum class Status { SAME, OK, INVALID, DUPLICATE, TAKEN }

    /**
     * The preview: for each item, the name it would get and whether that
     * name can be used, and why not.
     */
    fun planRows(items: List<String>, names: List<NewName>, others: Collection<String>): List<Row> {
        // others are names in the folder that are not being renamed; selected items may take each
        // other's names.
        val unmoving = others.toSet()
        // How many items end up with each name; an item that failed keeps its own.
        val counts = HashMap<String, Int>()
        // An item that failed counts under its own name, so another item renamed to that name is
        // marked DUPLICATE.
        names.forEachIndexed { i, nn -> val k = if (nn.error != null) items[i] else nn.name; counts[k] = (counts[k] ?: 0) + 1 }
        return items.mapIndexed { i, from ->
            val nn = names[i]
            // An unchanged name is not checked again.
            val bad = if (nn.error != null || nn.name == from) null else nameProblem(nn.name)
            // The first case that applies wins: error, then unchanged, then an invalid name, then
            // a clash in the batch, then a clash in the folder.
            when {
                nn.error != null -> Row(from, from, Status.INVALID, nn.error)
                nn.name == from -> Row(from, from, Status.SAME)
                bad != null -> Row(from, nn.name, Status.INVALID, bad)
                (counts[nn.name] ?: 0) > 1 -> Row(from, nn.name, Status.DUPLICATE, "Another of these would get the same name.")
                nn.name in unmoving -> Row(from, nn.name, Status.TAKEN, "Something in the folder already has this name.")
                else -> Row(from, nn.name, Status.OK)
            }
        }
    }

    /**
     * A safe order for the renames: each one waits until its new name is
     * free, and cycles are broken through spare names from [spare].
     * Pairs that keep their name are left out.
     */
    fun renameOrder(pairs: List<Pair<String, String>>, spare: (Int) -> String): List<Pair<String, String>> {
        val out = ArrayList<Pair<String, String>>()
        // Keyed by the current name; a target that is still a key is still occupied.
        val left = LinkedHashMap<String, Pair<String, String>>()
        for (p in pairs) if (p.first != p.second) left[p.first] = p
        var n = 0
        while (left.isNotEmpty()) {
            var moved = false
            // Goes over a snapshot, so a rename done early in a pass frees its source for later
            // entries in the same pass: a->b, b->c gives b->c first, then a->b on the next pass.
            for ((from, p) in left.entries.toList()) {
                if (p.second !in left) {
                    out.add(p); left.remove(from); moved = true
                }
            }
            if (!moved) {
                // A cycle such as a -> b -> a: move one aside to a spare name and rename it from there later.
                val (from, p) = left.entries.first()
                val tmp = spare(n++)
                out.add(p.first to tmp)
                left.remove(from)
                // The spare name is added as a new entry, so it is renamed to the real target once
                // that target is free.
                left[tmp] = tmp to p.second
            }
        }
        return out
    }

    /**
     * Rename in [dir] on the remote. Everything is checked before the
     * first rename; the renames go in a safe order, and if one fails, the
     * ones already done are undone in reverse order.
     */
    suspend fun run(fs: RemoteFiles, dir: String, pairs: List<Pair<String, String>>, stamp: String = System.currentTimeMillis().toString(36)): List<Pair<String, String>> {
        // A dir of "/" becomes "", so paths are built as "/name".
        val base = dir.trimEnd('/')
        // Only targets are trimmed; pairs that end up unchanged are dropped.
        val moved = pairs.map { it.first to it.second.trim() }.filter { it.first != it.second }
        if (moved.isEmpty()) return emptyList()
        // Check everything before the first rename.
        moved.firstNotNullOfOrNull { nameProblem(it.second) }?.let { throw KeelException("RENAME", "$it Nothing was renamed.") }
        // Two targets that are the same would overwrite each other, so the whole batch is refused.
        if (moved.map { it.second }.toSet().size != moved.size)
            throw KeelException("RENAME", "Two of these would get the same name. Nothing was renamed.")
        val folder = base.ifEmpty { "/" }
        // The names come from a fresh listing, not the preview, so changes made since then are
        // caught.
        val names = fs.list(folder).map { it.name }.toHashSet()
        val selected = moved.map { it.first }.toHashSet()
        (selected - names).firstOrNull()
            ?.let { throw KeelException("RENAME", "$it is no longer there. Nothing was renamed.") }
        // A target held by another selected item is allowed because renameOrder moves that item
        // away first.
        moved.firstOrNull { it.second in names && it.second !in selected }
            ?.let { throw KeelException("RENAME", "${it.second} is already in this folder. Nothing was renamed.") }
        val done = ArrayList<Pair<String, String>>()
        try {
            // Spare names start with a dot and carry the stamp and a counter; the default stamp is
            // the current time in base 36.
            val plan = renameOrder(moved) { i -> ".keel-rename-$stamp-$i.tmp~" }
            for ((from, to) in plan) {
                val src = "$base/$from"; val dst = "$base/$to"
                fs.rename(src, dst)
                // Entries are recorded as full paths, including steps through spare names, so the
                // returned list and the undo show every actual move.
                done.add(src to dst)
            }
        } catch (e: CancellationException) {
            // A cancellation is passed on as it is, without the undo.
            throw e
        } catch (e: Exception) {
            // Try to undo every rename already done, even after one fails.
            var kept = true
            // Undoing in reverse order brings back each name before an earlier rename needs it as
            // a source.
            for ((src, dst) in done.reversed()) {
                if (runCatching { fs.rename(dst, src) }.isFailure) kept = false
            }
            // The message tells whether every undo succeeded.
            throw KeelException("RENAME", "${e.message ?: "A rename failed."} ${if (kept) "Nothing was renamed." else "Some names couldn’t be put back: check the folder."}")
        }
        // Returns the moves as full paths, in the order they were made.
        return done
    }
}
