/*
 * Parses a vault metadata JSON object into typed fields, using defaults for missing or mistyped
 * values, and writes it back with unknown keys preserved. fromJson keeps every key outside KNOWN
 * in extra. toJson writes the modelled fields first and then the extras, skipping any extra key
 * that collides with a modelled one. The round trip is not exact: an empty color or a false
 * memberCredentials is dropped on output.
 */
package dev.keel.core.sync

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Vault metadata as a JSON object.
 *
 * Only the fields in [KNOWN] are modelled; [extra] carries any other keys, so a
 * re-serialize passes them through untouched.
 */
data class PortableVaultMeta(
    val id: String,
    val name: String,
    val type: String,
    val color: String? = null,
    val memberCredentials: Boolean? = null,
    val updatedAt: Long,
    val extra: Map<String, JsonElement> = emptyMap(),
) {
    /** Serialize back to the JSON object shape (extra keys passed through). */
    fun toJson(): JsonObject = buildJsonObject {
        put("id", id)
        put("name", name)
        put("type", type)
        // An empty or null color leaves the key out, so the next fromJson reads it back as null.
        if (!color.isNullOrEmpty()) put("color", color)
        // Only true is written, so false and null both become an absent key, which reads back as
        // null.
        if (memberCredentials == true) put("memberCredentials", true)
        put("updatedAt", updatedAt)
        // The KNOWN check only matters for instances built directly with a colliding key, since
        // fromJson never puts one into extra.
        for ((k, v) in extra) if (k !in KNOWN) put(k, v)
    }

    companion object {
        private val KNOWN = setOf("id", "name", "type", "color", "memberCredentials", "updatedAt")

        /**
         * Yields null for a missing key, a nested object or array, or a non-string primitive, so
         * {"id": 5} falls back to the default "".
         */
        private fun JsonObject.str(key: String): String? =
            (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

        fun fromJson(o: JsonObject): PortableVaultMeta = PortableVaultMeta(
            id = o.str("id") ?: "",
            name = o.str("name") ?: "Vault",
            type = o.str("type") ?: "shared",
            color = o.str("color"),
            memberCredentials = (o["memberCredentials"] as? JsonPrimitive)?.booleanOrNull,
            // Accept integral values as well as decimal ones (truncated).
            updatedAt = (o["updatedAt"] as? JsonPrimitive)?.let {
                it.longOrNull ?: it.contentOrNull?.toDoubleOrNull()?.toLong()
            } ?: 0L,
            extra = o.filterKeys { it !in KNOWN },
        )
    }
}
