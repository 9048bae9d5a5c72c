/*
 * Seals and opens passphrase-encrypted JSON containers that carry a portable document, in either
 * the backup or the sync format. Sealing derives a key through the KeyCache from scrypt
 * parameters, encrypts with AES-256-GCM under the string from aad, and writes a JSON wrapper with
 * pretty. Opening runs parse to check the wrapper, checks the vault id, decrypts under the same
 * AAD and builds a PortableDoc from the plaintext. Both sides must compute the AAD from the same
 * format, version and sync id, so editing any of these in a file makes decryption fail.
 */
package dev.keel.core.sync

import dev.keel.core.SyncFormatException
import dev.keel.core.VaultMismatchException
import dev.keel.core.WrongPassphraseException
import dev.keel.core.model.JsJson
import dev.keel.core.model.keelJson
import dev.keel.core.vault.Crypto
import dev.keel.core.vault.DecryptException
import dev.keel.core.vault.Envelope
import dev.keel.core.vault.ScryptCost

import java.util.UUID

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Encrypted container for portable documents: the same container family as backup files,
 * but with `format: "keel-sync"` (distinct AAD domain, so a backup can't be served as a sync file).
 *
 * The plaintext is the portable JSON (`JsJson.stringify(doc.toJson())`); the container itself is
 * written by [pretty].
 */
internal object SyncContainer {

    /** Schema versions (container/plaintext shape). The sync version also enters the sync AAD. */
    const val BACKUP_SCHEMA = 1
    const val SYNC_SCHEMA = 2
    const val BACKUP_VERSION = 1
    const val SYNC_VERSION = 2

    /** Sync minimum KDF cost. */
    const val MIN_SYNC_N = 131_072
    const val MIN_SYNC_R = 8

    /**
     * Accepts 16 to 64 letters, digits, underscores or hyphens. A UUID string from newSyncId is 36
     * characters of hex and hyphens, so it always matches.
     */
    val SYNC_ID_RE = Regex("^[A-Za-z0-9_-]{16,64}$")

    /** A fresh sync id: a random UUID string. */
    fun newSyncId(): String = UUID.randomUUID().toString()

    /** AAD binds format/version and (v2+) the sync id; v1 keeps the pre-sync AAD.
     *  Throws [SyncFormatException] if a v2+ sync id is missing/invalid. */
    fun aad(format: ContainerFormat, version: Int, syncId: String?): String =
        if (format == ContainerFormat.SYNC && version >= 2) {
            // Backup files at any version and sync files at version 1 both get "<wire>/v1", so
            // their version number never enters the AAD. Only sync v2 and later bind the id, e.g.
            // "keel-sync/v2/<id>".
            if (syncId == null || !SYNC_ID_RE.matches(syncId))
                throw SyncFormatException("The sync file has no valid vault id.")
            "keel-sync/v2/$syncId"
        } else "${format.wire}/v1"

    /**
     * Returned by open. syncId is null for files below version 2, because parse drops any id found
     * in them.
     */
    data class Opened(
        val doc: PortableDoc,
        /** The parsed container's KDF, echoed back so a re-seal can reuse the salt. */
        val kdf: KdfParams,
        /** The decrypted plaintext bytes. */
        val plaintext: ByteArray,
        val version: Int,
        val syncId: String?,
    )

    /**
     * Open a keel-backup or keel-sync v1/v2 container with [passphrase]. Validates the shape and
     * format, decrypts, parses, and rejects a document schema newer than [format]'s.
     */
    suspend fun open(
        text: String,
        format: ContainerFormat,
        passphrase: String,
        cache: KeyCache = KeyCache(),
        /** The account's sync id (v2). When given and it differs from the file's, the file is a
         *  different vault's and is refused with [VaultMismatchException]. */
        expectSyncId: String? = null,
    ): Opened {
        /**
         * Parsing happens first, so a malformed wrapper is refused before any key is derived.
         */
        val parsed = parse(text, format)
        /**
         * The vault check runs only for sync files at version 2 or later, and only when the caller
         * supplies an id. It runs before decryption, so a file from another vault is reported as a
         * mismatch and not as a wrong passphrase.
         */
        if (format == ContainerFormat.SYNC && expectSyncId != null && parsed.version >= 2 &&
            parsed.syncId != expectSyncId
        ) throw VaultMismatchException(
            "This sync file belongs to a different vault than the one on this device. Keel did not use it.",
        )
        val k = parsed.kdf
        val key = cache.get(passphrase, k)
        /**
         * AES-GCM authentication cannot tell a wrong key from altered ciphertext or altered AAD
         * fields. Every DecryptException is therefore reported as a wrong passphrase.
         */
        val plaintext = try {
            Crypto.decrypt(key, parsed.env, aad(format, parsed.version, parsed.syncId))
        } catch (e: DecryptException) {
            throw WrongPassphraseException("The passphrase does not match the one this file was encrypted with.")
        }
        /**
         * decodeToString replaces malformed UTF-8 instead of throwing. A parse failure and a top
         * level that is not an object both end in the same error.
         */
        val parsedJson = (try {
            keelJson.parseToJsonElement(plaintext.decodeToString())
        } catch (e: Exception) {
            null
        }) as? JsonObject
            ?: throw SyncFormatException("The decrypted file is not valid JSON.")
        val doc = PortableDoc.fromJson(parsedJson)
        // Newer document schema than this build understands → refuse.
        if (doc.schema > format.schema) {
            throw SyncFormatException("The file was written by a newer version of Keel. Update Keel on this device.")
        }
        /**
         * Returning the parsed KDF lets a caller pass it back as seal's kdf, which keeps the
         * file's salt and cost when it is re-sealed.
         */
        return Opened(doc, parsed.kdf, plaintext, parsed.version, parsed.syncId)
    }

    /**
     * Seal [doc] into a keel-backup or keel-sync v1/v2 document. With a [KdfParams] the file is
     * sealed under that salt/cost; omit it for a fresh salt at [cost]. A sync file is written at
     * [version] ([ContainerFormat.writeVersion] by default), with [syncId] or a fresh one from
     * version 2 on. [iv] overrides the random IV when given.
     */
    suspend fun seal(
        doc: PortableDoc,
        format: ContainerFormat,
        passphrase: String,
        kdf: KdfParams? = null,
        cost: ScryptCost = ScryptCost.STRONG,
        cache: KeyCache = KeyCache(),
        iv: ByteArray? = null,
        syncId: String? = null,
        version: Int = format.writeVersion,
    ): String = sealBytes(JsJson.stringify(doc.toJson()).encodeToByteArray(),
        format, passphrase, kdf, cost, cache, iv, syncId, version)

    /**
     * Seal already-serialized portable-JSON bytes: same envelope, same AAD, same iv/fresh-salt
     * rules as [seal]. [plaintext] is neither parsed nor sorted.
     */
    suspend fun sealBytes(
        plaintext: ByteArray,
        format: ContainerFormat,
        passphrase: String,
        kdf: KdfParams? = null,
        cost: ScryptCost = ScryptCost.STRONG,
        cache: KeyCache = KeyCache(),
        iv: ByteArray? = null,
        syncId: String? = null,
        version: Int = format.writeVersion,
    ): String {
        // A supplied KdfParams reuses its salt, N, r and p unchanged. Without one, a fresh salt is
        // generated at the given cost.
        val k = kdf ?: KdfParams.fresh(cost)
        // Sync v2 and later always carry an id. If the caller gives none, a new UUID is made, so
        // each such call creates a different vault id. Backups and sync v1 get null, which leaves
        // the AAD at v1 and keeps the syncId key out of the file.
        val sid = if (format == ContainerFormat.SYNC && version >= 2) syncId ?: newSyncId() else null
        val aad = aad(format, version, sid)
        val key = cache.get(passphrase, k)
        // A caller-supplied IV gives repeatable output for the same key and plaintext. Otherwise
        // Crypto.encrypt chooses the IV.
        val env: Envelope = if (iv != null) Crypto.encrypt(key, plaintext, aad, iv)
            else Crypto.encrypt(key, plaintext, aad)

        // mutableMapOf keeps insertion order, so keys are written as format, version, syncId, kdf,
        // cipher, iv, tag, ct.
        val root = mutableMapOf<String, JsonElement>()
        root["format"] = JsonPrimitive(format.wire)
        root["version"] = JsonPrimitive(version)
        if (sid != null) root["syncId"] = JsonPrimitive(sid)
        // dkLen is always written as 32, the only value parse accepts.
        root["kdf"] = JsonObject(linkedMapOf(
            "name" to JsonPrimitive("scrypt"), "salt" to JsonPrimitive(k.salt),
            "N" to JsonPrimitive(k.n), "r" to JsonPrimitive(k.r), "p" to JsonPrimitive(k.p),
            "dkLen" to JsonPrimitive(32),
        ))
        root["cipher"] = JsonPrimitive("aes-256-gcm")
        root["iv"] = JsonPrimitive(env.iv); root["tag"] = JsonPrimitive(env.tag); root["ct"] = JsonPrimitive(env.ct)
        // With indent 1 each nesting level adds one space. The file ends with a newline.
        return pretty(JsonObject(root), indent = 1) + "\n"
    }

    private class Parsed(val kdf: KdfParams, val env: Envelope, val version: Int, val syncId: String?)

    // MARK: - Validation

    private fun parse(text: String, expect: ContainerFormat): Parsed {
        // Unknown fields inside the container wrapper are ignored; only the listed keys are read.
        val v = (try {
            keelJson.parseToJsonElement(text)
        } catch (e: Exception) {
            null
        }) as? JsonObject
            ?: throw SyncFormatException("The file is not a Keel file (invalid JSON).")

        /**
         * A file of the other Keel format gets a message naming both formats. Anything else is
         * reported as not a Keel file.
         */
        val format = v.str("format")
        if (format != expect.wire) {
            if (format == "keel-backup" || format == "keel-sync") {
                throw SyncFormatException("Expected a ${expect.wire} file but found $format.")
            }
            throw SyncFormatException("The file is not a Keel file.")
        }

        // Version semantics: nothing > this build's write version, nothing < 1, and a missing
        // version is rejected as well.
        val version = v.int("version")
            ?: throw SyncFormatException("The file was written by a newer version of Keel. Update Keel on this device.")
        /**
         * With a writeVersion of 2, versions 1 and 2 pass, while 0 or 3 get the newer-version
         * message.
         */
        if (version > expect.writeVersion || version < 1) {
            throw SyncFormatException("The file was written by a newer version of Keel. Update Keel on this device.")
        }

        /**
         * kdfObj may be null. The nullable str and int helpers then return null, so a missing kdf
         * object fails the name check.
         */
        val kdfObj = v["kdf"] as? JsonObject
        if (v.str("cipher") != "aes-256-gcm" || kdfObj.str("name") != "scrypt") {
            throw SyncFormatException("The file uses an unsupported cipher or key derivation.")
        }
        /**
         * A missing dkLen counts as 32. A dkLen that is present must be the number 32.
         */
        val dkLen = kdfObj.int("dkLen") ?: 32
        if (dkLen != 32) throw SyncFormatException("The file uses an unsupported cipher or key derivation.")

        val syncId = v.str("syncId")
        /**
         * This mirrors the rule in aad, so a bad vault id is refused before decryption. For
         * backups and v1 files the field is read but ignored.
         */
        if (expect == ContainerFormat.SYNC && version >= 2 && (syncId == null || !SYNC_ID_RE.matches(syncId)))
            throw SyncFormatException("The sync file has no valid vault id.")

        val salt = kdfObj.str("salt"); val n = kdfObj.int("N"); val r = kdfObj.int("r"); val p = kdfObj.int("p")
        val iv = v.str("iv"); val tag = v.str("tag"); val ct = v.str("ct")
        /**
         * Each of these must be present with the right JSON type: strings for salt, iv, tag and
         * ct, numbers for N, r and p.
         */
        if (salt == null || n == null || r == null || p == null || iv == null || tag == null || ct == null) {
            throw SyncFormatException("The file is not a complete Keel file.")
        }
        Crypto.checkScrypt(n, r, p)
        /**
         * syncId is dropped below version 2, which keeps the AAD in open the same as the one this
         * file was sealed with.
         */
        return Parsed(KdfParams(salt, n, r, p), Envelope(iv, tag, ct), version,
            if (version >= 2) syncId else null)
    }

    // Strict: a number-typed field must decode to an integral Int; string-typed values are rejected.
    private fun JsonObject?.int(key: String): Int? {
        // The string "8" returns null. So do 8.5, and integers outside Int's range, because
        // intOrNull returns null for them.
        val prim = this?.get(key) as? JsonPrimitive ?: return null
        if (prim.isString) return null
        return prim.intOrNull  // null when the literal is not an Int
    }

    /**
     * Numbers, booleans and JSON null return null here, because they are primitives whose isString
     * is false.
     */
    private fun JsonObject?.str(key: String): String? {
        val prim = this?.get(key) as? JsonPrimitive ?: return null
        return if (prim.isString) prim.content else null
    }

    // MARK: - Pretty printing

    fun pretty(e: JsonElement, indent: Int): String {
        val sb = StringBuilder()
        writeValue(e, sb, " ".repeat(indent), "")
        return sb.toString()
    }

    /**
     * cur is the current indentation and inner adds one step; closing brackets line up with cur.
     * With indent 1, {"a":[1]} prints as "{", ` "a": [`, "  1", " ]", "}". Empty objects and
     * arrays stay on one line.
     */
    private fun writeValue(e: JsonElement, out: StringBuilder, step: String, cur: String) {
        when (e) {
            is JsonObject -> {
                if (e.isEmpty()) { out.append("{}"); return }
                val inner = cur + step
                out.append("{\n")
                var firstItem = true
                // Keys are written in the object's own iteration order, so the order sealBytes
                // inserted them in is kept.
                for ((k, child) in e) {
                    if (!firstItem) out.append(",\n")
                    out.append(inner)
                    // Object keys are escaped like any other string.
                    JsJson.quote(k, out)
                    out.append(": ")
                    writeValue(child, out, step, inner)
                    firstItem = false
                }
                out.append('\n').append(cur).append('}')
            }
            is JsonArray -> {
                if (e.isEmpty()) { out.append("[]"); return }
                val inner = cur + step
                out.append("[\n")
                for ((i, el) in e.withIndex()) {
                    if (i > 0) out.append(",\n")
                    out.append(inner)
                    writeValue(el, out, step, inner)
                }
                out.append('\n').append(cur).append(']')
            }
            is JsonNull, is JsonPrimitive -> out.append(JsJson.stringify(e))  // null/strings/booleans/numbers — raw JSON form
        }
    }
}
