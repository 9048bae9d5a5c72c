package dev.keel.core.serve

import dev.keel.core.sftp.FileEntry
import dev.keel.core.sftp.FileType
import dev.keel.core.sftp.RemoteFiles
import dev.keel.core.sftp.TransferSink
import dev.keel.core.sftp.TransferState

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.comparisons.compareBy
import kotlin.comparisons.thenBy

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Serves a remote folder over plain HTTP.
 *
 * Read-only: only GET and HEAD are answered. Requests whose Host header
 * doesn't name this server get 403, the DNS-rebinding defense. Dotfiles and
 * symlinks are never served, and files stream from [RemoteFiles] to the
 * socket without being buffered whole.
 */
class FolderServer(private val files: RemoteFiles, root: String) {
    /** The remote folder being served; "/" when given an empty one. */
    val root: String = root.trimEnd('/').ifEmpty { "/" }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var socket: ServerSocket? = null
    private var loop: Job? = null

    /** The port actually bound, known after [start]. */
    var port: Int = 0
        private set

    /** http://localhost:<port>/ — the URL a same-device browser should open. */
    val url get() = "http://localhost:$port/"

    /**
     * Binds the first free port of the 50 at or above [first], or else any
     * free port, and starts the accept loop. Call on any thread; blocks only
     * until the socket is bound.
     */
    fun start(first: Int = 8000): FolderServer {
        val addr = InetAddress.getByName("127.0.0.1")
        val server = (first until first + 50).firstNotNullOfOrNull { p ->
            runCatching { ServerSocket(p, 50, addr) }.getOrNull()
        } ?: ServerSocket(0, 50, addr)
        socket = server
        port = server.localPort
        loop = scope.launch {
            while (isActive) {
                val client = try {
                    server.accept()
                } catch (_: IOException) {
                    break
                } // closed by stop()
                launch {
                    try {
                        client.use { serve(it) }
                    } catch (_: IOException) {
                        // the client dropped or went quiet; only its own exchange ends
                    }
                }
            }
        }
        return this
    }

    /** Stops accepting and tears down every in-flight exchange. Idempotent. */
    fun stop() {
        runCatching { socket?.close() }
        scope.cancel()
    }

    // ── one request ────────────────────────────────────────────────────────

    private suspend fun serve(c: Socket) {
        c.soTimeout = 30_000
        val input = BufferedInputStream(c.getInputStream())
        val out = c.getOutputStream()

        val head = readHead(input) ?: return // closed early or head too large
        val lines = head.split("\r\n")
        val parts = lines.first().split(" ")
        if (parts.size < 3) return send(out, 400, "That request is not valid.")
        val method = parts[0]
        val target = parts[1] // request-target, used as the path
        val headers = lines.drop(1).mapNotNull { line ->
            val i = line.indexOf(':')
            if (i <= 0) {
                null
            } else {
                line.substring(0, i).trim().lowercase() to line.substring(i + 1).trim()
            }
        }.toMap()
        val headOnly = method == "HEAD"

        // Host allowlist — the DNS-rebinding defense: a rebinding request
        // carries a Host that doesn't name this server, and is refused.
        val host = headers["host"]?.lowercase()
        if (host != "127.0.0.1:$port" && host != "localhost:$port") {
            return send(out, 403, "Only this phone can open this.", headOnly = headOnly)
        }
        if (method != "GET" && method != "HEAD") {
            return send(
                out,
                405,
                "Only reading is allowed.",
                headers = mapOf("Allow" to "GET, HEAD"),
                headOnly = headOnly,
            )
        }

        // Decode before the traversal check so encoded `..` and `%2e%2e` both die.
        val rel = target.substringBefore('?').substringBefore('#').ifEmpty { "/" }
        val decoded = decode(rel) ?: return send(out, 400, "That address is not valid.", headOnly = headOnly)
        val segs = decoded.split('/').filter { it.isNotEmpty() }
        if (segs.any { it == ".." || it == "." || it.contains('\u0000') || it.contains('\\') }) {
            return send(out, 403, "That is outside the folder.", headOnly = headOnly)
        }
        if (segs.any { it.startsWith(".") }) {
            // dotfiles — logs, envs, repo metadata — never cross the boundary
            return send(out, 404, "Not found.", headOnly = headOnly)
        }

        val remote = if (segs.isEmpty()) {
            root
        } else {
            // A root of "/" adds no slash of its own, so the path doesn't start with "//".
            (if (root == "/") "" else root) + "/" + segs.joinToString("/")
        }
        val entry = runCatching { files.stat(remote) }.getOrNull()
            ?: return send(out, 404, "Not found.", headOnly = headOnly)

        // Never traverse a symlink — a planted `undercut -> /etc` is a way out
        // the path check alone can't see, whether it is the last name or a folder on the way.
        val above = (1 until segs.size).map { n ->
            (if (root == "/") "" else root) + "/" + segs.take(n).joinToString("/")
        }
        if (entry.type == FileType.SYMLINK ||
            above.any { runCatching { files.stat(it) }.getOrNull()?.type == FileType.SYMLINK }
        ) {
            return send(out, 403, "Links aren't served.", headOnly = headOnly)
        }

        if (!entry.isDirectory) return sendFile(out, remote, entry, headOnly)

        // Directory: a directory without its trailing slash is a 301, relative
        // refs inside an index.html otherwise resolve one level too high.
        if (!decoded.endsWith("/")) {
            return send(out, 301, "Moved", mapOf("Location" to "${rel}/"), headOnly)
        }
        val children = runCatching { files.list(remote) }.getOrNull()
            ?: return send(out, 404, "Not found.", headOnly = headOnly)
        val index = children.firstOrNull { it.name == "index.html" && !it.isDirectory && it.type != FileType.SYMLINK }
        if (index == null) {
            val page = listing(decoded, children.filterNot { it.name.startsWith(".") })
            return send(
                out,
                200,
                page,
                headers = mapOf("Content-Type" to "text/html; charset=utf-8"),
                headOnly = headOnly,
            )
        }
        val indexPath = "$remote/index.html".replace("//", "/")
        sendFile(out, indexPath, index, headOnly)
    }

    /**
     * Streams a remote file to the client without buffering it whole, by
     * handing the socket to the [RemoteFiles] download as its sink.
     */
    private suspend fun sendFile(
        out: OutputStream,
        remotePath: String,
        entry: FileEntry,
        headOnly: Boolean,
    ) {
        val headers = mapOf(
            "Content-Type" to typeOf(remotePath),
            "Content-Length" to entry.size.toString(),
            "Last-Modified" to httpDate(entry.mtime),
        )
        val headBytes = StringBuilder("HTTP/1.1 200 OK\r\n").run {
            headersOf(headers).forEach { append(it) }
            append("\r\n").toString().toByteArray()
        }
        out.write(headBytes)
        if (headOnly) {
            out.flush()
            return
        }
        val t = files.download(
            remotePath,
            object : TransferSink {
                // Copy the remote bytes straight to the socket.
                override fun open(): OutputStream = object : OutputStream() {
                    override fun write(b: Int) = out.write(b)
                    override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)
                    override fun close() = out.flush()
                }
            },
        )
        val done = t.await()
        if (done.state != TransferState.DONE) return // body abandoned mid-flight
        out.flush()
    }

    private fun send(
        out: OutputStream,
        status: Int,
        text: String,
        headers: Map<String, String> = emptyMap(),
        headOnly: Boolean = false,
    ) {
        val body = text.toByteArray()
        val h = linkedMapOf(
            "Content-Type" to "text/plain; charset=utf-8",
        ).also { it.putAll(headers) }
        h["Content-Length"] = body.size.toString()
        val sb = StringBuilder("HTTP/1.1 $status ${REASONS[status] ?: ""}\r\n")
        headersOf(h).forEach { sb.append(it) }
        sb.append("\r\n")
        out.write(sb.toString().toByteArray())
        if (!headOnly) out.write(body)
        out.flush()
    }

    companion object {
        private val REASONS = mapOf(
            200 to "OK",
            301 to "Moved Permanently",
            400 to "Bad Request",
            403 to "Forbidden",
            404 to "Not Found",
            405 to "Method Not Allowed",
        )

        /** Every response carries these: no sniffing, no caching, one request per connection. */
        private fun headersOf(h: Map<String, String>): List<String> {
            val all = h + mapOf(
                "X-Content-Type-Options" to "nosniff",
                "Cache-Control" to "no-store",
                "Connection" to "close",
            )
            return all.map { (k, v) -> "$k: $v\r\n" }
        }

        /**
         * Reads the request head up to the blank line, which is left out;
         * null at end of stream or once the head reaches 16384 chars.
         */
        internal fun readHead(input: InputStream): String? {
            val sb = StringBuilder()
            while (sb.length < 16_384) {
                val b = input.read()
                if (b < 0) return null
                sb.append(b.toChar())
                if (sb.endsWith("\r\n\r\n")) {
                    return sb.substring(0, sb.length - 4)
                }
            }
            return null // oversized head — refuse to buffer more
        }

        /** Percent-decodes one path segment run; null on a malformed escape. */
        internal fun decode(s: String): String? = runCatching {
            URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
        }.getOrNull()

        private fun httpDate(ms: Long): String {
            val f = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
            f.timeZone = TimeZone.getTimeZone("GMT")
            return f.format(Date(ms))
        }

        /** The served types, one job: get HTML/CSS/JS and media the right content-type. */
        private val TYPES = mapOf(
            "html" to "text/html; charset=utf-8",
            "htm" to "text/html; charset=utf-8",
            "css" to "text/css; charset=utf-8",
            "js" to "text/javascript; charset=utf-8",
            "mjs" to "text/javascript; charset=utf-8",
            "json" to "application/json; charset=utf-8",
            "txt" to "text/plain; charset=utf-8",
            "md" to "text/plain; charset=utf-8",
            "csv" to "text/csv; charset=utf-8",
            "xml" to "application/xml; charset=utf-8",
            "svg" to "image/svg+xml",
            "png" to "image/png",
            "jpg" to "image/jpeg",
            "jpeg" to "image/jpeg",
            "gif" to "image/gif",
            "webp" to "image/webp",
            "avif" to "image/avif",
            "ico" to "image/x-icon",
            "woff" to "font/woff",
            "woff2" to "font/woff2",
            "ttf" to "font/ttf",
            "otf" to "font/otf",
            "mp4" to "video/mp4",
            "webm" to "video/webm",
            "mp3" to "audio/mpeg",
            "wav" to "audio/wav",
            "ogg" to "audio/ogg",
            "pdf" to "application/pdf",
            "wasm" to "application/wasm",
            "zip" to "application/zip",
        )

        /** Content-Type by extension; binary-safe fallback octet-stream. */
        fun typeOf(name: String): String =
            TYPES[name.substringAfterLast('/').substringAfterLast('.', "").lowercase()]
                ?: "application/octet-stream"

        private fun esc(s: String) = s.replace("&", "&amp;")
            .replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&#39;")

        /** The no-index.html listing page, dirs first, dotfiles already removed. */
        internal fun listing(rel: String, entries: List<FileEntry>): String {
            val title = "Index of $rel"
            val rows = entries
                .sortedWith(compareBy<FileEntry> { !it.isDirectory }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.name })
                .joinToString("\n") { e ->
                    val name = e.name + if (e.isDirectory) "/" else ""
                    val href = esc(URLEncoder.encode(e.name, "UTF-8").replace("+", "%20")) +
                        if (e.isDirectory) "/" else ""
                    "<li><a href=\"$href\">${esc(name)}</a></li>"
                }
            val up = if (rel != "/") "<li><a href=\"../\">../</a></li>\n" else ""
            return """<!doctype html><html lang="en"><head><meta charset="utf-8">""" +
                """<meta name="viewport" content="width=device-width, initial-scale=1">""" +
                """<title>${esc(title)}</title>
<style>body{font:15px/1.5 system-ui,sans-serif;margin:2rem auto;max-width:48rem;padding:0 1rem;color:#1d2433;background:#fbfcfd}a{color:#1d5fbf}li{margin:.15rem 0}@media(prefers-color-scheme:dark){body{color:#e6e9ef;background:#14171c}a{color:#8cb4ff}}</style>
</head><body><h1>${esc(title)}</h1><ul>$up$rows</ul></body></html>"""
        }
    }
}
