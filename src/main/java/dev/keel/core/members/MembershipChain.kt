/*
 * Builds, signs and replays an append-only chain of membership blocks for one vault. sign puts the
 * next change into a JSON body that links to the previous head, renders it as canonical JSON and
 * signs those bytes under DOMAIN. fold replays a full list of blocks in order. It checks each
 * body's encoding, linkage, index, epoch, version and signer, and collects current members, names
 * of removed members and one event per block into a ChainState. keyCommit and checkKeyCommit bind
 * a vault key to a vault id and epoch. Block 0 must be a create; every later block is an add or a
 * remove.
 */
package dev.keel.core.members

import dev.keel.core.model.JsJson
import dev.keel.core.model.keelJson
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The vault's signed membership chain: create it, sign the next change onto it, and fold
 * it into the current state.
 */
object MembershipChain {
    /**
     * sign and HybridSig.verify in fold both use this context string, so changing it invalidates
     * every existing signature.
     */
    const val DOMAIN = "keel-membership/v1"
    const val MAX_MEMBERS = 256
    const val MAX_BLOCKS = 4096
    private const val MAX_BODY_BYTES = 16 * 1024

    /**
     * Vault ids are 16 to 64 letters, digits, underscores or hyphens.
     */
    private val SYNC_ID = Regex("^[A-Za-z0-9_-]{16,64}$")
    private val HEX64 = Regex("^[0-9a-f]{64}$")
    /**
     * Member ids are exactly 24 characters from a–z and 2–7; the block's "by" field must match
     * this.
     */
    private val MEMBER_ID = Regex("^[a-z2-7]{24}$")

    /** Key commitment `HMAC-SHA256(vaultKey, "keel-epoch-commit/v1/" + syncId + "/" + epoch)`, hex. */
    fun keyCommit(key: ByteArray, syncId: String, epoch: Int): String {
        // The epoch is written in decimal, so epoch 3 gives ".../<syncId>/3"; the same key gives a
        // different commit in each epoch.
        val input = "keel-epoch-commit/v1/" + syncId + "/" + epoch
        return Bytes.hex(Bytes.hmacSha256(key, input.toByteArray(Charsets.US_ASCII)))
    }

    /** Constant-time check that [key] is the vault key committed to in [state]. */
    fun checkKeyCommit(state: ChainState, key: ByteArray): Boolean {
        // Recomputes the commit from the offered key and compares raw bytes, not hex strings.
        val stored = Bytes.unhex(keyCommit(key, state.syncId, state.epoch))
        val claimed = Bytes.unhex(state.keyCommit)
        return Bytes.constantTimeEquals(stored, claimed)
    }

    private class Parsed(val rec: MemberRecord, val bundle: ByteArray, val keys: PublicKeys)

    /**
     * Pipeline: canonical base64, size cap, strict UTF-8, JSON object, then a canonical
     * re-rendering check.
     */
    private fun parseBody(block: MembershipBlock, n: Int): JsonObject {
        val canon = Bytes.canonicalB64(block.body)
            ?: throw ChainException("membership block $n is malformed")
        /**
         * The size cap applies to the decoded bytes, before any text decoding or parsing.
         */
        if (canon.size > MAX_BODY_BYTES) throw ChainException("membership block $n is malformed")
        val text = try {
            // REPORT makes bad bytes throw instead of being replaced with substitute characters
            // that would change the text.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(canon)).toString()
        } catch (_: CharacterCodingException) {
            throw ChainException("membership block $n is not valid JSON")
        }
        /**
         * Any parser exception, or a top level that is not an object, becomes the same
         * ChainException.
         */
        val obj: JsonObject = try { (keelJson.parseToJsonElement(text) as? JsonObject) } catch (e: Exception) { null }
            ?: throw ChainException("membership block $n is not valid JSON")
        /**
         * A body passes only if its text equals JsJson.canonical's output for the parsed object.
         * Extra whitespace, for example, fails, so each body has exactly one accepted byte form.
         */
        if (JsJson.canonical(obj) != text)
            throw ChainException("membership block $n is not canonical JSON")
        return obj
    }

    /**
     * Returns content only for JSON string primitives; numbers, booleans, JSON null and nested
     * values give null.
     */
    private fun str(o: JsonObject, k: String): String? =
        (o[k] as? JsonPrimitive)?.takeIf { it.isString }?.content

    // A whole number between min and 2^53 - 1, read as a double since JSON has no integer type; strings are rejected.
    private fun readIntField(o: JsonObject, k: String, min: Long): Long? {
        val p = o[k] as? JsonPrimitive ?: return null
        if (p.isString) return null
        val num = p.content.toDoubleOrNull() ?: return null
        // For example, 3 gives 3, 2.5 fails the rint test, and 1e3 parses to 1000.0 and is
        // accepted as 1000.
        if (num != Math.rint(num) || num < min || num > 9007199254740991.0) return null
        return num.toLong()
    }

    private fun parseMember(e: JsonElement?, n: Int): Parsed {
        val o = e as? JsonObject
        val id = o?.let { str(it, "id") }
        val name = o?.let { str(it, "name") }
        val keys = o?.let { str(it, "keys") }
        if (id == null || name == null || keys == null)
            throw ChainException("membership block $n has an invalid member")
        // The keys string must be canonical base64. The decoded bundle, not the string, feeds
        // decodeBundle and memberId.
        val bundle = Bytes.canonicalB64(keys)
            ?: throw ChainException("membership block $n: member id does not match the keys")
        val parsed: PublicKeys = try {
            // Only IllegalArgumentException is mapped to "unsupported member key"; other
            // exceptions propagate.
            KeelIds.decodeBundle(bundle)
        } catch (_: IllegalArgumentException) {
            throw ChainException("membership block $n has an unsupported member key")
        }
        // The id must equal the one derived from the bundle, so a record cannot pair an id with
        // different keys.
        if (KeelIds.memberId(bundle) != id)
            throw ChainException("membership block $n: member id does not match the keys")
        // The name must already be in the exact form cleanName returns.
        if (KeelIds.cleanName(name) != name)
            throw ChainException("membership block $n has an invalid member name")
        return Parsed(MemberRecord(id, name, keys), bundle, parsed)
    }

    /**
     * Fold a chain into its current state, checking everything: each block's shape, that it
     * continues correctly, that only current members sign, and that membership follows its
     * rules. [verifiedPrefix] skips the signature check on the first N blocks, which the app
     * has already verified; the cheap linkage and rule checks still run for the whole chain.
     */
    fun fold(blocks: List<MembershipBlock>, syncId: String, verifiedPrefix: Int = 0): ChainState {
        if (!SYNC_ID.matches(syncId)) throw ChainException("invalid vault id")
        if (blocks.isEmpty()) throw ChainException("the vault has no membership")
        if (blocks.size > MAX_BLOCKS) throw ChainException("the membership history is too long")

        // members keeps insertion order. names holds display names of removed members so later
        // events can still show them.
        val members = LinkedHashMap<String, Member>()
        val names = LinkedHashMap<String, String>()
        val events = ArrayList<ChainEvent>()
        // Null only before block 0; after the loop it holds the last block's hash, which becomes
        // the state's head.
        var prevHash: String? = null
        var epoch = 0
        var keyCommitHex = ""

        for ((n, block) in blocks.withIndex()) {
            val body = parseBody(block, n)
            if (str(body, "type") != "keel-members")
                throw ChainException("membership block $n has an unsupported version")
            val v = readIntField(body, "v", 0)
            if (v == null || v !in 1L..2L)
                throw ChainException("membership block $n has an unsupported version")
            if (str(body, "syncId") != syncId)
                throw ChainException("membership block $n belongs to another vault")
            if (readIntField(body, "n", 0) != n.toLong())
                throw ChainException("membership block $n is out of order")
            // Block 0 needs "prev" present as JSON null, so an absent key fails. Later blocks need
            // "prev" to be a string equal to the previous block's hash.
            if (if (prevHash == null) body["prev"] !is JsonNull else str(body, "prev") != prevHash)
                throw ChainException("membership block $n does not follow the previous one")

            val at = readIntField(body, "at", 0)
            // The "epoch" field is read into claimedEpoch (minimum 1), and the "by" string, the
            // signer's id, into signerId.
            val claimedEpoch = readIntField(body, "epoch", 1)
            val signerId = str(body, "by")
            if (at == null || claimedEpoch == null || signerId == null || !MEMBER_ID.matches(signerId))
                throw ChainException("membership block $n is malformed")
            // `keyCommit` present-but-null is malformed; absent is fine.
            val keyCommit: String? = when {
                body["keyCommit"] == null -> null
                else -> str(body, "keyCommit").takeIf { it != null && HEX64.matches(it) }
                    ?: throw ChainException("membership block $n is malformed")
            }
            // op is matched on its wire value; a missing or unknown value is rejected.
            val op = str(body, "op")?.let { w -> BlockOp.entries.firstOrNull { it.wire == w } }
                ?: throw ChainException("membership block $n has an unknown change")
            val migrated = body["migrated"]
            val signer: PublicKeys
            val aboutId: String

            if (n == 0) {
                // The create block must declare epoch 1, carry a keyCommit and omit memberId.
                if (op != BlockOp.CREATE || claimedEpoch != 1L || keyCommit == null || body.containsKey("memberId"))
                    throw ChainException("the first membership block must create the vault")
                if (migrated != null && migrated.toString() != "true")
                    throw ChainException("membership block 0 is malformed")
                val p = parseMember(body["member"], n)
                // Block 0 is verified with the keys of the member it creates, so the creator signs
                // for themselves.
                if (p.rec.id != signerId) throw ChainException("the vault creator must sign the first block")
                signer = p.keys; aboutId = p.rec.id
                members[p.rec.id] = Member(p.rec.id, p.rec.name, p.bundle, p.keys, signerId, at, 0)
            } else {
                // `migrated` rides only the creating block.
                if (migrated != null) throw ChainException("membership block $n is malformed")
                // Later blocks must be signed by someone who is a member at that point, so a
                // removed member can no longer sign.
                val author = members[signerId]
                    ?: throw ChainException("membership block $n was signed by someone who is not a member")
                signer = author.keys
                when (op) {
                    BlockOp.CREATE -> throw ChainException("membership block $n has an unknown change")
                    BlockOp.ADD -> {
                        // No key rotation on add, so the epoch must sit unchanged.
                        if (claimedEpoch != epoch.toLong() || keyCommit != null || body.containsKey("memberId"))
                            throw ChainException("membership block $n is malformed")
                        val p = parseMember(body["member"], n)
                        // The duplicate check runs before the size cap, so re-adding an existing
                        // member reports "already a member" even at 256 members.
                        if (members.containsKey(p.rec.id))
                            throw ChainException("membership block $n adds someone who is already a member")
                        if (members.size >= MAX_MEMBERS) throw ChainException("the vault has too many members")
                        members[p.rec.id] = Member(p.rec.id, p.rec.name, p.bundle, p.keys, signerId, at, n)
                        names.remove(p.rec.id) // a re-added member's name comes from the members map again
                        aboutId = p.rec.id
                    }
                    BlockOp.REMOVE -> {
                        val removed = str(body, "memberId")
                        // A removal must raise the epoch by exactly one (epoch 3 requires 4) and
                        // carry a new keyCommit.
                        if (claimedEpoch != (epoch + 1).toLong() || keyCommit == null || body.containsKey("member") || removed == null)
                            throw ChainException("membership block $n is malformed")
                        val target = members[removed]
                            ?: throw ChainException("membership block $n removes someone who is not a member")
                        if (members.size == 1) throw ChainException("membership block $n removes the last member")
                        aboutId = target.id
                    }
                }
            }

            // The block version follows the highest key suite among the signer and the member
            // it creates or adds; a removal counts as suite 1.
            val blockEpoch = claimedEpoch.toInt()
            // For a create or add, members[aboutId] was just inserted, so this is the new member's
            // suite. Example: a suite-1 signer adding a suite-2 member needs v 2, and a suite-1
            // signer removing anyone needs v 1.
            val blockSuite = maxOf(signer.suite, when (op) {
                BlockOp.REMOVE -> 1
                else -> members[aboutId]?.keys?.suite ?: 1
            })
            if (v != if (blockSuite >= 2) 2L else 1L)
                throw ChainException("membership block $n has the wrong version for its keys")

            // Blocks below verifiedPrefix skip only this check. With verifiedPrefix 3, blocks 0–2
            // are not verified, but all other checks still run on them.
            if (n >= verifiedPrefix && !HybridSig.verify(
                    signer.ed25519, signer.mldsa65, DOMAIN, block.bodyBytes, block.sig, signer.suite))
                throw ChainException("the signature on membership block $n is not valid")

            // Names are looked up before a removal is applied, so the event shows the removed
            // member's current name.
            val byName = nameOf(members, names, signerId)
            val memberName = nameOf(members, names, aboutId)
            if (op == BlockOp.REMOVE) {
                epoch = blockEpoch
                // The REMOVE branch above already rejected a null keyCommit, so this cannot throw.
                keyCommitHex = keyCommit!!
                members.remove(aboutId)
                names[aboutId] = memberName
            } else if (op == BlockOp.CREATE) {
                // create commits the vault key at epoch 1
                epoch = 1
                keyCommitHex = keyCommit!!
            }
            // The migrated flag is true only when the field is the JSON literal true, which is
            // allowed only on block 0.
            events.add(ChainEvent(n, op, signerId, byName, aboutId, memberName, at, blockEpoch,
                migrated?.toString() == "true"))
            prevHash = block.hash
        }

        // blocks is non-empty here, so prevHash is set.
        return ChainState(syncId, members, epoch, keyCommitHex, prevHash!!, blocks.size, events, names)
    }

    /**
     * Falls back from current members to removed members' names, then to the raw id.
     */
    private fun nameOf(members: Map<String, Member>, names: Map<String, String>, id: String): String =
        members[id]?.name ?: names[id] ?: id

    /** How many leading blocks two chains share byte-for-byte (for fork detection). */
    fun commonPrefix(a: List<MembershipBlock>, b: List<MembershipBlock>): Int {
        var i = 0
        // Chains that differ first at index 5 give 5; if one chain is a prefix of the other, the
        // result is the shorter length.
        while (i < a.size && i < b.size && a[i].sameAs(b[i])) i++
        return i
    }

    /** Sign [change] as the next block after [state]; [state] is null for the first block. */
    fun sign(
        state: ChainState?, syncId: String, signer: KeelIdSecret, change: MembershipChange, at: Long,
    ): MembershipBlock {
        val body = JsonObject(mutableMapOf<String, JsonElement>().apply {
            put("type", JsonPrimitive("keel-members"))
            // Same version rule as fold: a removal counts as suite 1.
            val targetSuite = when (change) {
                is MembershipChange.Create -> KeelIds.decodeBundle(Bytes.canonicalB64(change.member.keys)!!).suite
                is MembershipChange.Add -> KeelIds.decodeBundle(Bytes.canonicalB64(change.member.keys)!!).suite
                is MembershipChange.Remove -> 1
            }
            put("v", JsonPrimitive(if (maxOf(signer.suite, targetSuite) >= 2) 2 else 1))
            put("syncId", JsonPrimitive(syncId))
            // The new block's index is the state's length, and "prev" is its head; a null state
            // gives index 0 and a JSON null prev.
            put("n", JsonPrimitive(state?.length ?: 0))
            put("prev", if (state == null) JsonNull else JsonPrimitive(state.head))
            put("at", JsonPrimitive(at))
            put("by", JsonPrimitive(signer.memberId))
            when (change) {
                is MembershipChange.Create -> {
                    put("op", JsonPrimitive("create"))
                    put("epoch", JsonPrimitive(1))
                    put("member", change.member.toJson())
                    put("keyCommit", JsonPrimitive(change.keyCommit))
                    // migrated is written only when true, matching fold, which accepts only the
                    // literal true on block 0.
                    if (change.migrated) put("migrated", JsonPrimitive(true))
                }
                is MembershipChange.Add -> {
                    // An add keeps the epoch.
                    put("op", JsonPrimitive("add"))
                    // state must be non-null for add and remove. An add keeps the epoch and a
                    // remove uses epoch + 1, matching fold's checks.
                    put("epoch", JsonPrimitive(state!!.epoch))
                    put("member", change.member.toJson())
                }
                is MembershipChange.Remove -> {
                    put("op", JsonPrimitive("remove"))
                    put("epoch", JsonPrimitive(state!!.epoch + 1))
                    put("memberId", JsonPrimitive(change.memberId))
                    put("keyCommit", JsonPrimitive(change.keyCommit))
                }
            }
        })
        // The signed bytes are exactly the canonical text, and the body stores their base64, so
        // fold's canonical and signature checks see the same bytes.
        val bytes = JsJson.canonical(body).toByteArray(Charsets.UTF_8)
        return MembershipBlock(Bytes.b64(bytes), signer.sign(DOMAIN, bytes))
    }
}
