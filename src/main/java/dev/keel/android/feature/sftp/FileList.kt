package dev.keel.android.feature.sftp

import dev.keel.android.ui.formatBytes
import dev.keel.android.ui.relativeTime
import dev.keel.android.ui.localDateTime
import java.text.SimpleDateFormat
import java.time.format.FormatStyle
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Pure helpers for the file list: sorting, naming, comparing and formatting.
 */

/**
 * Details for one entry, label to value, in ordinary words.
 *
 * [zone] and [locale] are passed down to [exactTime] and [exactSize].
 */
fun entryDetails(
    e: EntryUi,
    zone: TimeZone = TimeZone.getDefault(),
    locale: Locale = Locale.getDefault(),
): List<Pair<String, String>> = buildList {
    add("Name" to e.name)
    add("Location" to parentOf(e.path))
    add("Type" to typeLabel(e))
    if (e.kind == EntryKind.Link) add("Link target" to (e.linkTarget ?: "Couldn't be read from the server"))
    if (e.kind != EntryKind.Dir) add("Size" to exactSize(e.size, locale))
    add("Modified" to (exactTime(e.mtime, zone, locale) ?: "Not reported by the server"))
    add(
        "Permissions" to
            if (e.modeKnown) "${permissionString(e.mode)} (${octalMode(e.mode)})"
            else "Not reported by the server",
    )
    // Without a name from the server, the raw id is shown instead.
    (e.owner ?: e.uid?.let { "UID $it" })?.let { add("Owner" to it) }
    (e.group ?: e.gid?.let { "$it" })?.let { add("Group" to it) }
}

/**
 * The second line of an entry's row: the size of a file (else its type), when it last changed,
 * and with [showMode] its `ls -l` style mode.
 */
fun entryMeta(e: EntryUi, showMode: Boolean): String = listOfNotNull(
    if (e.kind == EntryKind.File) formatBytes(e.size) else typeLabel(e),
    relativeTime(e.mtime.takeIf { it > 0 }),
    if (showMode && e.modeKnown) modeString(e.mode, e.kind) else null,
).joinToString(" · ")

/** The path one level up. The root is its own parent: there is no level above `/`. */
fun parentOf(path: String): String {
    val p = path.trimEnd('/').substringBeforeLast('/', missingDelimiterValue = "")
    return p.ifEmpty { "/" }
}

/** Two entries within this many ms count as the same age. */
internal const val TIME_TOLERANCE_MS = 2000L

/** Mark one entry against its namesake over there. */
fun compareEntry(here: EntryUi, there: EntryUi?, toleranceMs: Long = TIME_TOLERANCE_MS): CompareMark {
    if (there == null) return CompareMark.Only
    if (here.folderLike != there.folderLike) return CompareMark.Kind
    // Folders of the same kind count as the same; their contents aren't compared.
    if (here.folderLike) return CompareMark.Same
    // A zero means the protocol didn't say: stay silent rather than inventing a verdict.
    val dt = if (here.mtime > 0 && there.mtime > 0) here.mtime - there.mtime else 0L
    return when {
        dt > toleranceMs -> CompareMark.Newer
        dt < -toleranceMs -> CompareMark.Older
        here.size != there.size -> CompareMark.Size
        else -> CompareMark.Same
    }
}

/** Marks every entry here against its namesake over there, keyed by name. */
fun compareFolders(
    here: List<EntryUi>,
    there: List<EntryUi>,
    toleranceMs: Long = TIME_TOLERANCE_MS,
): Map<String, CompareMark> {
    val index = there.associateBy { it.name }
    return here.associate { it.name to compareEntry(it, index[it.name], toleranceMs) }
}

/** One line summing up [marks]: a count for each kind of mark present. */
fun compareSummary(marks: Map<String, CompareMark>): String {
    if (marks.isEmpty()) return "Nothing in this folder to compare"
    val c = marks.values.groupingBy { it }.eachCount()
    if (c[CompareMark.Same] == marks.size)
        return if (marks.size == 1) "The one item here is the same in both folders"
        else "All ${marks.size} items here are the same in both folders"
    return CompareMark.entries.filter { (c[it] ?: 0) > 0 }.joinToString(", ") { "${c[it]} ${it.words}" }
}

/** `ls -l` style mode: a type letter, then the permission bits. */
fun modeString(mode: Int, kind: EntryKind): String {
    val type = when (kind) {
        EntryKind.Dir -> 'd'
        EntryKind.Link -> 'l'
        else -> '-'
    }
    return "$type${permissionString(mode)}"
}

/** The nine permission characters, with setuid, setgid and sticky folded in. */
fun permissionString(mode: Int): String {
    val cs = CharArray(9)
    for (i in 0 until 9) {
        cs[i] = if (((1 shl (8 - i)) and mode) != 0) "rwx"[i % 3] else '-'
    }
    // Lower-case where the execute bit is set, upper-case where it isn't.
    fun special(bit: Int, at: Int, c: Char) {
        if ((mode and bit) != 0) cs[at] = if (cs[at] != 'x') c.uppercaseChar() else c
    }
    special(2048, 2, 's')
    special(1024, 5, 's')
    special(512, 8, 't')
    return String(cs)
}

/** The mode bits in octal, at least three digits. */
fun octalMode(mode: Int): String = Integer.toOctalString(mode and 0xfff).padStart(3, '0')

/**
 * Numeric-aware ordering: "file10" sorts after "file9". This is what people mean
 * by alphabetical sorting of filenames, and a plain compareTo gets it wrong.
 */
fun naturalCompare(a: String, b: String): Int {
    var i = 0; var j = 0
    while (i < a.length && j < b.length) {
        val ca = a[i]; val cb = b[j]
        if (ca.isAsciiDigit() && cb.isAsciiDigit()) {
            // Consume the full digit runs, then compare by length then value.
            val si = i; while (i < a.length && a[i].isAsciiDigit()) i++
            val sj = j; while (j < b.length && b[j].isAsciiDigit()) j++
            // Strip leading zeros so "007" == "7".
            var x = si; while (x < i - 1 && a[x] == '0') x++
            var y = sj; while (y < j - 1 && b[y] == '0') y++
            val lenA = i - x; val lenB = j - y
            if (lenA != lenB) return lenA - lenB
            for (k in 0 until lenA) {
                val d = a[x + k] - b[y + k]
                if (d != 0) return d
            }
        } else {
            val la = ca.lowercaseChar(); val lb = cb.lowercaseChar()
            if (la != lb) return la - lb
            i++; j++
        }
    }
    // One is a prefix of the other, or they matched fully up to here.
    val rem = (a.length - i) - (b.length - j)
    if (rem != 0) return rem
    // Tie on content: fall back to raw string order so the sort is total.
    return a.compareTo(b)
}

private fun Char.isAsciiDigit() = this in '0'..'9'

/**
 * Sort. Folders always group first when requested. The name, then the path,
 * breaks ties so equal keys still have a stable, predictable order.
 */
fun sortEntries(entries: List<EntryUi>, order: SortOrder): List<EntryUi> {
    val type = HashMap<EntryUi, String>()
    fun typeOf(e: EntryUi) = type.getOrPut(e) { typeLabel(e) }
    val byKey = Comparator<EntryUi> { a, b ->
        val primary = when (order.key) {
            // The name tiebreak below does the work for this key.
            SortKey.Name -> 0
            SortKey.Type -> naturalCompare(typeOf(a), typeOf(b))
            SortKey.Size -> a.size.compareTo(b.size)
            SortKey.Modified -> a.mtime.compareTo(b.mtime)
        }
        // Ties broken by name, then path, on every key.
        val cmp = when {
            primary != 0 -> primary
            naturalCompare(a.name, b.name) != 0 -> naturalCompare(a.name, b.name)
            else -> a.path.compareTo(b.path)
        }
        if (order.descending) -cmp else cmp
    }
    // Folders-first is a pin, not a quiet reset: the section partition wins
    // over direction (if it didn't, descending would hide the folders again),
    // but the sort key and direction still order *within* each section.
    val pin = Comparator<EntryUi> { a, b ->
        compareValues(!a.folderLike, !b.folderLike)
    }
    
    val cmp = if (order.foldersFirst) pin.then(byKey) else byKey
    return entries.sortedWith(cmp)
}

/** Maps each extension in [exts] (lower-cased, no dot) to [kind]. */
private fun addExtensions(map: MutableMap<String, String>, kind: String, exts: String) =
    exts.split(' ').forEach { map[it] = kind }

private val EXT_KIND = buildMap {
    addExtensions(this, "image", "png jpg jpeg gif webp svg bmp ico tiff heic avif")
    addExtensions(this, "archive", "zip tar gz tgz bz2 xz 7z rar zst")
    addExtensions(this, "audio", "mp3 wav flac ogg m4a")
    addExtensions(this, "video", "mp4 mkv mov avi webm m4v")
    addExtensions(this, "key", "pem key pub ppk")
}

/** Whether a lower-cased file name is a key file's. */
private fun isKeyName(lower: String) =
    lower.startsWith("id_") || lower == "authorized_keys" || lower == "known_hosts"

/** The label for one entry in the "Type" sort, derived client-side. */
fun typeLabel(e: EntryUi): String = when (e.kind) {
    EntryKind.Dir -> "Folder"
    EntryKind.Link -> "Link"
    EntryKind.Other -> "Special file"
    EntryKind.File -> fileTypeLabel(e.name)
}

/** "PNG image" etc. Falls back to "Key" for key-file names and "File" otherwise. */
fun fileTypeLabel(name: String): String {
    val ext = extensionOf(name)
    val lower = name.lowercase()
    val isKeyName = isKeyName(lower)
    if (ext.isEmpty()) return if (isKeyName) "Key" else "File"
    val category = EXT_KIND[ext] ?: if (isKeyName) "key" else "file"
    return "${ext.uppercase()} $category"
}

fun extensionOf(name: String): String {
    val dot = name.lastIndexOf('.')
    // Leading-dot files (".bashrc") have no extension; a trailing dot neither.
    if (dot <= 0 || dot >= name.length - 1) return ""
    return name.substring(dot + 1).lowercase()
}

/**
 * Every byte: the exact counterpart to [formatBytes]'s rounded form, which is
 * added after it from 1024 bytes up.
 *
 * @param locale the locale the byte count is formatted in.
 */
fun exactSize(bytes: Long, locale: Locale = Locale.getDefault()): String {
    val n = String.format(locale, "%,d", bytes)
    val unit = if (bytes == 1L) " byte" else " bytes"
    return n + unit + if (bytes >= 1024) " (${formatBytes(bytes)})" else ""
}

/**
 * The full stamp: [localDateTime]'s medium form in [zone] and [locale], followed
 * by a SimpleDateFormat rendering of the same instant in [zone].
 *
 * **0 is not a date**: it means the server didn't send one, so it is reported
 * as null rather than shown as 1970-01-01.
 */
fun exactTime(ms: Long, zone: TimeZone = TimeZone.getDefault(), locale: Locale = Locale.getDefault()): String? {
    if (ms <= 0) return null
    val above = localDateTime(ms, FormatStyle.MEDIUM, locale, zone.toZoneId())
    return "$above ${SimpleDateFormat("z", locale).apply { timeZone = zone }.format(Date(ms))}"
}
