/*
 * Builds temporary ids and turns ssh-style bind specs and host:port specs into host and port
 * pairs. tmpId draws on one counter shared by the whole process. Both parsers try the bracketed
 * form first and then the plain form, and return null when neither matches.
 */
package dev.keel.core.importers

import java.util.concurrent.atomic.AtomicLong

/**
 * Shared by every tmpId call, so two ids made in the same millisecond still differ.
 */
private val counter = AtomicLong()

/**
 * A temporary id under [prefix] ("tmp" by default), shaped
 * `<prefix>:<epoch-ms base36>:<counter base36>`.
 *
 * Millisecond time plus an in-process counter makes each call yield a fresh
 * id, so repeated imports of same-named entries never collide.
 */
fun tmpId(prefix: String = "tmp"): String {
    val ts = System.currentTimeMillis().toString(36)
    val seq = counter.incrementAndGet().toString(36)
    return "$prefix:$ts:$seq"
}

/**
 * ssh(1)'s bind-spec forms for `-D`/`-L`/`-R`:
 *   - "port"
 *   - "bind_address:port" (or "bind_address/port")
 *   - "[v6bind]:port" (a literal colon inside an address needs the brackets)
 * A `*` bind address means "all interfaces" (`0.0.0.0`); a blank or missing
 * bind address, or `localhost`, means `127.0.0.1`.
 */
fun parseBind(spec: String): Pair<String, Int>? {
    val s = spec.trim()
    Regex("""^\[([^\]]+)]:(\d+)$""").matchEntire(s)?.let {
        val (h, p) = it.destructured
        return h to p.toInt()
    }
    val m = Regex("""^(?:([^:/]*)[:/])?(\d+)$""").matchEntire(s) ?: return null
    val host =
        when (val g = m.groups[1]?.value) {
            // The group is null when there is no separator and empty for input such as ":8080".
            null, "" -> "127.0.0.1"
            "*" -> "0.0.0.0"
            "localhost" -> "127.0.0.1"
            else -> g
        }
    return host to m.groupValues[2].toInt()
}

/**
 * `host:port` (or `host/port`). An IPv6 host must be bracketed when using
 * the `:` separator; a bracketed host also accepts `/`. Returns null when
 * [spec] matches neither form.
 */
fun parseHostPort(spec: String): Pair<String, Int>? {
    val s = spec.trim()
    Regex("""^\[([^\]]+)][:/](\d+)$""").matchEntire(s)?.let {
        val (h, p) = it.destructured
        return h to p.toInt()
    }
    // The host needs at least one character, so ":22" gives null.
    Regex("""^([^:/]+)[:/](\d+)$""").matchEntire(s)?.let {
        // The first element is the whole match, so it is skipped.
        val (_, h, p) = it.groupValues
        return h to p.toInt()
    }
    return null
}
