/*
 * The JSON codec shared by the vault, sync containers and settings (keelJson), and JsJson, which
 * writes JSON text exactly as JavaScript's JSON.stringify does (numbers in JavaScript's form,
 * strings escaped the same way), plus the canonical form (keys sorted) that hashes and
 * signatures are computed over.
 */
package dev.keel.core.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonUnquotedLiteral
import java.math.BigDecimal

/**
 * Reads rows written by any version: unknown keys are skipped and unknown enum values fall back to
 * the field's default; nulls are left out when writing, as JavaScript leaves out undefined.
 */
val keelJson: Json = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
    explicitNulls = false
    encodeDefaults = true
}

/** JSON text in JavaScript's form. */
@OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)
object JsJson {
    /** Compact JSON text: keys in the object's own order, no whitespace, as JSON.stringify. */
    fun stringify(e: JsonElement): String = StringBuilder().also { write(e, it, sorted = false) }.toString()

    /** Compact JSON text with every object's keys sorted by UTF-16 code units, at every depth. */
    fun canonical(e: JsonElement): String = StringBuilder().also { write(e, it, sorted = true) }.toString()

    /** Appends [s] as a JSON string literal, escaped as JSON.stringify escapes it. */
    fun quote(s: String, out: StringBuilder) {
        out.append('"')
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                c == '"' -> out.append("\\\"")
                c == '\\' -> out.append("\\\\")
                c == '\b' -> out.append("\\b")
                c == '\u000C' -> out.append("\\f")
                c == '\n' -> out.append("\\n")
                c == '\r' -> out.append("\\r")
                c == '\t' -> out.append("\\t")
                c < ' ' -> out.append("\\u").append(hex4(c))
                // A surrogate pair passes through; a lone surrogate is escaped.
                c.isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate() -> {
                    out.append(c).append(s[i + 1]); i++
                }
                c.isSurrogate() -> out.append("\\u").append(hex4(c))
                else -> out.append(c)
            }
            i++
        }
        out.append('"')
    }

    /** The same tree with every number written as JavaScript writes it (1.0 becomes 1). */
    fun normalizeNumbers(e: JsonElement): JsonElement = when (e) {
        is JsonObject -> JsonObject(e.mapValues { normalizeNumbers(it.value) })
        is JsonArray -> JsonArray(e.map { normalizeNumbers(it) })
        is JsonNull -> e
        is JsonPrimitive -> if (isNumber(e)) JsonUnquotedLiteral(jsNumber(e.content)) else e
    }

    private fun hex4(c: Char): String = Integer.toHexString(c.code).padStart(4, '0')

    private fun isNumber(p: JsonPrimitive): Boolean =
        !p.isString && p !is JsonNull && p.content != "true" && p.content != "false"

    private fun write(e: JsonElement, out: StringBuilder, sorted: Boolean) {
        when (e) {
            is JsonObject -> {
                out.append('{')
                val keys = if (sorted) e.keys.sorted() else e.keys
                var first = true
                for (k in keys) {
                    if (!first) out.append(',')
                    quote(k, out)
                    out.append(':')
                    write(e.getValue(k), out, sorted)
                    first = false
                }
                out.append('}')
            }
            is JsonArray -> {
                out.append('[')
                e.forEachIndexed { i, v -> if (i > 0) out.append(','); write(v, out, sorted) }
                out.append(']')
            }
            is JsonNull -> out.append("null")
            is JsonPrimitive -> when {
                e.isString -> quote(e.content, out)
                isNumber(e) -> out.append(jsNumber(e.content))
                else -> out.append(e.content)
            }
        }
    }

    /**
     * A number's text as JavaScript's Number.prototype.toString writes it: integers without a
     * fraction, the shortest digits, and an exponent only from 1e21 up or below 1e-6.
     */
    private fun jsNumber(text: String): String {
        val d = text.toDouble()
        if (d.isNaN() || d.isInfinite()) return "null"
        if (d == 0.0) return "0"
        // The shortest digits that read back as the same double.
        val dec = BigDecimal(d.toString()).stripTrailingZeros()
        val digits = dec.unscaledValue().abs().toString()
        val k = digits.length
        val n = k - dec.scale()  // value = 0.digits × 10^n
        val sign = if (d < 0) "-" else ""
        val body = when {
            n in k..21 -> digits + "0".repeat(n - k)
            n in 1..21 -> digits.substring(0, n) + "." + digits.substring(n)
            n in -5..0 -> "0." + "0".repeat(-n) + digits
            else -> {
                val e = n - 1
                val mant = if (k == 1) digits else digits[0] + "." + digits.substring(1)
                mant + "e" + (if (e >= 0) "+" else "-") + kotlin.math.abs(e)
            }
        }
        return sign + body
    }
}
