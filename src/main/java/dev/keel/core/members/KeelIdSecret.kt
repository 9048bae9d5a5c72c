/*
 * Holds one local identity's three 32-byte private seeds, along with its record id, name, creation
 * time and crypto suite. The public bundle is derived lazily from the seeds, and the member id and
 * fingerprint are derived from that bundle. Signing is delegated to HybridSig at the identity's
 * suite. toRecord and fromRecord convert to and from a JSON record, with the ML-DSA seed stored
 * under a key that depends on the suite.
 */
package dev.keel.core.members

import java.util.UUID

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

import org.bouncycastle.crypto.CryptoException

/**
 * The full local Keel ID: public material for the future and private material
 * for signing and decrypting. This value never crosses the public API boundary.
 */
class KeelIdSecret(
    val recordId: String,
    val name: String,
    val createdAt: Long,
    val xwingSeed: ByteArray,
    val ed25519Seed: ByteArray,
    val mldsa65Seed: ByteArray, // the ML-DSA seed
    val suite: Int = 1, // the crypto suite (1 = ML-DSA-65, 2 = ML-DSA-87)
) {
    /**
     * Every construction path must pass 32-byte seeds, otherwise an IllegalArgumentException is
     * thrown.
     */
    init {
        require(xwingSeed.size == 32 && ed25519Seed.size == 32 && mldsa65Seed.size == 32) {
            "Keel ID seeds must be 32 bytes"
        }
    }

    /** The public material derived from the private seeds. */
    val bundle: ByteArray by lazy {
        // The bundle is computed once, on first use, from public keys derived at this identity's
        // suite; memberId and fingerprint both depend on it.
        KeelIds.bundle(
            XWing.publicKey(xwingSeed, suite),
            HybridSig.ed25519Public(ed25519Seed),
            HybridSig.mldsaPublic(mldsa65Seed, suite),
            suite,
        )
    }

    val memberId: String by lazy { KeelIds.memberId(bundle) }

    val fingerprint: List<String> by lazy { KeelIds.fingerprint(bundle) }

    fun text(displayName: String = name): String = KeelIds.encodeText(bundle, displayName)

    @Throws(CryptoException::class)
    fun sign(domain: String, data: ByteArray): HybridSignature =
        HybridSig.sign(ed25519Seed, mldsa65Seed, domain, data, suite)

    /**
     * The record stores only the seeds, and updatedAt is set equal to createdAt.
     */
    fun toRecord(): JsonObject = buildJsonObject {
        put("id", recordId)
        put("kind", KIND)
        put("createdAt", createdAt)
        put("updatedAt", createdAt)
        put("name", name)
        put("suite", suite)
        put("xwingSeed", Bytes.b64(xwingSeed))
        put("ed25519Seed", Bytes.b64(ed25519Seed))
        // Signature seed at the level's field: mldsa65Seed or mldsa87Seed.
        put(HybridSig.levelOf(suite).field + "Seed", Bytes.b64(mldsa65Seed))
    }

    companion object {
        const val KIND = "keelId"

        /** The suite a newly generated identity defaults to. */
        const val NEWEST_SUITE = 2

        /**
         * A new identity defaults to suite 2; its id is a random UUID, its name passes through
         * KeelIds.cleanName, and the three seeds are drawn from rng in the order X-Wing, Ed25519,
         * ML-DSA.
         */
        fun generate(
            name: String,
            createdAt: Long,
            rng: Rng = Rng.SYSTEM,
            suite: Int = NEWEST_SUITE,
        ): KeelIdSecret = KeelIdSecret(
            recordId = UUID.randomUUID().toString(),
            name = KeelIds.cleanName(name),
            createdAt = createdAt,
            xwingSeed = rng.next(32),
            ed25519Seed = rng.next(32),
            mldsa65Seed = rng.next(32),
            suite = suite,
        )

        /** Returns null for a corrupt, deleted or non-identity record — never crashes. */
        fun fromRecord(o: JsonObject): KeelIdSecret? {
            // A string-typed primitive's content, or null.
            fun JsonObject.str(key: String): String? =
                (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

            // Only a deleted value that prints as a bare true, such as JSON boolean true, drops
            // the record; a quoted string "true" prints with quotes and does not.
            if (o.str("kind") != KIND || o["deleted"]?.toString() == "true") return null
            // Both the number 1 and the string "1" have content "1", so either form is accepted; a
            // missing suite or any other value rejects the record.
            val suite = when ((o["suite"] as? JsonPrimitive)?.content) {
                "1" -> 1; "2" -> 2; else -> return null
            }
            // Any seed that is missing, not a string, or fails canonical Base64 decoding makes the
            // whole record null.
            val xw = Bytes.canonicalB64(o.str("xwingSeed")) ?: return null
            val ed = Bytes.canonicalB64(o.str("ed25519Seed")) ?: return null
            // the level's own seed field: mldsa65Seed / mldsa87Seed
            val ml = Bytes.canonicalB64(o.str(HybridSig.levelOf(suite).field + "Seed"))
                ?: return null
            // Checking lengths here keeps the constructor's require from throwing, which is what
            // lets fromRecord return null instead of crashing.
            if (xw.size != 32 || ed.size != 32 || ml.size != 32) return null
            // A missing id rejects the record, a missing name becomes empty, and a missing or
            // non-integer createdAt becomes 0.
            return KeelIdSecret(
                recordId = o.str("id") ?: return null,
                name = o.str("name") ?: "",
                createdAt = (o["createdAt"] as? JsonPrimitive)?.longOrNull ?: 0L,
                xwingSeed = xw,
                ed25519Seed = ed,
                mldsa65Seed = ml,
                suite = suite,
            )
        }
    }
}
