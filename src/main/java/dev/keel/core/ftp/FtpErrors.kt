/*
 * Turns failures from Apache Commons Net FTP sessions into FtpException values, each with a stable
 * code string and a readable message. reply maps a numeric server reply and uses replyText to
 * clean its text. connect maps exceptions thrown while connecting and signing in, and io maps
 * those from later commands and transfers. Both first return any KeelException already in the
 * cause chain, so an error classified deeper down keeps its code, and both use isConnectionLost to
 * spot a dropped link anywhere in the chain.
 */
package dev.keel.core.ftp

import dev.keel.core.KeelException
import dev.keel.core.net.NetErrors
import java.io.EOFException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.apache.commons.net.ftp.FTPConnectionClosedException

internal object FtpErrors {

    const val NO_TLS_MESSAGE =
            "This server doesn't offer TLS. To connect anyway, set " +
                    "Security to No encryption in the host's settings."


    /**
     * Branches are tried in order, so 530 wins before the 500..504 range. target falls back to the
     * word this when no path is known, giving messages such as this does not exist.
     */
    fun reply(code: Int, replyString: String?, path: String?): FtpException {
        val text = replyText(replyString)
        val lower = text.lowercase()
        val target = path ?: "this"
        return when (code) {
            530 -> FtpException(
                    "PERMISSION_DENIED",
                    "You're not allowed to do this on the server: $target ($text).",
                    code,
            )
            in 500..504 -> FtpException(
                    "UNSUPPORTED", "The server doesn't support this ($text).", code)
            425, 426 -> FtpException(
                    "PASSIVE_BLOCKED",
                    "The data connection failed ($text). A firewall may be " +
                            "blocking it; try again, or change Passive mode " +
                            "in the host's settings.",
                    code,
            )
            421 -> FtpException(
                    "CONNECTION_LOST", "The server closed the connection ($text).", code)
            553 -> FtpException(
                    "PERMISSION_DENIED",
                    "The server doesn't allow this file name, or you can't " +
                            "write there: $target ($text).",
                    code,
            )
            552 -> FtpException(
                    "NO_SPACE", "The server is out of space, or your quota on it is used up ($text).", code)
            // The reply code alone is ambiguous here, so the reply text decides.
            550, 450 -> when {
                // Not-found phrases must be tested before the bare exist test below, because does
                // not exist also contains exist. So 550 File exists gives ALREADY_EXISTS and 550
                // No such file gives NOT_FOUND.
                listOf("no such", "not found", "does not exist",
                        "doesn't exist", "cannot find", "can't find", "not exist").any { lower.contains(it) } ->
                        FtpException("NOT_FOUND", "$target does not exist.", code)
                listOf("exist").any { lower.contains(it) } ->
                        FtpException("ALREADY_EXISTS", "$target already exists.", code)
                // Reached only when no exist wording matched, so 550 Access denied gives
                // PERMISSION_DENIED.
                listOf("denied", "permission", "privilege",
                        "not allowed", "access", "forbidden", "not permitted").any { lower.contains(it) } ->
                        FtpException("PERMISSION_DENIED", "Permission denied: $target.", code)
                // Checked after the permission words, so a text that also mentions access is
                // reported as denied instead.
                lower.contains("not empty") ->
                        FtpException("FTP_ERROR", "$target is not empty.", code)
                else -> FtpException(
                        "FTP_ERROR", "The server refused this for $target ($text).", code)
            }
            451, 452 -> FtpException("FTP_ERROR",
                    "The server couldn't do this right now ($text). Try again.", code)
            else -> FtpException("FTP_ERROR",
                    "The server refused this for $target ($code $text).", code)
        }
    }

    /**
     * Trims each line, drops blank lines and strips a leading three-digit code followed by a space
     * or dash, then joins the lines with spaces. So 550-First then 550 Second becomes First
     * Second, and null or blank input yields no reason given.
     */
    fun replyText(reply: String?): String =
            (reply ?: "")
                    .lines()
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .joinToString(" ") { it.replaceFirst(Regex("^\\d{3}[ -]"), "") }
                    .trim()
                    .ifEmpty { "no reason given" }

    /** The throwable itself followed by its chain of causes. */
    private fun Throwable.causes(): Sequence<Throwable> = generateSequence(this) { it.cause }

    /**
     * Returns true at the first sign of a dropped link in the throwable or its causes.
     * ConnectException and NoRouteToHostException are SocketExceptions but mean the connection was
     * never made, so they don't count. An SSLException counts only when its message mentions
     * closed.
     */
    fun isConnectionLost(e: Throwable): Boolean {
        for (cause in e.causes()) {
            when (cause) {
                is FTPConnectionClosedException,
                is EOFException -> return true
                is SSLException -> {
                    val message = cause.message.orEmpty()
                    if (message.contains("closed", ignoreCase = true)) return true
                }
                is SocketException ->
                    if (cause !is ConnectException && cause !is NoRouteToHostException) return true
                else -> Unit
            }
        }
        return false
    }

    /**
     * The first of the four network exception types found in the chain chooses the message, but e
     * is always kept as the cause. When none of them is found, e itself is examined.
     */
    fun connect(e: Throwable, where: String, address: String, port: Int): KeelException {
        if (e is KeelException) return e
        e.causes().filterIsInstance<KeelException>().firstOrNull()?.let { return it }
        val cause = e.causes().firstOrNull {
            it is UnknownHostException || it is ConnectException ||
                    it is SocketTimeoutException || it is NoRouteToHostException
        } ?: e
        // In the fallback branch a dropped link reads as the server closing the connection during
        // sign-in. Anything else reports the message or, when there is none, the class name.
        return when (cause) {
            is UnknownHostException -> FtpException(
                    "CONNECT_FAILED", NetErrors.cantResolve(address), cause = e)
            is ConnectException -> FtpException(
                    "CONNECT_FAILED",
                    NetErrors.refused(address, port, "an FTP server"), cause = e)
            is NoRouteToHostException -> FtpException(
                    "CONNECT_FAILED", NetErrors.unreachable(address), cause = e)
            is SocketTimeoutException -> FtpException(
                    "TIMEOUT", NetErrors.timedOut(address, port), cause = e)
            else -> if (isConnectionLost(cause)) FtpException("CONNECTION_LOST",
                    "$where closed the connection while Keel was signing in. Try again.",
                    cause = e) else FtpException("CONNECT_FAILED",
                    "Could not connect to $where: " +
                            "${cause.message ?: cause.javaClass.simpleName}.", cause = e)
        }
    }

    /**
     * data marks a failure on a data connection, passive selects which firewall advice to give,
     * and lastReply is the last server reply text. Checks run in order and the first match wins.
     */
    fun io(e: Throwable, where: String, path: String?, data: Boolean,
            passive: Boolean, lastReply: String?): KeelException {
        if (e is KeelException) return e
        e.causes().filterIsInstance<KeelException>().firstOrNull()?.let { return it }
        // A 522 reply or a mention of "reuse" means the server demands TLS session reuse.
        val reusePolicy = lastReply != null &&
                (lastReply.startsWith("522") || lastReply.contains("reuse", ignoreCase = true))
        // Session reuse is blamed only for data-connection failures; the same reply after a
        // control-connection error falls through to the checks below.
        if (data && reusePolicy) return FtpException(
                "TLS_FAILED",
                "The server requires the file connection to reuse the TLS " +
                        "session of the login connection, which Keel doesn't " +
                        "support yet. Ask the server's administrator to turn " +
                        "that requirement off (vsftpd: require_ssl_reuse=NO).",
                cause = e)
        // Looked up once and used twice. On a data connection any of the three types means the
        // connection could not be opened, while on the control connection only a timeout is
        // singled out.
        val connectProblem =
                e.causes().firstOrNull {
                    it is ConnectException || it is SocketTimeoutException ||
                            it is NoRouteToHostException
                }
        if (data && connectProblem != null) {
            return if (passive) FtpException(
                    "PASSIVE_BLOCKED",
                    "Keel couldn't open the data connection to $where " +
                            "(passive mode). A firewall or the server's " +
                            "settings may be blocking it. Try again, or turn " +
                            "off Passive mode in the host's settings.",
                    cause = e)
            else FtpException(
                    "ACTIVE_BLOCKED",
                    "$where couldn't connect back to this phone (active " +
                            "mode). Turn on Passive mode in the host's " +
                            "settings; phones on mobile data or Wi-Fi usually " +
                            "need it.",
                    cause = e)
        }
        if (connectProblem is SocketTimeoutException) return FtpException(
                "TIMEOUT", "$where stopped answering. Try again.", cause = e)
        if (isConnectionLost(e)) return FtpException("CONNECTION_LOST",
                "The connection to $where was lost. Try again.", cause = e)
        val detail = e.message
        // TLS failures get their own code only on the data connection; elsewhere they reach the
        // generic error below. detail is taken from e, not from the inner cause.
        if (data && e.causes().any { it is SSLException })
            return FtpException(
                    "TLS_FAILED", "The encrypted data connection to $where failed: " +
                    "${detail ?: e.javaClass.simpleName}.", cause = e)
        // For example, path /a.txt and message Broken give FTP error on /a.txt: Broken.
        return FtpException("FTP_ERROR", "FTP error" + (if (path != null) " on $path" else "") +
                ": ${detail ?: e.javaClass.simpleName}.", cause = e)
    }
}
