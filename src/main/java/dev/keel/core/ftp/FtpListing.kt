package dev.keel.core.ftp

import dev.keel.core.sftp.FileEntry
import dev.keel.core.sftp.FileType
import org.apache.commons.net.ftp.FTPFile
import org.apache.commons.net.ftp.FTPFileEntryParser
import org.apache.commons.net.ftp.parser.CompositeFileEntryParser
import org.apache.commons.net.ftp.parser.MLSxEntryParser
import org.apache.commons.net.ftp.parser.NTFTPEntryParser
import org.apache.commons.net.ftp.parser.UnixFTPEntryParser

/**
 * Platform-free mapping from FTP directory listings onto the provider-
 * agnostic [FileEntry].
 *
 * Two wire paths are handled:
 *  - **MLSD** ([parseMlsx]/[parseMlsd]) — the structured format
 *    (`fact=value;…; name`) with a typed `type=`, a `unix.mode` octal and
 *    separate `unix.owner`/`unix.group` (named or numeric) facts.
 *  - **LIST** ([parseList]) — Unix `ls -l` lines with an NT fallback, via
 *    commons-net's composite parser.
 */
object FtpListing {

    // ---------- MLST/MLSD facts ----------

    /**
     * Parses one MLSD record line (`fact=value[;fact=value…] name`) into
     * a [FileEntry] listed under [dir]. Returns `null` for the `.`/`..`
     * records and for anything that doesn't look like a fact line. The
     * first space separates the fact list from the name, so a name may
     * itself contain spaces.
     */
    fun parseMlsx(line: String, dir: String): FileEntry? {
        val trimmed = line.trimEnd('\r', '\n')
        val sep = trimmed.indexOf(' ')
        if (sep < 0) return null
        val name = trimmed.substring(sep + 1)
        if (name.isEmpty() || name == "." || name == "..") return null
        val facts = trimmed.substring(0, sep).split(';')
            .filter { it.contains('=') }
            .associate {
                val k = it.substringBefore('=').lowercase()
                k to it.substringAfter('=')
            }
        val typeVal = facts["type"]?.lowercase() ?: return null
        val type = when {
            typeVal == "file" -> FileType.FILE
            typeVal == "dir" -> FileType.DIR
            typeVal == "cdir" || typeVal == "pdir" -> return null // "." / ".."
            typeVal.startsWith("os.unix=slink") || typeVal.startsWith("os.unix=symlink") -> FileType.SYMLINK
            else -> FileType.OTHER
        }
        // unix.mode is an octal permission string.
        val modeInfo = facts["unix.mode"]?.trim()
            ?.removePrefix("0o")?.removePrefix("0O")
        val mode = modeInfo?.toIntOrNull(radix = 8)
        val linkTarget = if (type == FileType.SYMLINK) {
            // `type=OS.unix=slink:<target>`
            val raw = facts["type"]!!
            raw.substringAfter(':', "").ifEmpty { null }
        } else null
        return FileEntry(
            name = name,
            path = join(dir, name),
            type = type,
            size = facts["size"]?.toLongOrNull() ?: facts["sizd"]?.toLongOrNull() ?: 0L,
            mtime = facts["modify"]?.let { v ->
                runCatching { MLSxEntryParser.parseGmtInstant(v)?.toEpochMilli() }.getOrNull()
            } ?: 0L,
            mode = (mode ?: 0) and 0xFFF,
            owner = facts["unix.uid"]?.toIntOrNull() ?: facts["unix.owner"]?.toIntOrNull(),
            group = facts["unix.gid"]?.toIntOrNull() ?: facts["unix.group"]?.toIntOrNull(),
            ownerName = facts["unix.owner"]?.takeIf { it.isNotEmpty() && it.toIntOrNull() == null },
            groupName = facts["unix.group"]?.takeIf { it.isNotEmpty() && it.toIntOrNull() == null },
            modeKnown = mode != null,
            linkTarget = linkTarget,
        )
    }

    /** Parses an MLSD listing ([lines] from `MLSD`) into entries. */
    fun parseMlsd(lines: List<String>, dir: String): List<FileEntry> =
        lines.mapNotNull { parseMlsx(it, dir) }

    // ---------- LIST (Unix ls -l) via commons-net ----------

    /** A commons-net parser for Unix `ls -l` output with an NT fallback. */
    fun listParser(): FTPFileEntryParser = CompositeFileEntryParser(
        arrayOf(UnixFTPEntryParser(), NTFTPEntryParser()),
    )

    /**
     * Parses an `ls`-style listing ([lines], e.g. from `LIST`) into
     * entries under [dir]. Lines the parser rejects are dropped.
     */
    fun parseList(lines: List<String>, dir: String): List<FileEntry> {
        val parser = listParser()
        return parser.preParse(lines.map { it.trimEnd('\r', '\n') }.toMutableList())
            .mapNotNull { line ->
                val f = runCatching { parser.parseFTPEntry(line) }.getOrNull()
                    ?: return@mapNotNull null
                // Keep the raw line for the permissions check in fromFtpFile.
                f.rawListing = line
                fromFtpFile(f, dir)
            }
    }

    private val UNIX_PERMS = Regex("^[-dlbcps][-r][-w][-xsS][-r][-w][-xsS][-r][-w][-xtT]")

    /** Converts one commons-net [FTPFile] to a [FileEntry], or `null` for
     *  `.`/`..`. [dir] is the directory the listing was taken from. */
    fun fromFtpFile(f: FTPFile, dir: String): FileEntry? {
        val name = f.name?.takeIf { it.isNotEmpty() && it != "." && it != ".." } ?: return null
        val type = when (f.type) {
            FTPFile.DIRECTORY_TYPE -> FileType.DIR
            FTPFile.SYMBOLIC_LINK_TYPE -> FileType.SYMLINK
            FTPFile.FILE_TYPE -> FileType.FILE
            else -> FileType.OTHER
        }
        var mode = 0
        val who = intArrayOf(FTPFile.USER_ACCESS, FTPFile.GROUP_ACCESS, FTPFile.WORLD_ACCESS)
        val bits = intArrayOf(FTPFile.READ_PERMISSION, FTPFile.WRITE_PERMISSION, FTPFile.EXECUTE_PERMISSION)
        for (a in who.indices) for (b in bits.indices) {
            if (f.hasPermission(who[a], bits[b])) mode = mode or (1 shl (8 - (a * 3 + b)))
        }
        // Permissions count as known when the raw line matches UNIX_PERMS;
        // without a raw line, any permission bit set counts.
        val realMeta = f.rawListing?.let { UNIX_PERMS.containsMatchIn(it) } ?: (mode != 0)
        return FileEntry(
            name = name,
            path = join(dir, name),
            type = type,
            size = f.size.coerceAtLeast(0L),
            mtime = f.timestamp?.timeInMillis ?: 0L,
            mode = mode,
            owner = f.user?.takeIf { it.isNotBlank() }?.toIntOrNull(),
            group = f.group?.takeIf { it.isNotBlank() }?.toIntOrNull(),
            ownerName = f.user?.takeIf { it.isNotBlank() && it.toIntOrNull() == null },
            groupName = f.group?.takeIf { it.isNotBlank() && it.toIntOrNull() == null },
            modeKnown = realMeta,
            linkTarget = if (type == FileType.SYMLINK) f.link else null,
        )
    }

    // ---------- path helpers (absolute, '/'-joined) ----------

    fun join(dir: String, name: String): String =
        if (dir.endsWith("/")) "$dir$name" else "$dir/$name"

    fun baseName(path: String): String =
        path.trimEnd('/').substringAfterLast('/').ifEmpty { "/" }

    fun parent(path: String): String =
        path.trimEnd('/').substringBeforeLast('/', "").ifEmpty { "/" }
}
