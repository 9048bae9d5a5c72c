/*
 * Sorts file names into archive kinds by suffix, suggests archive names and finds free names in a
 * remote directory, and holds the shell and Python script text that copies, compresses and
 * extracts on the server. kind() splits a name into base and suffix, and freeName() uses that
 * split to put the number before an archive suffix. copyName() instead builds candidates with
 * numberedName(), which treats any last extension (plus a preceding ".tar") as the suffix. Both
 * name finders read the directory listing once through RemoteFiles and then test candidates
 * against that set. The scripts take positional arguments, signal a missing tool with the
 * KEEL-NO-TOOL marker on stdout and exit code 99, and write KEEL- progress lines to stderr that
 * PROGRESS_LINE tells apart from errors.
 */
package dev.keel.core.sftp

import dev.keel.core.KeelException
import java.security.SecureRandom

/**
 * Compress and extract helpers that run as shell scripts on the remote server.
 */
object Archives {
    /** Compress/extract formats the remote server can produce and read. */
    enum class Format(val ext: String) { ZIP("zip"), TAR_GZ("tar.gz") }

    /** Suffixes recognized as archive kinds, checked in order. */
    private val KIND = Regex(
        """^(.+?)(\.zip|\.tar|\.tar\.gz|\.tgz|\.tar\.bz2|\.tbz2?|\.tar\.xz|\.txz|\.gz)$""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * What an archive kind can produce: [tool] ("zip", "gz" or "tar"), [flag] (extra
     * tar flag, "" or "z", "j", "J"), and [base]. null if not an archive.
     */
    fun kind(name: String): Kind? {
        // The lazy base group lets the longest matching suffix win: for "a.tar.gz" the base is "a"
        // with suffix ".tar.gz", not base "a.tar" with ".gz". The whole name must match, so
        // "a.zip.bak" gives null.
        val m = KIND.matchEntire(name) ?: return null
        // Only the suffix is lowercased for the checks below; base keeps its original case.
        val ext = m.groupValues[2].lowercase()
        val base = m.groupValues[1]
        // These are exact comparisons, so ".tar.gz" reaches the tar branch even though it ends in
        // ".gz".
        return when {
            ext == ".zip" -> Kind("zip", "", base, ext)
            ext == ".gz" -> Kind("gz", "", base, ext)
            else -> Kind(
                "tar", when {
                    // Both ".tar.gz" and ".tgz" end in "gz" and get "z"; plain ".tar" gets no
                    // flag.
                    ext.endsWith("gz") -> "z"
                    // The "bz" test covers ".tbz", and "bz2" covers ".tar.bz2" and ".tbz2".
                    ext.endsWith("bz2") || ext.endsWith("bz") -> "j"
                    ext.endsWith("xz") -> "J"
                    else -> ""
                }, base, ext
            )
        }
    }

    /**
     * Suggested archive name: a single item keeps its name, a group takes
     * [folderName] ("Archive" when it is empty or "/"), plus the format's extension.
     */
    fun nameFor(names: List<String>, folderName: String, format: Format): String {
        // A single item keeps its full name, so "notes.txt" with ZIP becomes "notes.txt.zip"; two
        // items in folder "/" give "Archive.zip".
        val base = if (names.size == 1) names[0]
        else if (folderName.length > 0 && folderName != "/") folderName else "Archive"
        return base + "." + format.ext
    }

    /**
     * [name] with " (n)" inserted before its extension, ".tar.*" counting as one
     * ("a.tar.gz" with 1 is "a (1).tar.gz"); directories, dotfiles such as
     * .profile and names without an extension take it at the end.
     */
    fun numberedName(name: String, n: Int, isDir: Boolean): String {
        // ".profile" has no second dot and becomes ".profile (1)"; ".config.json" goes on to the
        // regex and becomes ".config (1).json".
        if (isDir || (name.startsWith('.') && name.indexOf('.', 1) == -1)) return "$name ($n)"
        // The base needs at least one character and is lazy. For "a.b.c" the suffix is ".c",
        // giving "a.b (1).c", and "a.tar.gz" gives "a (1).tar.gz". A name with no dot, such as
        // "README", fails the match.
        val m = Regex("""^(.+?)((?:\.tar)?\.[^.]+)$""").matchEntire(name)
            ?: return "$name ($n)"
        return "${m.groupValues[1]} ($n)${m.groupValues[2]}"
    }

    /**
     * [name] if it is free in [dir], else the first free "base (n)", keeping an
     * archive's extension after the number.
     */
    suspend fun freeName(files: RemoteFiles, dir: String, name: String): String {
        // The directory is listed once, and every candidate is checked against that snapshot by
        // exact, case-sensitive string comparison.
        val taken = HashSet<String>()
        for (e in files.list(dir)) taken.add(e.name)
        if (name !in taken) return name
        val k = kind(name)
        val base = k?.base ?: name
        // The suffix is cut from the original name, so "Data.TGZ" keeps its case and yields "Data
        // (1).TGZ". A non-archive such as "doc.pdf" gets the number at the end: "doc.pdf (1)".
        val ext = if (k != null) name.substring(k.base.length) else ""
        // Numbering starts at 1 and tries up to 999 candidates, returning the first one not in the
        // listing.
        for (n in 1..999) {
            val candidate = "$base ($n)$ext"
            if (candidate !in taken) return candidate
        }
        // This point is reached only when the name itself and all 999 numbered forms are already
        // present.
        throw fail("Too many files named like $name in $dir.")
    }

    /**
     * Next free numbered name for a copy of [name] in [dir]:
     * "doc (1).pdf", "doc (2).pdf", ...
     */
    @Throws(KeelException::class)
    suspend fun copyName(files: RemoteFiles, dir: String, name: String, isDir: Boolean): String {
        // Unlike freeName, the unnumbered name is never returned, even when it is free, so a copy
        // always gets a number.
        val taken = HashSet<String>()
        for (e in files.list(dir)) taken.add(e.name)
        // Candidates come from numberedName, so a directory "docs" tries "docs (1)", "docs (2)"
        // and so on, while a file keeps its extension last.
        for (n in 1..9999) {
            val candidate = numberedName(name, n, isDir)
            if (candidate !in taken) return candidate
        }
        throw fail("Too many copies of $name in $dir.")
    }

    /** Prints its own pid, then `cp -pRP -- src dest`: keeps modes and times,
     *  copies recursively and does not follow symlinks. */
    private const val CP = """echo ${'$'}${'$'}; exec cp -pRP -- "${'$'}1" "${'$'}2""""

    /** [s] single-quoted for the shell. */
    internal fun q(s: String): String = "'" + s.replace("'", "'\\''") + "'"

    /**
     * This marker is spliced into the COMPRESS and EXTRACT scripts and echoed on stdout just
     * before "exit 99" when no usable tool is found.
     */
    private const val NO_TOOL = "KEEL-NO-TOOL"

    private const val PER_ITEM = 65_536L

    /**
     * Python fallback zip writer for `python3 -c`: deflates the given items,
     * walking directories and skipping symlinks.
     */
    private val PY_ZIP = listOf(
        "import os,sys,zipfile",
        "out=sys.argv[1]",
        "with zipfile.ZipFile(out,'w',zipfile.ZIP_DEFLATED) as z:",
        "  for n in sys.argv[2:]:",
        "    if os.path.isdir(n) and not os.path.islink(n):",
        "      for d,ds,fs in os.walk(n):",
        "        z.write(d)",
        "        for f in fs:",
        "          p=os.path.join(d,f)",
        "          if not os.path.islink(p): z.write(p)",
        "    elif not os.path.islink(n): z.write(n)",
    ).joinToString("\n")

    /**
     * $1=dir $2=out $3=format $4=non-empty for progress; item args follow.
     *
     * Archives the items, taken relative to $dir, into $out. Items starting
     * with "-" get a "./" prefix. Prints KEEL-NO-TOOL and exits 99 when no
     * suitable tool exists; with progress, totals and checkpoints go to stderr.
     */
    private val COMPRESS = listOf(
        "dir=${'$'}1; out=${'$'}2; fmt=${'$'}3; prog=${'$'}4; shift 4",
        "cd \"${'$'}dir\" || exit 3",
        "for a do shift; case ${'$'}a in -*) a=./${'$'}a ;; esac; set -- \"${'$'}@\" \"${'$'}a\"; done",
        "case ${'$'}fmt in",
        "  tar.gz) if ! command -v tar >/dev/null 2>&1; then echo $NO_TOOL; exit 99",
        "          elif [ -n \"${'$'}prog\" ] && tar --version 2>/dev/null | grep -q GNU && total=${'$'}(du -sbc -- \"${'$'}@\" 2>/dev/null | tail -n 1 | cut -f 1) && [ -n \"${'$'}total\" ]; then",
        "            echo \"KEEL-TOTAL-BYTES ${'$'}total\" >&2",
        "            tar --record-size=10240 --checkpoint=100 --checkpoint-action=echo=KEEL-CP -czf \"${'$'}out\" -- \"${'$'}@\"",
        "          else tar -czf \"${'$'}out\" -- \"${'$'}@\"; fi ;;",
        "  zip) if command -v zip >/dev/null 2>&1; then",
        "         if [ -n \"${'$'}prog\" ]; then echo \"KEEL-TOTAL-ITEMS ${'$'}(find \"${'$'}@\" | wc -l)\" >&2; zip -ry \"${'$'}out\" \"${'$'}@\"; else zip -qry \"${'$'}out\" \"${'$'}@\"; fi",
        "       elif command -v python3 >/dev/null 2>&1; then python3 -c " + q(PY_ZIP) + " \"${'$'}out\" \"${'$'}@\"",
        "       elif command -v bsdtar >/dev/null 2>&1; then bsdtar -a -cf \"${'$'}out\" -- \"${'$'}@\"",
        "       else echo $NO_TOOL; exit 99; fi ;;",
        "esac",
    ).joinToString("\n")

    /**
     * $1=arc $2=dest $3=kind (tar, zip or gz) $4=tar flag $5=output name for gz
     * $6=non-empty for progress.
     *
     * Creates $dest and extracts into it. Prints KEEL-NO-TOOL and exits 99 when
     * no suitable tool exists; unzip's warning exit 1 counts as success. With
     * progress, totals go to stderr and dd reports bytes read when available.
     */
    private val EXTRACT = listOf(
        "arc=${'$'}1; dest=${'$'}2; kind=${'$'}3; flag=${'$'}4; gzname=${'$'}5; prog=${'$'}6",
        "mkdir \"${'$'}dest\" || exit 3",
        "cd \"${'$'}dest\" || exit 3",
        "counted=",
        "if [ -n \"${'$'}prog\" ] && dd if=/dev/null of=/dev/null status=progress 2>/dev/null; then counted=1; fi",
        "case ${'$'}kind in",
        "  tar) if ! command -v tar >/dev/null 2>&1; then echo $NO_TOOL; exit 99",
        "       elif [ -n \"${'$'}counted\" ]; then echo \"KEEL-TOTAL-BYTES ${'$'}(wc -c < \"${'$'}arc\")\" >&2; dd if=\"${'$'}arc\" bs=1048576 status=progress | tar -x${'$'}{flag}f -",
        "       else tar -x${'$'}{flag}f \"${'$'}arc\" </dev/null; fi ;;",
        "  zip) if command -v unzip >/dev/null 2>&1; then",
        "         if [ -n \"${'$'}prog\" ] && n=$(unzip -Z1 \"${'$'}arc\" 2>/dev/null | wc -l) && [ \"${'$'}n\" -gt 0 ]; then echo \"KEEL-TOTAL-ITEMS ${'$'}n\" >&2; unzip \"${'$'}arc\" </dev/null; else unzip -q \"${'$'}arc\" </dev/null; fi",
        "         [ \$? -le 1 ]",
        "       elif command -v python3 >/dev/null 2>&1; then python3 -m zipfile -e \"${'$'}arc\" .",
        "       elif command -v bsdtar >/dev/null 2>&1; then bsdtar -xf \"${'$'}arc\"",
        "       else echo $NO_TOOL; exit 99; fi ;;",
        "  gz) if ! command -v gzip >/dev/null 2>&1; then echo $NO_TOOL; exit 99",
        "      elif [ -n \"${'$'}counted\" ]; then echo \"KEEL-TOTAL-BYTES ${'$'}(wc -c < \"${'$'}arc\")\" >&2; dd if=\"${'$'}arc\" bs=1048576 status=progress | gzip -dc > \"${'$'}gzname\"",
        "      else gzip -dc \"${'$'}arc\" > \"${'$'}gzname\"; fi ;;",
        "esac",
    ).joinToString("\n")

    /** Stderr lines that report progress rather than errors. */
    private val PROGRESS_LINE = Regex("^KEEL-|KEEL-CP|^\\d+\\+\\d+ records (in|out)$|^\\d+ bytes .*copied")

    private val rng = SecureRandom()

}
