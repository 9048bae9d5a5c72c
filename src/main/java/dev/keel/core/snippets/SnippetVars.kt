/*
 * Finds {{name}} tokens with one shared regex and resolves them from caller values or inline
 * defaults. parse lists the distinct names, fill returns the substituted text, and pieces splits
 * the same result into literal and named runs, reusing parse for defaults. payload is a separate
 * final step that turns filled text into PTY input. fill and pieces treat an unresolved token
 * differently: fill keeps it as written, while pieces drops it.
 */
package dev.keel.core.snippets

/**
 * `{{var}}` "fill on run" support. Parses the token form, fills values, and builds the final
 * injected payload.
 */
object SnippetVars {

    /**
     * `{{name}}` / `{{ name }}` / `{{name:default}}` — word-ish name, optional whitespace around it,
     * and an optional `:default` running to the closing braces (a trimmed, non-empty default becomes
     * [SnippetVar.defaultValue]; a blank default is treated as "no default").
     * Single-brace text never matches. The whole token (including the `{{ }}`) is replaced on fill;
     * substituted *values* are never re-scanned, so a value containing braces is inserted literally.
     */
    private val VAR_RE = Regex("\\{\\{\\s*([A-Za-z_][\\w.-]*)\\s*(?::([^\\}]*))?\\}\\}")

    /**
     * Distinct token names in order of first appearance. When the same token appears with differing
     * defaults (or once with a default and once without), the first-occurrence spot is kept and the
     * first non-null default encountered wins.
     */
    fun parse(script: String): List<SnippetVar> {
        // LinkedHashMap keeps first-appearance order, e.g. "{{a}} {{b:x}} {{a:y}}" yields a with
        // default y, then b with default x.
        val byName = LinkedHashMap<String, SnippetVar>()
        for (m in VAR_RE.findAll(script)) {
            val name = m.groupValues[1]
            // Group 2 is null when there is no colon, and a colon followed only by blanks trims to
            // empty and also becomes null.
            val default = m.groups[2]?.value?.trim()?.takeIf { it.isNotEmpty() }
            val prev = byName[name]
            when {
                prev == null -> byName[name] = SnippetVar(name, default)
                // Replacing an existing key keeps its position, and a later differing default
                // never overrides an earlier non-null one.
                prev.defaultValue == null && default != null -> byName[name] = prev.copy(defaultValue = default)
                else -> Unit
            }
        }
        return byName.values.toList()
    }

    /**
     * Replace each `{{name}}` / `{{name:default}}` with the matching [values] entry. Unknown names
     * fall back to their inline default when present, else the token is left untouched. The full
     * token is replaced (braces + default removed); substituted values are never re-scanned.
     */
    fun fill(script: String, values: Map<String, String>): String =
        VAR_RE.replace(script) { m ->
            values[m.groupValues[1]] ?: m.groups[2]?.value?.trim()?.takeIf { it.isNotEmpty() } ?: m.value
        }

    /** One run of an annotated render — see [pieces]. */
    data class Piece(val text: String, val name: String? = null)

    /**
     * The filled script as annotated [Piece]s: a var's *resolved* value (supplied value, else its
     * default from [parse]) carries [Piece.name]; the text between tokens is a plain literal
     * (name=null). A var that resolves to "" (no caller value, no default) yields an empty-text
     * piece, so the token vanishes instead of being left in place.
     */
    fun pieces(script: String, values: Map<String, String>): List<Piece> {
        /**
         * Defaults come from parse, so in "{{a:x}} {{a}}" both tokens resolve to x here, whereas
         * fill leaves the second token untouched.
         */
        val defaults = parse(script).associate { it.name to (it.defaultValue ?: "") }
        val out = ArrayList<Piece>()
        var cursor = 0
        for (m in VAR_RE.findAll(script)) {
            // Literal text before the token is emitted only when it is non-empty, so adjacent
            // tokens produce no empty literal pieces.
            if (m.range.first > cursor) out += Piece(script.substring(cursor, m.range.first))
            val name = m.groupValues[1]
            // With no value and no default this is an empty named piece, so the token disappears
            // instead of staying as in fill.
            out += Piece(values[name] ?: defaults[name].orEmpty(), name)
            // range.last is inclusive, hence the +1 to resume just after the closing braces.
            cursor = m.range.last + 1
        }
        /**
         * Adds the text after the last token; an empty script returns an empty list.
         */
        if (cursor < script.length) out += Piece(script.substring(cursor))
        return out
    }

    /**
     * Bytes to send to the PTY.
     *
     * - Multi-line + [bracketedPaste] → wrap in `ESC[200~ … ESC[201~` so the shell treats an
     *   embedded newline as a literal line break, not a premature Enter. Single-line content is sent
     *   raw (no escapes).
     * - [autoRun] → append a single `\r` so the command executes immediately.
     * - Normalization: a trailing newline is stripped first (so a final `\n` never double-submits),
     *   then every remaining `\r\n` / `\n` becomes `\r` (a newline is Enter on a PTY); the paste
     *   wrapper is applied last.
     */
    fun payload(script: String, bracketedPaste: Boolean, autoRun: Boolean): String {
        // Only one trailing newline is removed: "ls\n\n" becomes "ls\n" and then "ls\r", which
        // still counts as multiline.
        var s = script.replace(Regex("\r?\n$"), "").replace(Regex("\r\n|\n"), "\r")
        // After conversion, any remaining \r means more than one line; a lone \r already in the
        // input counts too.
        val multiline = s.contains('\r')
        if (bracketedPaste && multiline) s = "\u001B[200~$s\u001B[201~"
        // The Enter goes outside the paste wrapper, so the shell runs the command instead of
        // taking it as pasted text.
        return if (autoRun) "$s\r" else s
    }
}
