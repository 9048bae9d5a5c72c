/*
 * Extracts archives, copies files on the server with a copy that can be stopped, and watches a
 * file grow while other work runs. extract first runs a shell script on the server when given
 * exec. It deletes that script's scratch folder on any failure. It falls back to downloading the
 * archive and unpacking it locally only when exec is absent or the script reports a missing tool.
 * stoppableCp and watchGrowth stand apart from extract and share no state with it.
 */
package dev.keel.core.sftp

import dev.keel.core.KeelException
import dev.keel.core.ssh.ExecResult
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Archives, in part: extracting archives on the server or over FTP, copying files with a
// stoppable remote command, and watching a file's growth. The other parts hold the rest.
// Used here, declared in other parts:
// fun kind(name: String): Kind?
// private suspend fun place(files: RemoteFiles, tmp: String, dir: String, base: String, mode: ExtractMode): String
// internal fun String.q(): String
// private fun remoteFailed(what: String, result: ExecResult): KeelException
// private suspend fun <T> withTemp(root: File, block: suspend (File) -> T): T
// internal fun String.join(name: String): String
// internal fun String.parent(): String
// internal fun String.base(): String
// private fun hex(n: Int): String
// class Kind
object Archives {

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
        val name = archive.base()
        // A name that kind does not recognise is rejected here, before any download or remote
        // command runs.
        val k = kind(name) ?: throw KeelException(
            "ARCHIVE_UNSUPPORTED",
            "$name isn't an archive Keel can extract (zip, tar, tar.gz, tgz, tar.bz2, tar.xz or gz)."
        )
        val dir = archive.parent()
        if (exec != null) {
            // The script writes into this scratch folder beside the archive, not into the target
            // folder. place moves the result into its final spot afterwards.
            val tmp = dir.join(".keel-extract-" + hex(4))
            // The literal "sh" fills $0, so archive, tmp, kind, flag, base and the progress switch
            // become $1 to $6 in the script's order, each quoted. An empty sixth argument turns
            // the script's percentage lines off.
            val cmd = "sh -c ${EXTRACT.q()} sh " +
                listOf(archive, tmp, k.kind, k.flag, k.base,
                    if (onProgress != null) "1" else "").joinToString(" ") { it.q() }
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
        return withTemp(tmpRoot) { tmp ->
            val local = File(tmp, archive.base())
            downloadCapped(files, archive, local, onProgress)
            // For gz, the file is decompressed into an "ex" subfolder under its stem name and the
            // download is deleted. stage and base then point at the decompressed file; for other
            // kinds they point at the downloaded archive itself.
            val (stage, base) = if (k.kind == "gz") {
                File(tmp, "ex").apply { mkdirs() }.let { d ->
                    Decompressions.unGzip(local, File(d, k.base))
                    local.delete()
                    d to k.base
                }
            } else tmp to local.name
            // Only zip uses ZipReader. Every other kind, gz included, goes through unpackTar with
            // its kind passed along.
            when (k.kind) {
                "zip" -> unpackZip(files, stage, ZipReader(File(stage, base)), dir, mode)
                else -> unpackTar(files, stage, TarReader(File(stage, base)), k.kind, dir, mode)
            }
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
            return exec("sh -c ${"echo \$\$; exec cp -pRP -- \"\$1\" \"\$2\"".q()} sh ${from.q()} ${to.q()}") { err, t ->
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
                val size = runCatching { files.stat(path, false)?.size }.getOrNull() ?: break
                if (size != last) { last = size; onSize(size) }
            }
        }
        // coroutineScope waits for its children, so the watcher must be cancelled here or the call
        // would never return.
        try { work() } finally { watcher.cancel() }
    }

    // The extractor script, run as `sh -c <this> sh archive out kind flag stem progress`
    // with `out` a scratch folder beside the archive. Prints KEEL-NO-TOOL when the
    // server lacks a tool it needs.
    private val EXTRACT = """
        set -u
        archive=${'$'}1; out=${'$'}2; kind=${'$'}3; flag=${'$'}4; stem=${'$'}5; prog=${'$'}6
        say_pct() { [ -n "${'$'}prog" ] && echo "@keel-pct:${'$'}1" || true; }
        mkdir -p "${'$'}out" || exit 1
        need() { command -v "${'$'}1" >/dev/null 2>&1 || { echo KEEL-NO-TOOL; exit 99; }; }
        case "${'$'}kind" in
          zip) need unzip; unzip -nqq "${'$'}archive" -d "${'$'}out" ;;
          tar) need tar; tar "x${'$'}flag"f "${'$'}archive" -C "${'$'}out" ;;
          gz)  need gzip; gzip -dc "${'$'}archive" > "${'$'}out/${'$'}stem" || exit 1 ;;
          *)   echo "Keel: unsupported kind ${'$'}kind" >&2; exit 1 ;;
        esac
        say_pct 100""".trimIndent()
}
