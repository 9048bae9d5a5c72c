/*
 * Converts the sync document between its JSON object form and a typed value, so that a
 * read-then-save round trip keeps what it does not understand. fromJson requires vault and
 * entities, gives other fields loose defaults, and records the unknown keys and the original key
 * order. toJson rebuilds the known fields, appends those unknown keys, then restores the recorded
 * order.
 */
package dev.keel.core.sync

import dev.keel.core.SyncFormatException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlin.math.abs
import kotlin.math.floor

/**
 * The on-disk document. Besides its known fields it keeps:
 *  - [extra]: every unknown top-level field, re-emitted verbatim by [toJson].
 *  - [keyOrder]: the key order it was read in, so [toJson] re-emits keys in that order;
 *    a doc built fresh (no order) uses the fixed order of [toJson].
 *  - [purged]: the tombstones map, by id.
 */
data class PortableDoc(
    val schema: Int = 2,
    val vault: PortableVaultMeta,
    val entities: List<kotlinx.serialization.json.JsonObject>,
    val writtenAt: Long,
    val writer: String = "keel-android",
    val seq: Long? = null,
    val purged: Map<String, Long>? = null,
    // Unknown top-level fields, preserved verbatim.
    val extra: Map<String, JsonElement> = emptyMap(),
    // The key order a doc was read in; null for a doc built fresh.
    val keyOrder: List<String>? = null,
) {
    /**
     * Builds the fields in a fixed order, merges the extras, then reorders; a fresh doc comes out
     * as schema, vault, entities, purged, seq, writtenAt, writer, then extras.
     */
    fun toJson(): JsonObject {
        val m = linkedMapOf<String, JsonElement>()
        m["schema"] = JsonPrimitive(schema)
        m["vault"] = vault.toJson()
        m["entities"] = JsonArray(entities)
        // An empty or null tombstones map is omitted, so a doc read with "purged": {} loses that
        // key on save even though keyOrder lists it.
        if (!purged.isNullOrEmpty()) m["purged"] = JsonObject(purged.mapValues { (_, t) -> JsonPrimitive(t) })
        seq?.let { m["seq"] = JsonPrimitive(it) }
        m["writtenAt"] = JsonPrimitive(writtenAt)
        m["writer"] = JsonPrimitive(writer)
        // Unknown top-level fields are re-emitted verbatim; a key written above or a known key
        // is never overwritten.
        for ((k, v) in extra) if (k !in m && k !in KNOWN) m[k] = v
        // Re-emit in the key order the doc was read in, then any remaining keys.
        val order = keyOrder ?: return JsonObject(m)
        val sorted = linkedMapOf<String, JsonElement>()
        // Keys in the read order that are absent now, such as a dropped seq, are skipped because
        // m[k] is null.
        for (k in order) m[k]?.let { sorted[k] = it }
        // Example: read order [writer, schema, x] yields writer, schema, x, then vault, entities,
        // writtenAt in their built order.
        m.filterKeys { it !in sorted }.forEach { (k, v) -> sorted[k] = v }
        return JsonObject(sorted)
    }

    companion object {
        /**
         * Known keys never enter extra on read and are never taken from it on write, so a known
         * field that is null stays absent.
         */
        private val KNOWN = setOf("schema", "vault", "entities", "writtenAt", "writer", "seq", "purged")

        // Parse the tombstones map, dropping the prototype-pollution key and any value that
        // is not a finite number.
        fun parsePurged(e: JsonElement?): Map<String, Long>? {
            val o = e as? JsonObject ?: return null
            // String values are rejected even when numeric, so "3" is dropped while 1.9 becomes 1
            // and -2.7 becomes -2; a non-object input yields null rather than an empty map.
            return o.entries
                .filterNot { it.key == "__proto__" }
                .mapNotNull { (id, v) ->
                    val n = (v as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toDoubleOrNull()
                        ?: return@mapNotNull null
                    // `toLong()` truncates toward zero and saturates out-of-range values.
                    if (abs(n) <= Double.MAX_VALUE) id to n.toLong() else null
                }.toMap()
        }

        @Throws(SyncFormatException::class)
        fun fromJson(o: JsonObject): PortableDoc {
            val vault = o["vault"] as? JsonObject
                ?: throw SyncFormatException("The decrypted file has an unexpected layout.")
            // Array items that are not objects are dropped rather than failing the parse.
            val entities = (o["entities"] as? JsonArray)?.mapNotNull { it as? JsonObject }
                ?: throw SyncFormatException("The decrypted file has an unexpected layout.")
            // `seq` is kept only when it is a non-string number >= 1 with an exact integer value,
            // up to JavaScript's `MAX_SAFE_INTEGER` inclusive; otherwise it is null.
            val seq = run {
                val raw = o["seq"] as? JsonPrimitive
                if (raw == null || raw.isString) null else {
                    val n = raw.content.toDoubleOrNull()
                    // Examples: 3.0 gives 3, while 0, 2.5 and 9007199254740992 give null.
                    if (n == null || n < 1.0 || n != floor(n) || n > 9_007_199_254_740_991.0) null
                    else n.toLong()
                }
            }
            val extra = o.filterKeys { it !in KNOWN }
            // Missing or mistyped schema, writtenAt and writer fall back to 0, 0 and an empty
            // string, not to the constructor defaults.
            return PortableDoc(
                schema = (o["schema"] as? JsonPrimitive)?.intOrNull ?: 0,
                vault = PortableVaultMeta.fromJson(vault),
                entities = entities,
                writtenAt = (o["writtenAt"] as? JsonPrimitive)?.longOrNull ?: 0L,
                writer = (o["writer"] as? JsonPrimitive)?.contentOrNull ?: "",
                seq = seq,
                purged = parsePurged(o["purged"]),
                // Keep the unknown fields to re-emit on save, and the key order to put them back.
                extra = extra,
                keyOrder = o.keys.toList(),
            )
        }
    }
}
