/*
 * Turns CSV text into an ImportPreview of hosts, groups and warnings. parse strips a BOM, splits
 * rows with parseCsv, maps header names to canonical keys through ALIASES, then turns each data
 * row into a Host. Group paths go through a GroupBuilder that fills the same preview. A row
 * without an address or with an unknown protocol is skipped with a warning, not the whole import.
 * Empty input or a missing address column returns the preview holding only a warning.
 */
package dev.keel.core.importers

import dev.keel.core.model.Host
import dev.keel.core.model.HostSource
import dev.keel.core.model.Protocol
import dev.keel.core.model.SshSettings
import dev.keel.core.model.TelnetSettings

/**
 * Generic CSV import. The first row is a header; columns are recognised by
 * name, so a minimal `label,address,username` file works and richer ones
 * (`port`, `group`, `tags`, `protocol`, `password`, `notes`) are picked up too.
 *
 * Also import-compatible with exports from tools like Termius: the common
 * `Groups,Label,Tags,Hostname/IP,Protocol,Port` shape is accepted as-is.
 */
object CsvImporter {

    /** Canonical key → the header spellings we recognise (lowercase). */
    private val ALIASES = linkedMapOf(
        "label" to listOf("label", "name", "alias", "title", "session", "host name label"),
        "address" to listOf("address", "hostname/ip", "hostname", "host", "ip", "server", "host/ip"),
        "port" to listOf("port"),
        "username" to listOf("username", "user", "login", "user name"),
        "password" to listOf("password", "pass"),
        "group" to listOf("group", "groups", "folder", "path"),
        "tags" to listOf("tags", "tag", "labels"),
        "protocol" to listOf("protocol", "type"),
        "notes" to listOf("notes", "note", "description", "comment"),
    )

    /** RFC 4180-ish parser: quoted fields, `""` escapes, `,`/`;`/tab/CR/LF
     *  inside quotes. The delimiter is sniffed from the header line (ties go
     *  to comma, then semicolon, then tab). */
    fun parseCsv(text: String): List<List<String>> {
        // The delimiter is counted over the first physical line only, quoted text included.
        val firstLine = text.split(Regex("\r?\n"), limit = 2).firstOrNull().orEmpty()
        // maxByOrNull keeps the first maximum, so ties follow list order: two commas and two
        // semicolons pick comma, and a header with none of the three also gets comma.
        val delimiter = listOf(',', ';', '\t').maxByOrNull { d -> firstLine.count { it == d } } ?: ','

        val rows = ArrayList<List<String>>()
        var row = ArrayList<String>()
        val cell = StringBuilder()
        var inQuotes = false
        var i = 0
        while (i < text.length) {
            val ch = text[i]
            // The inQuotes branch is checked first, so delimiters and line breaks inside quotes
            // are kept as cell text.
            when {
                inQuotes -> when {
                    // A doubled quote emits one quote and skips the second, so "a""b" yields a"b.
                    // A lone quote ends quoting, and later characters still join the same cell.
                    ch == '"' -> if (i + 1 < text.length && text[i + 1] == '"') { cell.append('"'); i++ } else { inQuotes = false }
                    else -> cell.append(ch)
                }
                // A quote opens quoting only at the start of a cell, so in ab"c it stays literal.
                ch == '"' && cell.isEmpty() -> { inQuotes = true }
                ch == delimiter -> { row.add(cell.toString()); cell.clear() }
                ch == '\n' || ch == '\r' -> {
                    // CRLF is consumed as one break, and a lone CR or LF also ends the row.
                    if (ch == '\r' && i + 1 < text.length && text[i + 1] == '\n') i++
                    row.add(cell.toString()); cell.clear()
                    // A row whose cells are all empty, such as ",,", is dropped too.
                    if (row.any { it.isNotEmpty() }) rows.add(row)   // skip blank lines
                    row = ArrayList()
                }
                else -> cell.append(ch)
            }
            i++
        }
        // Flushes the last row when the text has no trailing newline. After a trailing newline
        // this row is empty, and the check below discards it.
        row.add(cell.toString())
        if (row.any { it.isNotEmpty() }) rows.add(row)
        return rows
    }

    /**
     * Matching ignores case and surrounding spaces, and a blank value means SSH. null marks an
     * unsupported protocol, which parse skips.
     */
    private fun protocolOf(v: String): Protocol? = when (v.trim().lowercase()) {
        "", "ssh", "ssh2" -> Protocol.SSH
        "telnet" -> Protocol.TELNET
        "serial" -> Protocol.SERIAL
        "mosh" -> Protocol.MOSH
        else -> null
    }

    /**
     * source is recorded on the preview and on every host's source.
     */
    fun parse(text: String, source: String = "csv"): ImportPreview {
        val p = ImportPreview(source)
        val rows = parseCsv(text.removePrefix("\uFEFF"))    // tolerate a UTF-8 BOM
        if (rows.isEmpty()) { p.warnings += "The file is empty."; return p }

        val header = rows[0].map { it.trim().lowercase() }
        val col = HashMap<String, Int>()
        for ((i, h) in header.withIndex()) {
            // For each key the leftmost matching column wins, so with both host and hostname
            // headers the earlier column is read.
            for ((key, aliases) in ALIASES) if (key !in col && h in aliases) col[key] = i
        }
        if ("address" !in col) {
            p.warnings += "No address column found. The first row must be a header such as " +
                "label,address,port,username,group,tags (or the Termius \"Hostname/IP\" header)."
            return p
        }

        val groups = GroupBuilder(p)

        // A missing column and a short row both give an empty string, so absent and blank cells
        // are treated alike.
        fun cell(row: List<String>, key: String): String = col[key]?.let { row.getOrNull(it)?.trim() }.orEmpty()

        rows.drop(1).forEachIndexed { idx, row ->
            val line = idx + 2                       // header is line 1
            val address = cell(row, "address")
            if (address.isEmpty()) { p.warnings += "Row $line: no address, skipped."; return@forEachIndexed }
            // An unrecognised protocol is reported rather than dropped silently.
            val protoText = cell(row, "protocol")
            val proto = protocolOf(protoText)
            if (proto == null) {
                p.warnings += "Row $line: protocol \"$protoText\" is not supported, skipped."
                return@forEachIndexed
            }
            // Only all-digit text counts as a port: "22" gives 22, while "22a" or "-1" gives null
            // and the warning below.
            val port = cell(row, "port").let { if (it.matches(Regex("^\\d+$"))) it else null }?.toInt()
            if (cell(row, "port").isNotEmpty() && port == null) {
                p.warnings += "Row $line: port \"${cell(row, "port")}\" is not a number; the default is used."
            }
            val user = cell(row, "username").ifEmpty { null }
            val pass = cell(row, "password").ifEmpty { null }
            // Segments split on /, \ or >, with spaces around them, so "Prod / Web" and "Prod>Web"
            // resolve to the same group.
            val groupPath = cell(row, "group").takeIf { it.isNotEmpty() }
                ?.split(Regex("\\s*[/\\\\>]\\s*"))?.let { groups.ensure(it) }
            // Tags may be separated by comma, semicolon or pipe, and empty pieces are dropped, so
            // "a;;b" gives [a, b].
            val tags = cell(row, "tags").split(Regex("[,;|]")).map { it.trim() }.filter { it.isNotEmpty() }
            val label = cell(row, "label").ifEmpty { address }
            // Settings are attached only when a port, user or password is present. TELNET gets
            // TelnetSettings and every other protocol gets SshSettings. SSH itself is stored as a
            // null protocol.
            val auth = user != null || pass != null || port != null
            p.hosts += Host(
                tmpId("host"), label = label, protocol = if (proto != Protocol.SSH) proto else null,
                address = address,
                ssh = if (proto != Protocol.TELNET && auth) SshSettings(port, user, pass) else null,
                telnet = if (proto == Protocol.TELNET && auth) TelnetSettings(port, user, pass) else null,
                notes = cell(row, "notes").ifEmpty { null },
                groupId = groupPath, tags = tags,
                source = HostSource(source, "$label@$address"),
            )
        }
        // The preview is returned even when every row was skipped, and warnings then explains each
        // skip.
        return p
    }
}
