/*
 * Light syntax colouring for the text editor: the language comes from the file name, and one pass
 * of per-language patterns (comments, strings, numbers, keywords, names, tags, keys, punctuation)
 * gives coloured spans. follow carries spans worked out for older text over to the text as typed
 * since, so colours stay put while a new pass runs.
 */
package dev.keel.android.feature.editor

import java.util.Locale

/** Syntax colouring by file name. */
object Syntax {

    /** What a span of text is, which picks its colour. */
    enum class Kind { COMMENT, STRING, NUMBER, KEYWORD, FUNCTION, VARIABLE, TAG, PROPERTY, PUNCTUATION }

    /** Characters [start] until [end] (exclusive) are of [kind]. */
    data class Span(val start: Int, val end: Int, val kind: Kind)

    /** One language: its patterns in priority order (an earlier pattern wins where two start alike). */
    private class Language(val rules: List<Pair<Regex, Kind>>)

    private fun words(vararg w: String) = Regex("\\b(?:" + w.joinToString("|") + ")\\b")

    private val number = Regex("\\b(?:0[xX][0-9a-fA-F]+|\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?)\\b")
    private val dq = Regex("\"(?:[^\"\\\\\\n]|\\\\.)*\"?")
    private val sq = Regex("'(?:[^'\\\\\\n]|\\\\.)*'?")
    private val call = Regex("\\b[A-Za-z_][A-Za-z0-9_]*(?=\\s*\\()")
    private val punct = Regex("[{}\\[\\]();,]")

    private val shell = Language(listOf(
        Regex("(?m)(?<![\\w$])#.*$") to Kind.COMMENT,
        dq to Kind.STRING, sq to Kind.STRING,
        Regex("\\$\\{[^}\\n]*\\}?|\\$[A-Za-z_0-9@#?*!$-]+") to Kind.VARIABLE,
        words("if", "then", "else", "elif", "fi", "for", "while", "until", "do", "done", "case", "esac",
            "in", "function", "return", "local", "export", "readonly", "exit", "break", "continue") to Kind.KEYWORD,
        number to Kind.NUMBER, punct to Kind.PUNCTUATION,
    ))
    private val python = Language(listOf(
        Regex("(?m)#.*$") to Kind.COMMENT,
        Regex("(?s)\"\"\".*?(?:\"\"\"|\\z)|'''.*?(?:'''|\\z)") to Kind.STRING,
        dq to Kind.STRING, sq to Kind.STRING,
        words("def", "class", "return", "if", "elif", "else", "for", "while", "in", "not", "and", "or", "is",
            "import", "from", "as", "with", "try", "except", "finally", "raise", "pass", "break", "continue",
            "lambda", "yield", "None", "True", "False", "global", "nonlocal", "async", "await") to Kind.KEYWORD,
        call to Kind.FUNCTION, number to Kind.NUMBER, punct to Kind.PUNCTUATION,
    ))
    private val cLike = Language(listOf(
        Regex("(?s)/\\*.*?(?:\\*/|\\z)") to Kind.COMMENT, Regex("(?m)//.*$") to Kind.COMMENT,
        Regex("`[^`]*`?") to Kind.STRING, dq to Kind.STRING, sq to Kind.STRING,
        words("if", "else", "for", "while", "do", "switch", "case", "default", "break", "continue", "return",
            "function", "var", "let", "const", "class", "interface", "enum", "struct", "fun", "val", "import",
            "package", "export", "new", "this", "null", "true", "false", "try", "catch", "finally", "throw",
            "public", "private", "protected", "static", "void", "int", "long", "char", "float", "double",
            "object", "when", "is", "in", "func", "fn", "impl", "pub", "use", "mod", "match", "go", "type",
            "typedef", "include", "define", "async", "await", "extends", "implements", "override") to Kind.KEYWORD,
        call to Kind.FUNCTION, number to Kind.NUMBER, punct to Kind.PUNCTUATION,
    ))
    private val json = Language(listOf(
        Regex("\"(?:[^\"\\\\\\n]|\\\\.)*\"(?=\\s*:)") to Kind.PROPERTY,
        dq to Kind.STRING, words("true", "false", "null") to Kind.KEYWORD,
        Regex("-?\\b\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?\\b") to Kind.NUMBER, punct to Kind.PUNCTUATION,
    ))
    private val yaml = Language(listOf(
        Regex("(?m)(?<!\\S)#.*$") to Kind.COMMENT,
        Regex("(?m)^[ \\t-]*[A-Za-z0-9_.\\-\"']+(?=\\s*:(?:\\s|$))") to Kind.PROPERTY,
        dq to Kind.STRING, sq to Kind.STRING,
        words("true", "false", "null", "yes", "no", "on", "off") to Kind.KEYWORD, number to Kind.NUMBER,
    ))
    private val ini = Language(listOf(
        Regex("(?m)^\\s*[#;].*$") to Kind.COMMENT,
        Regex("(?m)^\\s*\\[[^\\]\\n]*\\]") to Kind.TAG,
        Regex("(?m)^\\s*[A-Za-z0-9_.\\-]+(?=\\s*[=:]|\\s)") to Kind.PROPERTY,
        dq to Kind.STRING, sq to Kind.STRING, number to Kind.NUMBER,
    ))
    private val markup = Language(listOf(
        Regex("(?s)<!--.*?(?:-->|\\z)") to Kind.COMMENT,
        Regex("</?[A-Za-z][A-Za-z0-9:_-]*|/?>") to Kind.TAG,
        Regex("\\b[A-Za-z_:][A-Za-z0-9:_.-]*(?==)") to Kind.PROPERTY,
        dq to Kind.STRING, sq to Kind.STRING,
    ))
    private val css = Language(listOf(
        Regex("(?s)/\\*.*?(?:\\*/|\\z)") to Kind.COMMENT,
        Regex("[A-Za-z-]+(?=\\s*:)") to Kind.PROPERTY,
        dq to Kind.STRING, sq to Kind.STRING, number to Kind.NUMBER, punct to Kind.PUNCTUATION,
    ))

    private val byExtension: Map<String, Language> = buildMap {
        listOf("sh", "bash", "zsh", "ksh", "profile", "bashrc", "zshrc").forEach { put(it, shell) }
        listOf("py", "pyw").forEach { put(it, python) }
        listOf("c", "h", "cc", "cpp", "hpp", "java", "kt", "kts", "js", "mjs", "ts", "tsx", "jsx", "go", "rs",
            "swift", "cs", "gradle", "groovy", "php").forEach { put(it, cLike) }
        put("json", json)
        listOf("yml", "yaml").forEach { put(it, yaml) }
        listOf("ini", "conf", "cfg", "toml", "properties", "env", "service").forEach { put(it, ini) }
        listOf("xml", "html", "htm", "svg", "plist").forEach { put(it, markup) }
        put("css", css)
    }

    private fun language(name: String): Language? {
        val base = name.substringAfterLast('/').lowercase(Locale.ROOT)
        val ext = if ('.' in base.drop(1)) base.substringAfterLast('.') else base.trimStart('.')
        return byExtension[ext] ?: when (base) {
            "dockerfile", "makefile" -> shell
            "config", "sshd_config", "ssh_config", "hosts" -> ini
            else -> null
        }
    }

    /** The language's name for a file name, or null when the editor has no colours for it. */
    fun languageFor(name: String): String? =
        language(name)?.let { lang -> byExtension.entries.firstOrNull { it.value === lang }?.key ?: "text" }

    /** The coloured spans of [text], in order and not overlapping; empty for unknown languages. */
    fun highlight(text: String, name: String): List<Span> {
        val lang = language(name) ?: return emptyList()
        val out = ArrayList<Span>()
        var at = 0
        // Leftmost match wins; among matches starting at the same place the earlier rule wins.
        val next = lang.rules.map { (re, _) -> re.find(text, 0) }.toMutableList()
        while (at < text.length) {
            var best = -1
            for (i in next.indices) {
                var m = next[i]
                if (m != null && m.range.first < at) { m = lang.rules[i].first.find(text, at); next[i] = m }
                if (m != null && m.range.last >= m.range.first &&
                    (best < 0 || m.range.first < next[best]!!.range.first)
                ) best = i
            }
            if (best < 0) break
            val m = next[best]!!
            out += Span(m.range.first, m.range.last + 1, lang.rules[best].second)
            at = m.range.last + 1
        }
        return out
    }

    /**
     * Spans worked out for [old] moved onto [now]: the edit is the stretch between the common
     * start and end of both texts; spans before it stay, spans after it shift, spans across it go.
     */
    fun follow(spans: List<Span>, old: String, now: String): List<Span> {
        if (old == now || spans.isEmpty()) return spans
        val max = minOf(old.length, now.length)
        var pre = 0
        while (pre < max && old[pre] == now[pre]) pre++
        var suf = 0
        while (suf < max - pre && old[old.length - 1 - suf] == now[now.length - 1 - suf]) suf++
        val oldEnd = old.length - suf
        val shift = now.length - old.length
        return spans.mapNotNull { s ->
            when {
                s.end <= pre -> s
                s.start >= oldEnd -> s.copy(start = s.start + shift, end = s.end + shift)
                else -> null
            }
        }
    }
}
