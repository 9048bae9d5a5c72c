/*
 * Checks the user-editable fields of JSON entities (hosts, groups, port forwards, known hosts and
 * identities) and describes the first bad field it finds. problem() returns a short lower-case
 * fragment. entityProblem() runs its own, more specific checks first and builds full sentences.
 * Anything those checks pass falls through to problem(), whose fragment is capitalised and given a
 * full stop. Both layers share the host regex, the env-key regex and the set of characters
 * forbidden in usernames, so changing one of these changes both messages at once.
 */
package dev.keel.core.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.text.Regex

object FieldValidation {
    /**
     * Allows Unicode letters and digits plus . _ : % [ ] -, so a bracketed IPv6 literal with a
     * zone, such as "[fe80::1%eth0]", matches. Whitespace and control characters never match.
     */
    private val HOST_RE = Regex("""^[\p{L}\p{N}._:%\[\]-]+$""")
    /**
     * Allows 1 to 128 characters with no leading digit: "_X" and "PATH2" match, "2PATH" does not.
     */
    private val ENV_KEY_RE = Regex("""^[A-Za-z_][A-Za-z0-9_]{0,127}$""")
    private const val USER_FORBIDDEN = "'\"`\$;&|<>(){}*?!~"

    /**
     * isISOControl covers U+0000–U+001F and U+007F–U+009F; the two Unicode line and paragraph
     * separators are added on top.
     */
    private fun hasControl(s: String, allowTab: Boolean = false): Boolean =
        s.any {
            (it.isISOControl() || it == '\u2028' || it == '\u2029') && !(allowTab && it == '\t')
        }

    /**
     * An empty string counts as valid, so callers pass "" for an absent field and it is accepted.
     */
    fun isValidHost(s: String): Boolean =
        s.isEmpty() || (s.length <= 255 && !s.startsWith("-") && HOST_RE.matches(s))

    /**
     * Also accepts the empty string, so a missing username never fails here.
     */
    fun isValidUsername(s: String): Boolean =
        s.length <= 256 && !s.startsWith("-") && s.none { it.isWhitespace() || it.isISOControl() || it in USER_FORBIDDEN }

    fun isValidEnvKey(s: String): Boolean = ENV_KEY_RE.matches(s)

    /**
     * A tab is allowed, but CR, LF and the Unicode separators are not.
     */
    fun isValidLine(s: String): Boolean = !hasControl(s, allowTab = true)

    fun isSafeToken(s: String): Boolean =
        s.isNotEmpty() && !s.startsWith("-") && s.none { it.isWhitespace() || it.isISOControl() }

    fun isSafeEnvKey(s: String): Boolean = isValidEnvKey(s)

    /**
     * Returns null for a missing key, a non-primitive value or a JSON number, so a field of the
     * wrong type reads as absent.
     */
    private fun str(o: JsonObject?, k: String): String? =
        (o?.get(k) as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * Returns only unquoted primitives; a quoted "22" gives null.
     */
    private fun num(o: JsonObject?, k: String): JsonPrimitive? =
        (o?.get(k) as? JsonPrimitive)?.takeIf { !it.isString }

    private fun envProblem(env: JsonElement?): String? {
        val o = env as? JsonObject ?: return null
        for ((k, v) in o) {
            if (!isValidEnvKey(k)) return "an environment variable name is not valid"
            // Any non-string value, including a number or null, is reported. envSentence instead
            // skips such values.
            val value = (v as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?: return "an environment variable value is not text"
            if (!isValidLine(value)) return "an environment variable value contains line breaks or control characters"
        }
        return null
    }

    private fun portOk(p: JsonPrimitive?, min: Int): Boolean {
        if (p == null) return true
        val d = p.content.toDoubleOrNull() ?: return false
        // 8080.0 passes. 22.5 fails the rint test, and 70000 fails the upper bound.
        return d == kotlin.math.round(d) && d >= min && d <= 65535
    }

    // Returns a lower-case sentence fragment describing the first problem, or null if the entity is acceptable.
    fun problem(raw: JsonObject): String? {
        // An entity without a string "kind" is treated as having no problem.
        return when (str(raw, "kind") ?: return null) {
            "host", "group" -> {
                if (raw["kind"]?.let { (it as? JsonPrimitive)?.content } == "host") {
                    if (!isValidHost(str(raw, "address") ?: "")) return "a host name contains characters that are not allowed"
                }
                val ssh = raw["ssh"] as? JsonObject
                val proxy = ssh?.get("proxy") as? JsonObject
                val telnet = raw["telnet"] as? JsonObject
                if (listOfNotNull(str(ssh, "username"), str(telnet, "username"), str(proxy, "username"))
                        .any { !isValidUsername(it) }
                ) {
                    return "a username contains spaces, quotes or shell characters"
                }
                // A missing proxy or proxy host reads as "" and passes.
                if (!isValidHost(str(proxy, "host") ?: "")) {
                    return "a host name contains characters that are not allowed"
                }
                // Comparing with false lets a missing command (null) through.
                if (str(proxy, "command")?.let { isValidLine(it) } == false) {
                    return "a proxy command contains line breaks or control characters"
                }
                envProblem(ssh?.get("env"))?.let { return it }
                envProblem((raw["local"] as? JsonObject)?.get("env"))?.let { return it }
                (ssh?.get("sendEnv") as? JsonArray)?.forEach {
                    val v = (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content
                    // Non-string array items fail as well as badly formed names.
                    if (v == null || !isValidEnvKey(v)) return "a SendEnv name is not valid"
                }
                null
            }
            "forward" -> {
                if (!isValidHost(str(raw, "bindAddress") ?: "")) return "a host name contains characters that are not allowed"
                if (!isValidHost(str(raw, "destHost") ?: "")) return "a host name contains characters that are not allowed"
                // num() hides quoted ports from portOk, so the extra isString tests are what
                // reject "22" written as text.
                if (!portOk(num(raw, "bindPort"), 0) || !portOk(num(raw, "destPort"), 1) ||
                    (raw["bindPort"] as? JsonPrimitive)?.isString == true ||
                    (raw["destPort"] as? JsonPrimitive)?.isString == true
                ) {
                    return "a port forward has an invalid port"
                }
                null
            }
            "knownHost" ->
                (str(raw, "host") ?: "").let {
                    // Only emptiness, whitespace and control characters are checked; any other
                    // character is accepted.
                    if (it.isEmpty() || it.any { ch -> ch.isWhitespace() || ch.isISOControl() }) {
                        "a known-host entry has an invalid host"
                    } else null
                }
            "identity" ->
                if (!isValidUsername(str(raw, "username") ?: "")) "a username contains spaces, quotes or shell characters" else null
            else -> null
        }
    }

    /**
     * Same range as isISOControl, but without the Unicode line separators. Those are still caught
     * later by problem() through the fallback.
     */
    private fun controlChar(s: String): Boolean = s.any { it.code < 0x20 || it.code in 0x7F..0x9F }

    private fun controlCharExceptTab(s: String): Boolean =
        s.any { (it.code < 0x20 && it.code != 0x09) || it.code in 0x7F..0x9F }

    /**
     * Checks run in order, so a long value that also has spaces reports only the length.
     */
    fun addressProblem(v: String?, what: String = "address"): String? {
        if (v.isNullOrEmpty()) return null
        if (v.length > 255) return "The $what is too long."
        if (controlChar(v) || v.any { it.isWhitespace() }) return "The $what can't contain spaces or control characters."
        if (v.startsWith("-")) return "The $what can't start with \"-\"."
        if (!HOST_RE.matches(v)) return "The $what \"$v\" has characters a host name or IP address can't have."
        return null
    }

    /**
     * Null and empty are accepted. Unlike isValidUsername, the control-character test runs before
     * the "-" test, so the sentence is more specific.
     */
    fun usernameProblem(v: String?, what: String = "username"): String? {
        if (v.isNullOrEmpty()) return null
        if (v.length > 256) return "The $what is too long."
        if (controlChar(v)) return "The $what can't contain control characters."
        if (v.startsWith("-")) return "The $what can't start with \"-\"."
        if (v.any { it.isWhitespace() || it in USER_FORBIDDEN }) {
            return "The $what can't contain spaces, quotes or shell characters."
        }
        return null
    }

    fun envNameProblem(name: String): String? {
        if (isValidEnvKey(name)) return null
        return "\"$name\" is not a valid variable name (letters, digits and _ only, not starting with a digit)."
    }

    /**
     * The name is used only inside the message.
     */
    fun envValueProblem(name: String, value: String): String? {
        if (controlCharExceptTab(value)) return "The value of $name can't contain line breaks or control characters."
        return null
    }

    /**
     * what prefixes each message, e.g. "Environment" or "Local environment".
     */
    private fun envSentence(env: JsonElement?, what: String): String? {
        val o = env as? JsonObject ?: return null
        for ((k, v) in o) {
            if (!isValidEnvKey(k)) return "$what: \"$k\" is not a valid variable name (letters, digits and _ only)."
            // Non-string values are skipped here. problem() still reports them at the fallback as
            // "An environment variable value is not text."
            val value = (v as? JsonPrimitive)?.takeIf { it.isString }?.content ?: continue
            if (controlCharExceptTab(value)) {
                return "$what: the value of $k can't contain line breaks or control characters."
            }
        }
        return null
    }

    private fun portSentence(
        p: JsonPrimitive?,
        what: String,
        allowZero: Boolean,
    ): String? {
        if (p == null) return null
        // A quoted number becomes null and so fails, matching problem()'s rule.
        val d = if (p.isString) null else p.content.toDoubleOrNull()
        val min = if (allowZero) 0 else 1
        // With allowZero false, 0 gives "The destination port must be a number from 1 to 65535."
        if (d == null || d != kotlin.math.round(d) || d < min || d > 65535) {
            return "The $what must be a number from $min to 65535."
        }
        return null
    }

    // Full user-facing sentence; anything not caught here falls back to problem(), capitalised.
    fun entityProblem(raw: JsonObject): String? {
        // The order of checks decides which message appears when several fields are bad: address,
        // then SSH username, env and sendEnv, then proxy, Telnet and local env.
        when (str(raw, "kind")) {
            "host", "group" -> {
                if (str(raw, "kind") == "host") addressProblem(str(raw, "address"))?.let { return it }
                val ssh = raw["ssh"] as? JsonObject
                usernameProblem(str(ssh, "username"))?.let { return it }
                envSentence(ssh?.get("env"), "Environment")?.let { return it }
                (ssh?.get("sendEnv") as? JsonArray)?.forEach {
                    val v = (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content
                    // A non-string item is printed as its JSON text, e.g. 5 or null.
                    if (v == null || !isValidEnvKey(v)) return "\"${v ?: it}\" is not a valid environment variable name to send."
                }
                val proxy = ssh?.get("proxy") as? JsonObject
                addressProblem(str(proxy, "host"), "proxy host")?.let { return it }
                usernameProblem(str(proxy, "username"), "proxy username")?.let { return it }
                str(proxy, "command")?.let {
                    if (controlCharExceptTab(it)) return "The proxy command can't contain line breaks or control characters."
                }
                val telnet = raw["telnet"] as? JsonObject
                usernameProblem(str(telnet, "username"), "Telnet username")?.let { return it }
                envSentence((raw["local"] as? JsonObject)?.get("env"), "Local environment")?.let { return it }
            }
            "forward" -> {
                addressProblem(str(raw, "bindAddress"), "bind address")?.let { return it }
                addressProblem(str(raw, "destHost"), "destination host")?.let { return it }
                portSentence(raw["bindPort"] as? JsonPrimitive, "listen port", allowZero = true)?.let { return it }
                portSentence(raw["destPort"] as? JsonPrimitive, "destination port", allowZero = false)?.let { return it }
            }
            "knownHost" ->
                (str(raw, "host") ?: "").let {
                    if (it.isEmpty() || it.any { ch -> ch.isWhitespace() || ch.isISOControl() }) {
                        return "The known-host name is malformed."
                    }
                }
            "identity" ->
                usernameProblem(str(raw, "username"))?.let { return it }
        }
        // Example: "a port forward has an invalid port" becomes "A port forward has an invalid
        // port." A null from problem() stays null.
        return problem(raw)?.replaceFirstChar { it.uppercase() }?.let { "$it." }
    }

    // Hashed entries ("|1|...") are never patterns; otherwise lists, wildcards and negations are.
    fun isPatternKnownHost(stored: String): Boolean {
        // Entries starting with "|1|" return false before the character scan, even if they contain
        // those characters.
        if (stored.startsWith("|1|")) return false
        // Examples: "a,b", "*.lan" and "!x" return true, and a plain "host1" returns false.
        return stored.any { it == ',' || it == '*' || it == '?' || it == '!' }
    }
}
