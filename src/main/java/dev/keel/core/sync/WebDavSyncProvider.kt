/*
 * Keeps a single text document on a WebDAV server, with optimistic concurrency. The constructor
 * turns the user's URL into one file URL, and every request then goes through call, which adds
 * Basic auth and applies the network gate. read returns the body with a version token. write sends
 * that token back as a precondition, so a changed file gives CONFLICT instead of being
 * overwritten. When the server reports that the folder is missing, write creates each parent
 * collection and retries once.
 */
package dev.keel.core.sync

import dev.keel.core.KeelException
import dev.keel.core.net.LocalNetwork
import dev.keel.core.net.LocalNetworkDeniedException
import dev.keel.core.net.NetworkAccessGate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

/**
 * WebDAV sync: the envelope is one file on a WebDAV share.
 *
 * The version token is the server's ETag. When the server doesn't send one, we use a fallback on the form
 * `hash:` + the SHA-256 hex of the downloaded bytes.
 */
class WebDavSyncProvider(
    url: String,
    username: String? = null,
    password: String? = null,
    private val http: OkHttpClient = OkHttpClient(),
    private val network: NetworkAccessGate = NetworkAccessGate.ALLOW,
    /** Whether a user is present to answer a local-network prompt (see [NetworkAccessGate]). */
    private val interactive: Boolean = true,
) : SyncProvider {

    /** `null` for an open share; else the `Basic` header value for the `Authorization` header. */
    private val auth: String? =
        if (!username.isNullOrEmpty()) Credentials.basic(username, password ?: "", Charsets.UTF_8) else null

    /**
     * The exact file URL. The user may paste either the file itself (ending in `.keelsync`) or the folder
     * that should contain `keel-vault.keelsync`.
     */
    val fileUrl: HttpUrl = run {
        // toHttpUrlOrNull accepts only http and https URLs, so any other scheme gets the same
        // INVALID error.
        val parsed = url.trim().toHttpUrlOrNull()
            ?: throw KeelException("INVALID", "Enter a WebDAV URL starting with https://")
        // Plain http is allowed only for loopback targets, i.e. the device talking to itself
        // (an SSH tunnel or a local mock). Never for LAN IPs or other hosts.
        val isLoopback = parsed.host == "localhost" || parsed.host == "::1" ||
            Regex("""^127\.\d+\.\d+\.\d+$""").matches(parsed.host)
        if (!parsed.isHttps && !isLoopback) {
            throw KeelException(
                "INVALID",
                "Use an https:// WebDAV URL. Plain http:// is only allowed for this device itself (localhost), " +
                    "for example through an SSH tunnel.",
            )
        }
        // The check ignores case, so a path ending in .KEELSYNC is also used as the file itself.
        if (parsed.encodedPath.lowercase().endsWith(".keelsync")) parsed
        else parsed.newBuilder().apply {
            if (parsed.pathSegments.lastOrNull() == "") {
                removePathSegment(parsed.pathSegments.size - 1)
            }
            addPathSegment("keel-vault.keelsync")
        }.build()
    }

    override val location: String get() = fileUrl.toString()

    override suspend fun read(): RemoteDoc? {
        val req = Request.Builder().url(fileUrl).get()
            .header("Cache-Control", "no-cache").build()
        call(req).use { res ->
            if (res.code == 404) return null
            if (!res.isSuccessful) fail(res.code, "download")
            // bytes() reads the body with blocking I/O, so it runs on the IO dispatcher; use
            // closes the response afterwards.
            val bytes = withContext(Dispatchers.IO) { res.body!!.bytes() }
            // The token is hashed from the raw bytes before decoding, and write later takes it
            // back as its expected argument.
            return RemoteDoc(String(bytes, Charsets.UTF_8), res.header("ETag") ?: ("hash:" + sha256Hex(bytes)))
        }
    }

    override suspend fun write(text: String, expected: String?): WriteResult {
        var res = writePut(text, expected)
        // 409, or 404 on a create (If-None-Match: *), is taken to mean a missing parent collection:
        // MKCOL every collection on the path and try the upload once more.
        if (res.code == 409 || (res.code == 404 && expected == null)) {
            // The first response is closed before the retry so its connection is released.
            res.close()
            mkcols()
            res = writePut(text, expected)
        }
        res.use {
            // 412 means the If-Match or If-None-Match precondition failed: the file changed, or it
            // was created by someone else.
            if (it.code == 412) return WriteResult.CONFLICT
            if (!it.isSuccessful) fail(it.code, "upload")
            return WriteResult.OK
        }
    }

    private suspend fun writePut(text: String, expected: String?): Response {
        val req = Request.Builder().url(fileUrl)
            .put(text.toByteArray(Charsets.UTF_8).toRequestBody(JSON))
        when {
            expected == null -> req.header("If-None-Match", "*")    // "only if it does not exist"
            // With a hash token the PUT has no precondition, so this write never returns CONFLICT.
            expected.startsWith("hash:") -> { /* server sent no ETag; cannot use If-Match */ }
            else -> req.header("If-Match", expected)
        }
        return call(req.build())
    }

    /** MKCOL-s every collection on the file URL's path; only 401/403 fail, other statuses are ignored. */
    private suspend fun mkcols() {
        // For /dav/a/keel-vault.keelsync this gives [dav, a], so MKCOL goes to /dav/ first and
        // then /dav/a/. Parents come first because each collection needs its parent.
        val segments = fileUrl.pathSegments.dropLast(1).filter { it.isNotEmpty() }
        for (i in 1..segments.size) {
            val dir = fileUrl.newBuilder().encodedPath("/")
                .apply { segments.take(i).forEach { addPathSegment(it) } }
                .addPathSegment("").build()   // trailing slash = collection URL
            val req = Request.Builder().url(dir).method("MKCOL", null).build()
            call(req).use {
                // Other statuses are ignored, so one level's failure does not stop the loop; the
                // retried PUT reports any real problem.
                if (it.code == 401 || it.code == 403) fail(it.code, "MKCOL")
            }
        }
    }

    private suspend fun call(req: Request): Response {
        // Auth is added here, so reads, PUTs and MKCOLs all carry the same header.
        val authed = req.newBuilder().apply {
            auth?.let { header("Authorization", it) }
        }.build()
        val hostname = authed.url.host
        val port = authed.url.port
        // Local/private-network policy gate. See NetworkAccessGate doc.
        network.check(hostname, port, interactive, listen = false)
        try {
            return http.newCall(authed).await()
        } catch (e: IOException) {
            // A restricted local-network connection may be refused or silently dropped by the system.
            if (network.restricted && LocalNetwork.looksBlocked(e)) {
                throw LocalNetworkDeniedException(host = req.url.host, cause = e)
            }
            // Every other IOException becomes a SYNC_NETWORK error, with the host and the cause's
            // message or class name.
            throw KeelException("SYNC_NETWORK", "Could not reach ${req.url.host}: ${e.message ?: e.javaClass.simpleName}. Check the connection and the URL.", e)
        }
    }

    /**
     * The return type is Nothing, so callers can use fail in a branch without a return after it.
     */
    private fun fail(code: Int, what: String): Nothing {
        val msg = when (code) {
            401, 403 -> "The WebDAV server refused the login ($code). Check the username and app password."
            else -> "WebDAV $what failed with HTTP $code."
        }
        // Auth failures get their own code, so callers can tell a bad login from other HTTP
        // errors.
        throw KeelException(if (code == 401 || code == 403) "SYNC_AUTH" else "SYNC_HTTP", msg)
    }

    companion object {
        private val JSON = "application/json".toMediaType()
    }
}
