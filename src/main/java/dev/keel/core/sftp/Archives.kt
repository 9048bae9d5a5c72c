/*
 * Archives: one object for archive and copy work on a RemoteFiles connection. Names and kinds of
 * archives, the server-side compress/extract/copy scripts run over SSH exec, and the local
 * fallbacks (zip through the JDK, tar written and read by hand) that download, pack or unpack, and
 * upload when the server has no exec or lacks the tools. Also the small remote-path helpers.
 */
package dev.keel.core.sftp

import dev.keel.core.KeelException
import dev.keel.core.ssh.ExecResult
import java.io.BufferedOutputStream
import java.io.EOFException
import java.io.File
import java.io.FilterInputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import java.util.zip.GZIPInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object Archives {

    // ═══ from Archives.2.kt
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
    /**
     * Compress and extract helpers that run as shell scripts on the remote server.
     */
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

    // ═══ from Archives.3.kt
    /*
     * Builds an archive of remote items that all sit in one folder. It first tries a shell script on
     * the host, and otherwise downloads the items, archives them in a local temp directory and uploads
     * the result. Either way the archive is written into that same folder, and its full remote path is
     * returned.
     */


    /** When `exec` is non-null the archive is built on the remote host by the
     *  COMPRESS script. If `exec` is null, or the host lacks the tools, the
     *  archive is built locally under `tmpRoot` and uploaded. */
    suspend fun compress(
        files: RemoteFiles, paths: List<String>, format: Format,
        exec: (suspend (command: String, onStdout: ((Boolean, String) -> Unit)?) -> ExecResult)?,
        tmpRoot: File, onProgress: ((Float) -> Unit)?,
    ): String {
        if (paths.isEmpty()) throw fail("Nothing to compress.")
        val parent = parent(paths[0])
        // Every path must share the first path's parent, so /a/x with /b/y throws.
        paths.forEach { if (parent(it) != parent) throw fail("Compress items from one folder at a time.") }
        val names = paths.map { base(it) }
        val target = freeName(files, parent, nameFor(names, base(parent), format))
        val targetPath = join(parent, target)

        if (exec != null) {
            // The fourth script argument asks for progress output.
            val wantPct = onProgress != null
            // Every argument goes through q, and each name is passed relative to the folder with a
            // ./ prefix.
            val cmd = "sh -c ${q(COMPRESS)} sh " +
                (listOf(parent, targetPath, format.ext, if (wantPct) "1" else "") + names.map { "./" + it })
                    .joinToString(" ") { q(it) }
            val result = exec(cmd, onProgress?.let { ProgressReader(it) })
            if (result.exitCode == 0) return targetPath
            // The partial archive is deleted, with errors ignored, before either falling back or
            // throwing.
            runCatching { files.delete(targetPath) }
            // KEEL-NO-TOOL: the host cannot build the archive -- build it locally below.
            if (!result.stdout.contains("KEEL-NO-TOOL")) throw remoteFailed("Compressing", result)
        }

        // Client-side build: download the items, archive locally, upload the result.
        // compressArchive copies the items down, packs the zip or tar.gz there and uploads it.
        return withTemp(tmpRoot) { dir ->
            compressArchive(dir, files, parent, names, onProgress, target, targetPath, format)
        }
    }

    // ═══ from Archives.4.kt
    /*
     * Extracts archives, copies files on the server with a copy that can be stopped, and watches a
     * file grow while other work runs. extract first runs a shell script on the server when given
     * exec. It deletes that script's scratch folder on any failure. It falls back to downloading the
     * archive and unpacking it locally only when exec is absent or the script reports a missing tool.
     * stoppableCp and watchGrowth stand apart from extract and share no state with it.
     */

    /** Where extraction puts its contents. */
    enum class ExtractMode {
        /** Contents go next to the archive. */
        HERE,

        /** Contents go into a subfolder. */
        FOLDER,
    }

    /**
     * Extracts [archive] into its parent directory. With [exec], the server does the
     * work through the [EXTRACT] script in a scratch folder beside the archive, and
     * the result is then moved into place. Returns where the contents landed.
     *
     * Without [exec], or when the server lacks the tools for it, Keel extracts the
     * archive itself under [tmpRoot]; tar.bz2 and tar.xz can't be extracted that way.
     */
    suspend fun extract(
        files: RemoteFiles,
        archive: String,
        mode: ExtractMode = ExtractMode.FOLDER,
        exec: (suspend (String, ((Boolean, String) -> Unit)?) -> ExecResult)? = null,
        tmpRoot: File,
        onProgress: ((Float) -> Unit)? = null,
    ): String {
        val name = base(archive)
        // A name that kind does not recognise is rejected here, before any download or remote
        // command runs.
        val k = kind(name) ?: throw KeelException(
            "ARCHIVE_UNSUPPORTED",
            "$name isn't an archive Keel can extract (zip, tar, tar.gz, tgz, tar.bz2, tar.xz or gz)."
        )
        val dir = parent(archive)
        if (exec != null) {
            // The script writes into this scratch folder beside the archive, not into the target
            // folder. place moves the result into its final spot afterwards.
            val tmp = join(dir, ".keel-extract-" + hex(4))
            // The literal "sh" fills $0, so archive, tmp, kind, flag, base and the progress switch
            // become $1 to $6 in the script's order, each quoted. An empty sixth argument turns
            // the script's percentage lines off.
            val cmd = "sh -c ${q(EXTRACT)} sh " +
                listOf(archive, tmp, k.kind, k.flag, k.base,
                    if (onProgress != null) "1" else "").joinToString(" ") { q(it) }
            // A reader is built only when a progress callback exists, so exec receives null
            // otherwise.
            val reader = onProgress?.let { ProgressReader(it) }
            val r = exec(cmd, reader)
            if (r.exitCode == 0) {
                try {
                    // A failure while placing the contents still removes the scratch folder before
                    // the error is rethrown.
                    return place(files, tmp, dir, k.base, mode)
                } catch (e: Exception) {
                    runCatching { files.delete(tmp, recursive = true) }
                    throw e
                }
            }
            // Any nonzero exit removes the scratch folder. Only output containing the KEEL-NO-TOOL
            // marker, printed with exit 99, falls through to local extraction; every other failure
            // is thrown.
            runCatching { files.delete(tmp, recursive = true) }
            if (!r.stdout.contains("KEEL-NO-TOOL")) throw remoteFailed("Extracting", r)
        }
        // Local extraction cannot read bzip2 (j) or xz (J) tarballs. The message depends on
        // whether exec was given, because with exec this point is reached only after the server
        // lacked tar.
        if (k.kind == "tar" && (k.flag == "j" || k.flag == "J")) {
            throw KeelException(
                "ARCHIVE_UNSUPPORTED",
                if (exec == null) "Keel can't extract ${k.ext} files over FTP: only zip, tar, tar.gz and gz. Extract it on a server with SSH."
                else "$name needs tar on the server to extract, and this server has none."
            )
        }
        // extractArchive downloads the archive, unpacks it with extractLocal (zip, tar, tar.gz or
        // gz) and uploads the contents.
        return withTemp(tmpRoot) { tmp ->
            extractArchive(tmp, files, archive, dir, mode, k, onProgress)
        }
    }

    /**
     * Server-side `cp -pRP`, but stoppable: the copy's pid, the first line of its
     * stdout, is reported through [onPid] so the caller can `kill` it, and the
     * partial copy is removed if the copy is cancelled.
     */
    suspend fun stoppableCp(
        exec: suspend (String, (Boolean, String) -> Unit) -> ExecResult,
        from: String, to: String,
        files: RemoteFiles,
        onPid: ((String) -> Unit)? = null,
    ): ExecResult {
        // The shell echoes its pid before exec turns it into cp, so the first stdout line is cp's pid.
        var pid = ""
        val acc = StringBuilder()
        try {
            // The shell prints its own pid with $$, then exec replaces it with cp under that same
            // pid. The "--" keeps a source name that starts with a dash from being read as an
            // option.
            return exec("sh -c ${q(CP)} sh ${q(from)} ${q(to)}") { err, t ->
                if (!err && pid.isEmpty()) {
                    // Stdout can arrive in pieces, so text builds up until the first newline.
                    // Stderr is ignored, and once pid is set, later output is ignored too.
                    acc.append(t)
                    val nl = acc.indexOf("\n")
                    if (nl >= 0) {
                        pid = acc.substring(0, nl).trim()
                        // A first line that is not all digits sets pid but never reaches onPid.
                        if (pid.isNotEmpty() && pid.all(Char::isDigit)) onPid?.invoke(pid)
                    }
                }
            }
        } catch (e: CancellationException) {
            // NonCancellable lets the suspending delete run inside the already-cancelled coroutine
            // before the cancellation is rethrown.
            withContext(NonCancellable) {
                runCatching { files.delete(to, recursive = true) }
            }
            throw e
        }
    }

    /**
     * Polls the size of [path] every [everyMs] while [work] runs and reports
     * each growth through [onSize]. A stat failure ends the watch, the polling
     * job is owned by the coroutine scope and cancelled when [work] finishes.
     */
    suspend fun <T> watchGrowth(
        files: RemoteFiles, path: String,
        onSize: (Long) -> Unit,
        everyMs: Long = 1000,
        work: suspend () -> T,
    ): T = coroutineScope {
        val watcher = launch {
            // Starting at -1 ensures the first successful stat is reported, even a size of 0.
            var last = -1L
            while (true) {
                delay(everyMs)
                // A null stat or a thrown error breaks the loop, but work keeps running.
                val size = runCatching { files.stat(path)?.size }.getOrNull() ?: break
                if (size != last) { last = size; onSize(size) }
            }
        }
        // coroutineScope waits for its children, so the watcher must be cancelled here or the call
        // would never return.
        try { work() } finally { watcher.cancel() }
    }


    // ═══ from Archives.5.kt
    /*
     * Duplicates a remote entry beside itself by taking the source's parent directory and handing the
     * copy, with the exec callback and local temp root, to copyInto.
     */
    // ─── duplicate ────────────────────────────────────────────────────────────

    /**
     * Copies [path] into its own parent directory via [copyInto].
     */
    suspend fun duplicate(
        files: RemoteFiles, path: String,
        exec: suspend (String, (Boolean, String) -> Unit) -> ExecResult,
        tmpRoot: File,
    ): String {
        val dir = parent(path)  // same dir as source
        // The result of copyInto is returned unchanged.
        return copyInto(files, path, dir, exec, tmpRoot)
    }

    // ═══ from Archives.6.kt
    /*
     * Copies a remote entry into a destination folder without replacing anything there, using a remote
     * command when an exec runner is given and otherwise downloading and re-uploading through a local
     * temp file. The source's kind and size, read from its parent listing, later decide whether a
     * failed remote copy can still be accepted.
     */

    /**
     * Copy (not move) a remote entry into [destDir] under a free name, running over [exec]
     * when one is given and otherwise streaming through [tmpRoot]. Returns the new path.
     */
    suspend fun copyInto(
        files: RemoteFiles,
        path: String,
        destDir: String,
        exec: (suspend (String, (Boolean, String) -> Unit) -> ExecResult)?,
        tmpRoot: File,
        onGrowth: ((Long) -> Unit)? = {},
        onPid: (String) -> Unit = {},
    ): String {
        val parent = parent(path)
        val name = base(path)
        val entry = files.list(parent).firstOrNull { it.name == name }
            ?: throw fail("$path isn't there any more.")
        // The trailing slash is trimmed before one is appended, so copying /a/b into /a/b/c is
        // refused but copying it into /a/bc is allowed.
        if (entry.isDirectory && (destDir == path || destDir.startsWith(path.trimEnd('/') + "/")))
            throw fail("A folder can't be copied into itself.")
        val existing = files.list(destDir).mapTo(HashSet()) { it.name }
        // Only a clashing name goes through copyName; any other name is kept as it is.
        val target = join(destDir, if (name in existing) copyName(files, destDir, name, entry.isDirectory) else name)
        if (exec != null) {
            // Growth is watched only for files with a callback; a null onGrowth or a directory
            // runs the copy unwatched.
            val result = if (onGrowth == null || entry.isDirectory) {
                stoppableCp(exec, path, target, files, onPid)
            } else {
                watchGrowth(files, target, onGrowth) {
                    stoppableCp(exec, path, target, files, onPid)
                }
            }
            if (result.exitCode == 0) return target
            // A failed file copy may still have landed whole; accept a target of the source's size.
            if (result.exitCode != 127 && !entry.isDirectory) {
                // A stat that throws counts as no target, so the code falls through to cleanup.
                val remote = runCatching { files.stat(target) }.getOrNull()
                if (remote != null && !remote.isDirectory && remote.size == entry.size) return target
            }
            // Drop any partial target; the source is intact.
            runCatching {
                if (files.stat(target) != null) files.delete(target, true)
            }
            // Only exit 127 skips this error and reaches the streaming path below.
            if (result.exitCode != 127) throw remoteFailed("Copying", result)
        }
        // No remote `cp` (no exec, or exit 127): stream the copy through a temp file.
        return withTemp(tmpRoot) { tmp ->
            copyIntoBlock(files, entry, path, name, target, tmp)
        }
    }

    // ═══ from Archives.7.kt

    /**
     * Copies [path] (from [files]) into [destDir] (on [dst]). The entry is staged locally under
     * [tmpRoot]. Returns the new remote path.
     */
    suspend fun copyBetween(files: RemoteFiles, path: String, dst: RemoteFiles, destDir: String, tmpRoot: File): String {
        val name = base(path)
        val entry = files.list(parent(path)).firstOrNull { it.name == name }
            ?: files.stat(path)
            ?: throw fail("$path isn't there any more.")
        val taken = dst.list(destDir).map { it.name }.toHashSet()
        val target = join(destDir, if (name !in taken) name else copyName(dst, destDir, name, entry.isDirectory))

        return withTemp(tmpRoot) { temp ->
            copyBetweenFile(temp, files, entry, path, name, dst, target)
        }
    }

    /**
     * Moves [path] into the directory [destDir], within the same [files]. Moving a folder into
     * itself or one of its own descendants is refused. Returns the new path.
     */
    suspend fun moveInto(files: RemoteFiles, path: String, destDir: String): String {
        val destDirNorm = destDir.trimEnd('/')
        if (parent(path) == destDirNorm.ifEmpty { "/" }) return path  // already there: no-op
        val name = base(path)
        val entry = files.list(parent(path)).firstOrNull { it.name == name }
            ?: throw fail("$path isn't there any more.")
        if (entry.isDirectory && (destDir == path || destDir.startsWith(path.trimEnd('/') + "/")))
            throw fail("A folder can't be moved into itself.")
        val taken = files.list(destDir).map { it.name }.toHashSet()
        val target = join(destDir, if (name !in taken) name else copyName(files, destDir, name, entry.isDirectory))
        files.rename(path, target)
        return target
    }

    // ═══ from Archives.8.kt
    /*
     * Server-side archive work runs over a RemoteFiles handle. place moves an extracted temporary tree
     * to its final path and returns that path. copyDown mirrors a remote tree into a local root,
     * appending a LocalItem for each directory and file so their permission bits and mtimes can be
     * reapplied later. remoteFailed turns a failed command's output into a KeelException. q quotes
     * arguments for shell commands.
     */
    /**
     * Server-side archive helpers shared by the SFTP and SCP sessions.
     */

    /** A locally copied remote entry, with the mode and mtime to restore on it. */
    class LocalItem(
        val rel: String,
        val file: File,
        val dir: Boolean,
        val mode: Int,
        val mtime: Long,
    )

    /**
     * Put an extracted [tmp] tree into [dir] and return its landing path. In [ExtractMode.HERE]
     * a single top-level entry moves up under its own name when that name is free in [dir], and
     * [tmp] is deleted; otherwise [tmp] itself is renamed to a free variant of [base] in [dir].
     */
    private suspend fun place(files: RemoteFiles, tmp: String, dir: String, base: String, mode: ExtractMode): String {
        val entries = files.list(tmp)
        if (mode == ExtractMode.HERE && entries.size == 1) {
            val name = entries[0].name
            if (freeName(files, dir, name) == name) {
                val target = join(dir, name)
                files.rename(join(tmp, name), target)
                // Its only entry has just moved out, so tmp is empty when it is deleted.
                files.delete(tmp)
                return target
            }
        }
        /**
         * Reached in FOLDER mode, for zero or several entries, or when the lone entry's name is
         * taken; the whole tmp tree then moves in one rename.
         */
        val target = join(dir, freeName(files, dir, base))
        files.rename(tmp, target)
        return target
    }

    /** Builds the error for a failed remote command, quoting its last meaningful output line. */
    private fun remoteFailed(what: String, result: ExecResult): KeelException {
        // Splitting on '\r' as well as '\n' breaks carriage-return redraws into separate lines, so
        // progress lines can be dropped one by one.
        val lines = { t: String ->
            t.split('\r', '\n')
                .map { it.trim() }
                .filter { it.isNotBlank() && !PROGRESS_LINE.containsMatchIn(it) }
        }
        // Stdout is used only when stderr has no meaningful line left.
        val last = lines(result.stderr).ifEmpty { lines(result.stdout) }.lastOrNull()
        val detail = when {
            last != null -> ": $last"
            // A null exit code is reported as unfinished; the exit code appears only when neither
            // stream has a usable line.
            result.exitCode == null -> ": it didn't finish"
            else -> " (exit ${result.exitCode})"
        }
        return KeelException("ARCHIVE_FAILED", "$what failed on the server$detail.")
    }

    /**
     * Copy the remote entry [e] at [remote] to `root/rel`, recursing into directories, and record
     * each copied item in [out]. A symlink is followed only at the top level; deeper symlinks and
     * other entry types are skipped.
     */
    internal suspend fun copyDown(
        files: RemoteFiles,
        e: FileEntry,
        remote: String,
        root: File,
        rel: String,
        out: MutableList<LocalItem>,
        stage: Staged? = null,
    ) {
        // A rel with no slash marks the top-level entry; its symlink takes the target's type, and
        // an unknown target becomes OTHER and is skipped.
        val type = if (e.type == FileType.SYMLINK && rel.indexOf('/') < 0) {
            e.targetType ?: FileType.OTHER
        } else {
            e.type
        }
        val local = File(root, rel)
        when (type) {
            FileType.DIR -> {
                local.mkdirs()
                // 493 = 0755
                out.add(LocalItem(rel, local, true, if (e.modeKnown) e.mode and 0xfff else 493, e.mtime))
                // The directory counts as one staged item before any of its children.
                stage?.item()
                // Sorting by name fixes the copy order, and each directory's item precedes its
                // children's items in out.
                for (child in files.list(remote).sortedBy { it.name }) {
                    // Names that are empty, ".", "..", or contain a separator are skipped, so no
                    // child lands outside root.
                    if (!isPlainName(child.name)) continue
                    copyDown(files, child, join(remote, child.name), root, rel + "/" + child.name, out, stage)
                }
            }
            FileType.FILE -> {
                local.parentFile?.mkdirs()
                downloadFile(files, remote, local, stage)
                // The file counts as a staged item only after its download returns.
                stage?.item()
                // 420 = 0644
                out.add(LocalItem(rel, local, false, if (e.modeKnown) e.mode and 0xfff else 420, e.mtime))
            }
            else -> return
        }
    }

    /** True when [name] is a single path component that stays inside its parent directory. */
    private fun isPlainName(name: String): Boolean =
        name.isNotEmpty() && name != "." && name != ".." && '/' !in name && File.separatorChar !in name


    // ═══ from Archives.9.kt
    /*
     * Copies local folder trees to the server file by file through RemoteFiles, and single files back
     * to the phone. copyUp walks a tree depth-first in name order, creating each folder before its
     * contents and reporting items and byte progress to an optional Staged. upAll wraps a copy so that
     * a failure removes the partial target before the error is rethrown. Each transfer is awaited, and
     * any final state other than DONE becomes a failure.
     */
    /** Copies whole folders between the phone and the server, subfolders included, modes kept. */

  /**
   * Runs [copy]. If it fails, removes whatever it left at [to] before rethrowing, so a
   * half-finished copy doesn't stay behind.
   */
  internal suspend fun upAll(files: RemoteFiles, to: String, copy: suspend () -> Unit) {
    try {
      copy()
    } catch (failure: Exception) {
      // A cancelled copy throws too. Run the cleanup under NonCancellable so it can't be
      // cancelled part-way, then rethrow.
      if (failure is CancellationException) {
        // Cleanup errors are swallowed so that the original cancellation is what propagates.
        withContext(NonCancellable) { runCatching { files.delete(to, recursive = true) } }
        throw failure
      }
      // The target counts as removed if the delete succeeds or a listing of its parent no longer
      // shows its name; a failed listing counts as not removed.
      val removed =
        runCatching { files.delete(to, recursive = true) }.isSuccess ||
          runCatching { files.list(parent(to)).none { it.name == base(to) } }.getOrDefault(false)
      // If the partial copy couldn't be removed and may still be there, tell the user where
      // it was left.
      if (!removed && failure is KeelException)
        throw KeelException(
          failure.code,
          failure.message + " Part of it was left at $to; delete it to free the space.",
          failure,
        )
      throw failure
    }
  }

  /** Uploads [local] to [remote], recursing into folders; [modes] holds the permissions to
   * restore, keyed by the path relative to [root]. */
  internal suspend fun copyUp(
    files: RemoteFiles,
    local: File,
    remote: String,
    root: File,
    modes: Map<String, Int>,
    stage: Staged? = null,
  ) {
    // Separators are forced to '/' so the key matches modes on any platform, e.g. root /a and file
    // /a/b/run.sh give "b/run.sh".
    val relative = local.relativeTo(root).invariantSeparatorsPath
    if (local.isDirectory) {
      files.mkdir(remote)
      stage?.item()
      // Sorting fixes the upload order; a folder whose listing returns null is created empty.
      for (child in local.listFiles().orEmpty().sortedBy { it.name })
        copyUp(files, child, join(remote, child.name), root, modes, stage)
      return
    }
    uploadFile(files, local, remote, stage)
    stage?.item()
    // A file with no recorded mode keeps the server's default permissions.
    val mode = modes[relative] ?: return
    // Mode 0o755 has execute bits and gets chmod; 0o644 does not. The 0xFFF mask keeps the
    // permission, setuid, setgid and sticky bits and drops any file-type bits.
    if (mode and 0b001_001_001 != 0) // only worth a call when someone was allowed to run it.
      // A server that won't set permissions still has the file: don't fail a copy over it.
      runCatching { files.chmod(remote, mode and 0xFFF) }
  }

  /** Downloads one file from [remote] to [to]. */
  internal suspend fun downloadFile(files: RemoteFiles, remote: String, to: File, stage: Staged? = null) {
    val p = object : TransferSink {
      override fun open(): OutputStream = to.outputStream()

      override fun progress(done: Long, total: Long) {
        stage?.progress(done, total)
      }
    }
    val progress = files.download(remote, p).await()
    // await suspends until the transfer ends, whether it succeeded or not.
    if (progress.state != TransferState.DONE) throw fail(progress.message ?: "Couldn't copy $remote to the phone.")
  }

  /** Uploads one file from [from] to [remote]. */
  internal suspend fun uploadFile(files: RemoteFiles, from: File, remote: String, stage: Staged? = null) {
    val src = object : TransferSource {
      override val name: String = base(remote)
      override val size: Long = from.length()

      override fun open(): InputStream = from.inputStream()

      override fun progress(done: Long, total: Long) {
        stage?.progress(done, total)
      }
    }
    // The remote path is split into its parent folder and file name for the upload call.
    val progress = files.upload(src, parent(remote), base(remote), ConflictPolicy.Fail).await()
    if (progress.state != TransferState.DONE) throw fail(progress.message ?: "Couldn't copy ${base(remote)} to the server.")
  }

    // ═══ from Archives.10.kt
    /*
     * Builds zip and tar archives from local files, extracts local zip, gzip and tar files, and
     * estimates work in bytes over local or remote trees. Packing takes a list of LocalItem entries
     * and writes them in that order. zipLocal owns and closes its output file, while tarLocal only
     * writes to the stream it is given and never closes it. Extraction picks its path from the Kind
     * value's kind and flag.
     */

    /**
     * Estimated work in bytes: each file's length plus 64 KiB per entry, directories
     * included.
     */
    internal fun workIn(f: File): Long = if (f.isDirectory) {
        // A directory counts its own 64 KiB plus its children, and a null listing counts as no
        // children. Two files of 100 and 200 bytes in one directory give 65536 + 65636 + 65736 =
        // 196908.
        PER_ITEM + (f.listFiles().orEmpty().sumOf { workIn(it) })
    } else {
        f.length() + PER_ITEM
    }

    internal suspend fun workIn(files: RemoteFiles, e: FileEntry, remote: String): Long {
        // Anything that is not a directory counts its size plus 64 KiB. A directory lists its
        // children and recurses on their joined paths, so this suspends once per directory.
        if (e.type != FileType.DIR) return e.size + PER_ITEM
        var sum = PER_ITEM
        for (c in files.list(remote)) sum += workIn(files, c, join(remote, c.name))
        return sum
    }

    /** A fresh local working directory, cleaned up however the block leaves. */
    private suspend fun <T> withTemp(root: File, block: suspend (File) -> T): T {
        val tmp = File(root, "keel-archive-${hex(6)}")
        withContext(Dispatchers.IO) { tmp.mkdirs() }
        return try {
            block(tmp)
        } finally {
            // Deletion removes the directory and everything the block wrote into it, and runs on
            // the IO dispatcher because it blocks.
            withContext(Dispatchers.IO) { tmp.deleteRecursively() }
        }
    }

    // ─── Extraction targets (local) ──────────────────────────────────────

    /**
     * An archive member's relative path made local-safe: forward slashes, with empty
     * and `.` segments dropped.
     *
     * Returns EMPTY for absolute paths, Windows drive prefixes, paths with a `..`
     * segment, and paths containing a NUL character.
     */
    fun safeEntry(name: String): String {
        // Backslashes are turned into slashes first, so Windows separators go through the same
        // checks. For example, a\./b becomes a/./b and then a/b.
        val fwd = name.replace('\\', '/')
        if (fwd.startsWith("/") || Regex("^[A-Za-z]:").containsMatchIn(fwd)) return ""
        val parts = fwd.split('/').filter { it.isNotEmpty() && it != "." }
        // The check runs on every segment, so a parent reference anywhere rejects the whole name
        // rather than being resolved. A name made only of dots and slashes also ends up empty.
        if (parts.any { it == ".." }) return ""
        if (parts.any { it.contains('\u0000') }) return ""
        return parts.joinToString("/")
    }

    // ─── Creation (local) ────────────────────────────────────────────────

    /** Packs [items] into a zip at [out]; directories get a trailing slash. */
    @Throws(IOException::class)
    internal fun zipLocal(items: List<LocalItem>, out: File) {
        ZipOutputStream(BufferedOutputStream(out.outputStream(), 65536)).use { zos ->
            for (item in items) {
                val entry = ZipEntry(if (item.dir) "${item.rel}/" else item.rel)
                // A non-positive mtime leaves the time unset, so ZipOutputStream stamps the entry
                // with the current time.
                if (item.mtime > 0) entry.time = item.mtime
                zos.putNextEntry(entry)
                if (!item.dir) item.file.inputStream().use { it.copyTo(zos, 65536) }
                zos.closeEntry()
            }
        }
    }

    /** Writes [items] to [out] as a ustar stream. */
    @Throws(IOException::class)
    internal fun tarLocal(items: List<LocalItem>, out: OutputStream) {
        for (item in items) {
            val name = if (item.dir) "${item.rel}/" else item.rel
            val size = if (item.dir) 0L else item.file.length()
            val nb = name.toByteArray(Charsets.UTF_8)
            if (nb.size > 100) { // the ustar 100-byte ceiling → a long-name entry first
                // The long name is the data of a type L entry: its UTF-8 bytes plus a NUL, padded
                // to 512. A 150-byte name gives 151 data bytes and 361 padding bytes. The real
                // header that follows keeps only the first 100 bytes.
                out.write(tarHeader("././@LongLink", 'L', 0, nb.size.toLong() + 1, 0))
                out.write(nb)
                out.write(0)
                pad(out, nb.size.toLong() + 1)
            }
            out.write(tarHeader(name, if (item.dir) '5' else '0', item.mode, size, item.mtime / 1000))
            if (!item.dir) {
                item.file.inputStream().use { it.copyTo(out, 65536) }
                pad(out, size)
            }
        }
        out.write(ByteArray(1024)) // two zero blocks terminate
    }

    @Throws(IOException::class)
    private fun pad(out: OutputStream, size: Long) {
        // 1000 bytes leave 488 in the last block, so 24 zero bytes follow. An exact multiple of
        // 512 adds nothing.
        val left = (size % 512).toInt()
        if (left != 0) out.write(ByteArray(512 - left))
    }

    /** One 512-byte ustar header. */
    private fun tarHeader(name: String, type: Char, mode: Int, size: Long, mtimeSec: Long): ByteArray {
        val h = ByteArray(512)
        val nb = name.toByteArray(Charsets.UTF_8)
        System.arraycopy(nb, 0, h, 0, minOf(nb.size, 100))
        octal(h, 100, 8, mode.toLong())
        octal(h, 108, 8, 0) // uid
        octal(h, 116, 8, 0) // gid
        // 8589934592 is 8^11, the first size that 11 octal digits cannot hold. Larger sizes switch
        // to binary, flagged by the high bit of the first byte.
        if (size < 8589934592L) {
            octal(h, 124, 12, size)
        } else {
            h[124] = 0x80.toByte() // GNU base-256
            // The size is stored big-endian in bytes 128 to 135.
            for (i in 0 until 8) h[135 - i] = (size ushr (i * 8)).toByte()
        }
        octal(h, 136, 12, maxOf(0, mtimeSec))
        h[156] = type.code.toByte()
        val ustar = "ustar  \u0000".toByteArray(Charsets.US_ASCII)
        ustar.copyInto(h, 257)
        // The checksum is summed with its own field set to spaces, matching how readers verify it.
        for (i in 148 until 156) h[i] = 0x20
        var sum = 0
        for (b in h) sum += b.toInt() and 0xFF
        // Six digits, a NUL and a space fill the field. The largest possible sum, 512 × 255 =
        // 130560, is 377000 in octal, so it fits.
        val cs = sum.toString(8).padStart(6, '0').toByteArray(Charsets.US_ASCII)
        cs.copyInto(h, 148)
        h[154] = 0
        h[155] = 0x20
        return h
    }

    private fun octal(h: ByteArray, off: Int, len: Int, v: Long) {
        // Octal text fields are ASCII and NUL-terminated.
        val s = v.toString(8).padStart(len - 1, '0').toByteArray(Charsets.US_ASCII)
        // The field holds len-1 digits and then a NUL: for len 8, mode 420 becomes 0000644. A
        // longer value keeps only its lowest digits.
        System.arraycopy(s, maxOf(0, s.size - (len - 1)), h, off, len - 1)
        h[off + len - 1] = 0
    }

    // ─── Extraction (local) ──────────────────────────────────────────────

    /** A `.gz` decompresses to one file named after [Kind.base]; zip and tar extract by the member paths. */
    internal fun extractLocal(arc: File, k: Kind, dest: File, modes: MutableMap<String, Int>) {
        when (k.kind) {
            "zip" -> unzipLocal(arc, dest)
            "gz" -> {
                arc.inputStream().use { input ->
                    GZIPInputStream(input.buffered(65536)).use { gz ->
                        File(dest, safeName(k.base)).outputStream().use { out -> gz.copyTo(out, 65536) }
                    }
                }
            }
            else -> {
                arc.inputStream().use { input ->
                    val fin = input.buffered(65536)
                    // With flag z, gzip decompression sits between the buffered file and the tar
                    // reader; otherwise the tar is read as is.
                    val raw = if (k.flag == "z") GZIPInputStream(fin, 65536) else fin
                    untarLocal(raw, dest, modes)
                }
            }
        }
    }

    // ═══ from Archives.11.kt
    /**
     * Archives — local archive work (zip through the JDK, tar read by hand), plus small path helpers.
     *
     * Every extracted path is confined to its destination (inside()); an entry that escapes it is
     * counted as skipped. In a tar, only regular files and directories are created — other entry
     * types are skipped.
     */

    // ─────────────────────────────────────────────────── zip: the JDK, our code around it

    private fun safeName(n: String): String = n.replace('/', '_').ifEmpty { "file" }

    /** Extracts [arc] into [dest]; returns the count of skipped entries. */
    internal fun unzipLocal(arc: File, dest: File): Int {
        var skipped = 0
        ZipInputStream(arc.inputStream().buffered(64 * 1024)).use { zin ->
            while (true) {
                val e = zin.nextEntry ?: break
                val name = safeEntry(e.name)
                val rel = if (name.isEmpty()) null else inside(dest, name)
                if (rel == null) { skipped++; continue }
                if (e.isDirectory) rel.mkdirs()
                else {
                    rel.parentFile?.mkdirs()
                    rel.outputStream().use { zin.copyTo(it, 64 * 1024) }
                    if (e.time > 0) rel.setLastModified(e.time)
                }
            }
        }
        return skipped
    }

    /** [rel] under [dest] — or null if it escapes [dest] (never followed). */
    private fun inside(dest: File, rel: String): File? {
        val out = File(dest, rel)
        val canon = out.canonicalPath
        return if (canon.startsWith(dest.canonicalPath + File.separator)) out
        else null
    }

    /**
     * Extracts a tar stream into [dest], walking its headers by hand. A GNU 'L' header or a
     * PAX 'x' "path" record gives the next entry its real name; a 'g' global header's data is
     * read and dropped. Returns the skipped count; [modes] gets each created entry's
     * permissions by its relative path.
     */
    internal fun untarLocal(input: InputStream, dest: File, modes: MutableMap<String, Int>): Int {
        var skipped = 0
        val h = ByteArray(512)
        var longName: String? = null
        var paxPath: String? = null
        while (readBlock(input, h)) {
            if (h.all { it == 0.toByte() }) break                // the end-of-archive blocks
            val type = h[156].toInt().toChar()
            val size = tarSize(h)
            when (type) {
                // GNU 'L' carries the next entry's real name; PAX 'x' its "path=" record.
                'L' -> longName = String(readData(input, size), Charsets.UTF_8).trimEnd('\u0000')
                'x' -> readData(input, size)
                    .let { paxValue(it, "path") }?.let { paxPath = it }
                'g' -> readData(input, size)          // a global header: read and dropped
                else -> {
                    val name = safeEntry(longName ?: paxPath ?: headerName(h))
                    // a pending name applies to this entry only
                    longName = null
                    paxPath = null
                    val rel = if (name.isEmpty()) null else inside(dest, name)
                    val mode = parseOctal(h, 100, 8).toInt() and 0xFFF
                    val mtime = parseOctal(h, 136, 12) * 1000
                    if (rel == null) { skipped++; skip(input, size) }
                    else when (type) {
                        '5' -> { rel.mkdirs(); modes[name] = mode }
                        '0', '\u0000', '7' -> {
                            rel.parentFile?.mkdirs()
                            rel.outputStream().use { copyN(input, it, size) }
                            pad(input, size)
                            if (mtime > 0) rel.setLastModified(mtime)
                            modes[name] = mode
                        }
                        else -> { skipped++; skip(input, size) }     // links, devices: not created
                    }
                }
            }
        }
        return skipped
    }

    /** POSIX ustar name: prefix (offset 345, 155) and name (0..100) — or the plain old name. */
    private fun headerName(h: ByteArray): String {
        val name = h.cstr(0, 100)
        val ustar = String(h, 257, 5, Charsets.US_ASCII) == "ustar" && h[262] == 0.toByte()
        val prefix = if (ustar) h.cstr(345, 155) else ""
        return if (prefix.isEmpty()) name else "$prefix/$name"
    }

    private fun ByteArray.cstr(off: Int, len: Int): String {
        var e = off
        while (e < off + len && this[e] != 0.toByte()) e++
        return String(this, off, e - off, Charsets.UTF_8)
    }

    /** Octal numeric field, padded with NULs or spaces; stops at the first other character. */
    private fun parseOctal(h: ByteArray, off: Int, len: Int): Long {
        var v = 0L
        for (i in off until off + len) {
            val c = h[i].toInt()
            when {
                c == 0 || c == ' '.code -> if (v != 0L) break    // padding before or after the digits
                c in '0'.code..'7'.code -> v = (v shl 3) + (c - '0'.code)
                else -> return v
            }
        }
        return v
    }

    private fun tarSize(h: ByteArray): Long {
        if (h[124].toInt() and 0x80 != 0) {       // GNU base-256: the last 8 bytes, big-endian
            var v = 0L
            for (i in 128 until 136) v = (v shl 8) or (h[i].toLong() and 0xFF)
            return v
        }
        return parseOctal(h, 124, 12)
    }

    /** PAX records "LEN key=value" — the value whose [key] we looked for, or null. */
    private fun paxValue(data: ByteArray, key: String): String? {
        var i = 0
        while (i < data.size) {
            var sp = i
            while (sp < data.size && data[sp] != ' '.code.toByte()) sp++
            if (sp >= data.size) return null
            val len = String(data, i, sp - i, Charsets.US_ASCII).toIntOrNull() ?: return null
            if (len <= 0 || i + len > data.size) return null
            val body = String(data, sp + 1, i + len - sp - 1, Charsets.UTF_8).trimEnd('\n')
            val eq = body.indexOf('=')
            if (eq > 0 && body.substring(0, eq) == key) return body.substring(eq + 1)
            i += len
        }
        return null
    }

    /** Fill [b] from the stream: false on a clean end (nothing read), EOFException mid-block. */
    private fun readBlock(input: InputStream, b: ByteArray): Boolean {
        var got = 0
        while (got < b.size) {
            val n = input.read(b, got, b.size - got)
            if (n < 0) {
                if (got == 0) return false
                throw EOFException("The archive ends too soon.")
            }
            got += n
        }
        return true
    }

    /** An entry's data: the bytes it announces, and the 512-block padding that follows them. */
    private fun readData(input: InputStream, size: Long): ByteArray {
        if (size > (1 shl 20)) throw fail("The archive has a header too big to be real.")
        val data = ByteArray(size.toInt())
        if (size > 0 && !readBlock(input, data)) throw EOFException("The archive ends too soon.")
        pad(input, size)
        return data
    }

    private fun copyN(input: InputStream, out: OutputStream, size: Long) {
        val buf = ByteArray(64 * 1024)
        var left = size
        while (left > 0) {
            val n = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
            if (n < 0) throw EOFException("The archive ends too soon.")
            out.write(buf, 0, n)
            left -= n
        }
    }

    private object Nowhere : OutputStream() {
        override fun write(b: Int) {}
        override fun write(b: ByteArray, off: Int, len: Int) {}
    }

    private fun skip(input: InputStream, size: Long) { copyN(input, Nowhere, size); pad(input, size) }

    private fun pad(input: InputStream, size: Long) {
        val rem = (size % 512L).toInt()
        if (rem != 0) copyN(input, Nowhere, (512 - rem).toLong())
    }

    /** [name] under the remote [dir]. */
    internal fun join(dir: String, name: String): String =
        (if (dir.endsWith("/")) dir else "$dir/") + name

    /** The remote parent folder of [path]; "/" at the top. */
    internal fun parent(path: String): String {
        val trimmed = path.trimEnd('/')
        val i = trimmed.lastIndexOf('/')
        if (i <= 0) return "/"
        return trimmed.substring(0, i)
    }

    /** The last segment of a remote [path]. */
    internal fun base(path: String): String = path.trimEnd('/').substringAfterLast('/')

    /** Counts the bytes read through it into [onBytes]. */
    internal class CountingInput(inner: InputStream, private val onBytes: (Long) -> Unit) : FilterInputStream(inner) {
        override fun read(): Int {
            val read = super.read()
            if (read >= 0) onBytes(1L)
            return read
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val read = super.read(b, off, len)
            if (read > 0) onBytes(read.toLong())
            return read
        }
    }

    /** Counts the bytes written through it into [onBytes]. */
    internal class CountingOutput(inner: OutputStream, private val onBytes: (Long) -> Unit) : FilterOutputStream(inner) {
        override fun write(b: Int) {
            out.write(b)
            onBytes(1L)
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            out.write(b, off, len)
            onBytes(len.toLong())
        }
    }

    /**
     * Reports bytes counted against [total] as progress between [from] and [to], at most once
     * every 200 ms of [clock].
     */
    class Staged(
        private val onProgress: ((Float) -> Unit)?,
        private val from: Float,
        private val to: Float,
        private val total: Long,
        private val clock: () -> Long = { System.currentTimeMillis() },
    ) {
        private var done = 0L
        private var last = 0L

        @Synchronized
        fun bytes(n: Long) {
            done += n
            val now = clock()
            if (onProgress != null && total > 0 && now - last >= 200) {
                last = now
                onProgress(from + (to - from) * minOf(1f, done.toFloat() / total))
            }
        }

        /** Bytes of the current file moved so far, from which [progress] takes each step. */
        private var fileDone = 0L

        /** A transfer's running count [done] for the current file: only the step since the last call counts. */
        @Synchronized
        fun progress(done: Long, total: Long) {
            if (done < fileDone) fileDone = 0
            bytes(done - fileDone)
            fileDone = done
        }

        @Synchronized
        fun item() { fileDone = 0; bytes(64 * 1024L) }        // an item counts as 64 KiB
    }

    data class Kind(val kind: String, val flag: String, val base: String, val ext: String) {
        override fun toString(): String = "Kind(kind=$kind, flag=$flag, base=$base" + ", ext=" + "$ext)"
    }

    /** An archive failure, as a [KeelException]. */
    internal fun fail(msg: String) = KeelException("ARCHIVE_FAILED", msg)

    private fun hex(n: Int): String = ByteArray(n).also(rng::nextBytes).joinToString("") { "%02x".format(it) }
}
