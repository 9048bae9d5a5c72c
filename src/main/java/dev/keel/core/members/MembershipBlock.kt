/*
 * Holds one signed membership block and converts it to and from its members-file JSON form.
 * fromJson accepts only the exact expected shape and returns null otherwise; toJson writes ed25519
 * first, then the ML-DSA value under the field name it was read with.
 */
package dev.keel.core.members

import java.util.Base64
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A hybrid-signed membership block as it is stored in the members file: the membership
 * `body` as a base64 string and the hybrid `sig` (Ed25519 plus an ML-DSA signature under its
 * profile field), so each block can be verified on its own.
 */
data class MembershipBlock(val body: String, val sig: HybridSignature) {
    /** The membership body bytes, decoded from [body]. */
    val bodyBytes: ByteArray get() = Base64.getDecoder().decode(body)

    /** Hex SHA-256 of the membership body bytes. */
    val hash: String get() = Bytes.hex(Bytes.sha256(bodyBytes))

    fun toJson(): JsonObject = JsonObject(linkedMapOf(
        "body" to JsonPrimitive(body),
        "sig" to JsonObject(linkedMapOf(
            "ed25519" to JsonPrimitive(sig.ed25519),
            sig.field to JsonPrimitive(sig.mldsa),
        )),
    ))

    /**
     * Compares the stored base64 text, not the decoded body bytes.
     */
    fun sameAs(o: MembershipBlock): Boolean = body == o.body && sig == o.sig

    companion object {
        /** Strict decode of one members-file block; null when malformed. */
        fun fromJson(e: JsonElement): MembershipBlock? {
            val o = e as? JsonObject ?: return null
            // Only the string type is checked here; invalid base64 surfaces later, when bodyBytes
            // is read.
            val body = (o["body"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
            val s = o["sig"] as? JsonObject ?: return null
            val ed = (s["ed25519"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
            // Exactly two keys: ed25519 plus one ML-DSA field, so any extra key, or both mldsa65
            // and mldsa87 together, is rejected.
            if (s.size != 2) return null
            val field = listOf("mldsa65", "mldsa87").firstOrNull { s.containsKey(it) } ?: return null
            val mldsa = (s[field] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
            return MembershipBlock(body, HybridSignature(ed, mldsa, field))
        }
    }
}
