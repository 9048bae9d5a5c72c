/*
 * Shared helpers for sync providers: a hex SHA-256 digest, a resolver that turns a user-supplied
 * location into a folder and sync file name, and a coroutine bridge over OkHttp's callback API.
 * The functions are independent and hold no state.
 */
package dev.keel.core.sync

import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.security.MessageDigest
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** The default sync file name inside a folder. */
const val SYNC_FILE_NAME = "keel-vault.keelsync"

/** The sync file extension. */
const val SYNC_EXT = ".keelsync"

/** Lowercase-hex SHA-256 of [b]. */
fun sha256Hex(b: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

/**
 * Split a path-style ref into (folder, fileName). Accepted forms:
 *  - `"<folder>#<file.keelsync>"`,
 *  - `"<dir>/<file.keelsync>"` or a bare `"<file.keelsync>"` (folder is then empty),
 *  - any other path, taken as a directory holding [SYNC_FILE_NAME].
 */
fun splitSyncPath(path: String): Pair<String, String> {
    // Using the last '#' means "a#b#c.keelsync" splits into folder "a#b" and file "c.keelsync".
    // The extension check ignores case.
    val hashIdx = path.lastIndexOf('#')
    // When the text after '#' lacks the extension, the '#' is not treated as a separator, so
    // "notes#draft" is taken as a directory.
    if (hashIdx >= 0 && path.substring(hashIdx + 1).lowercase().endsWith(SYNC_EXT)) {
        return path.substring(0, hashIdx) to path.substring(hashIdx + 1)
    }
    // A path that names the sync file itself: split at the last separator.
    if (path.lowercase().endsWith(SYNC_EXT)) {
        // Both '/' and '\' count as separators, and the larger index picks whichever one comes
        // last.
        val slash = maxOf(path.lastIndexOf('/'), path.lastIndexOf('\\'))
        val dir = if (slash >= 0) path.substring(0, slash) else ""
        // With no separator, slash is -1 and substring(0) returns the whole path, so "x.keelsync"
        // gives ("", "x.keelsync").
        return dir to path.substring(slash + 1)
    }
    // A directory: sync the conventionally-named file inside it.
    return path to SYNC_FILE_NAME
}

/**
 * Await an OkHttp [Call] on a coroutine, cancelling the in-flight request when the coroutine
 * is cancelled. Throws on transport failure.
 */
suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
    enqueue(object : Callback {
        // Any HTTP status, including errors, arrives here rather than as an exception, and the
        // caller must close the returned Response.
        override fun onResponse(call: Call, response: Response) = cont.resume(response)
        override fun onFailure(call: Call, e: IOException) {
            // Once the coroutine is cancelled, the aborted call is reported as a failure, and this
            // check keeps that failure from being delivered to the already cancelled continuation.
            if (!cont.isCancelled) cont.resumeWithException(e)
        }
    })
    // runCatching stops any exception from cancel() from escaping the cancellation handler.
    cont.invokeOnCancellation { runCatching { cancel() } }
}
