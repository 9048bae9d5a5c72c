/*
 * Reads, checks and writes the shared-vault container. parse checks the JSON header's shape.
 * membershipOf folds the signed membership chain and compares its epoch with the header. open
 * picks the caller's wrap, recovers the epoch key through the X-Wing KEM and HKDF, confirms it
 * with the key commit, and decrypts the content with AES-GCM. sealBytes runs the reverse path,
 * wrapping one epoch key to every current member. The GCM AAD and the HKDF info strings embed
 * syncId, epoch and the chain head or member id, so content or a wrap moved to another vault,
 * epoch, history or member fails its tag check.
 */
package dev.keel.core.members

import dev.keel.core.SyncFormatException
import dev.keel.core.model.JsJson
import dev.keel.core.model.keelJson
import dev.keel.core.sync.PortableDoc
import dev.keel.core.sync.SyncContainer
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * The shared-vault (MEMBERS) container format. A separate sibling format to
 * [SyncContainer], told apart by the `version` field.
 *
 * Layout:
 * ```
 * { "format":"keel-sync", "version":3, "syncId", "cipher":"aes-256-gcm",
 *   "epoch", "members":[…block], "keys":[…wrap], "iv", "tag", "ct" }
 * ```
 *
 * `ct` is `AES-256-GCM(epoch key, iv, plaintext)` with `aad =
 * "keel-sync/v3/" || syncId || "/" || epoch || "/" || head` (binds the content
 * to this membership history); the GCM tag is stored separately in `tag`.
 *
 * A header shape problem is [SyncFormatException] ("damaged header"); a membership
 * break is [MembersIntegrityException] ("not valid… Keel did not use it.").
 */
object MembersContainer {
  /** Format discriminator for the MEMBERS container. */
  const val VERSION = 3

  /** AAD bound to the content ciphertext: `keel-sync/v3/<syncId>/<epoch>/<head>`. */
  fun contentAad(syncId: String, epoch: Int, head: String): String = "keel-sync/v3/$syncId/$epoch/$head"

  /** HKDF info for a member's epoch-key wrap: `keel-wrap/v1/<syncId>/<epoch>/<memberId>`. */
  fun wrapInfo(syncId: String, epoch: Int, memberId: String): String = "keel-wrap/v1/$syncId/$epoch/$memberId"

  /**
   * Returning Nothing lets callers use this after an elvis or a condition as a plain throw, and
   * every header-shape failure gives the same message.
   */
  private fun damaged(): Nothing = throw SyncFormatException("The sync file header is damaged.")

  private fun unb64(s: String?, len: Int? = null): ByteArray {
    // Any null from Bytes.canonicalB64 counts as header damage.
    val b = Bytes.canonicalB64(s) ?: damaged()
    // A null len accepts any decoded size; with len 12, an IV that decodes to 11 bytes throws.
    if (len != null && b.size != len) damaged()
    return b
  }

  /** AES-256-GCM encrypt with an explicit [aad]; returns `(ct, tag)`. */
  private fun gcmSeal(key: ByteArray, iv: ByteArray, aad: String, plain: ByteArray): Pair<ByteArray, ByteArray> {
    val c = Cipher.getInstance("AES/GCM/NoPadding")
    c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
    // The AAD is fed as US-ASCII bytes, and gcmOpen must receive the identical string or the tag
    // check fails.
    c.updateAAD(aad.toByteArray(Charsets.US_ASCII))
    val out = c.doFinal(plain)
    // JCE appends the 16-byte tag to the ciphertext, so 40 plaintext bytes give 56 output bytes,
    // split into ct 0..40 and tag 40..56.
    return out.copyOfRange(0, out.size - 16) to out.copyOfRange(out.size - 16, out.size)
  }

  /** Decrypt + tag-check with an explicit [aad]; returns the plaintext, or `null` on tag failure. */
  @Suppress("TooGenericExceptionCaught", "SwallowedException", "ReturnCount")
  private fun gcmOpen(
    key: ByteArray,
    iv: ByteArray,
    aad: String,
    ct: ByteArray,
    tag: ByteArray,
  ): ByteArray? = try {
    val c = Cipher.getInstance("AES/GCM/NoPadding")
    c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
    c.updateAAD(aad.toByteArray(Charsets.US_ASCII))
    // Rejoins ct and tag in the order JCE expects; a tag mismatch raises AEADBadTagException.
    c.doFinal(ct + tag)
  } catch (e: GeneralSecurityException) {
    // Bad keys, bad IV parameters and tag failures are all GeneralSecurityException subtypes, so
    // every one of them yields null.
    null
  }

  // ── Member seal/unseal (KEM + AES-GCM) ────────────────────────────────────────

  /** The wrap KEK = HKDF-SHA256(shared secret, info). */
  fun wrapKek(sharedSecret: ByteArray, info: String): ByteArray =
    Bytes.hkdfSha256(sharedSecret, info.toByteArray(Charsets.US_ASCII))

  /** Wrap [epochKey] to one member's X-Wing public key; the KEM shared secret and KEK are wiped afterwards. */
  fun wrapEpochKey(
    epochKey: ByteArray,
    syncId: String,
    epoch: Int,
    memberId: String,
    xwingPk: ByteArray,
    rng: Rng = Rng.SYSTEM,
    suite: Int = 1,
  ): KeyWrap {
    // A fresh encapsulation for each wrap gives every member their own KEM ciphertext and shared
    // secret.
    val (ss, kemCt) = XWing.encapsulate(xwingPk, rng, suite)
    val info = wrapInfo(syncId, epoch, memberId)
    // The same info string is the HKDF info here and the GCM AAD below, binding the wrap to this
    // syncId, epoch and memberId.
    val kek = wrapKek(ss, info)
    // The KEK is new for every wrap, and each wrap also gets its own random 12-byte IV.
    val iv = rng.next(12)
    val gm = gcmSeal(kek, iv, info, epochKey)
    kek.fill(0)
    ss.fill(0)
    // The KEM name is stored so unwrapEpochKey can reject a wrap made for another suite. The
    // fields are ct, then iv, tag and key, where key holds the wrapped epoch key's ciphertext.
    return KeyWrap(memberId, XWing.kemOf(suite).name, Bytes.b64(kemCt), Bytes.b64(iv), Bytes.b64(gm.second), Bytes.b64(gm.first))
  }

  /** Recover the epoch key from a member's wrap; `null` if the suite/KEM does not fit or the wrap is damaged. */
  @Suppress("TooGenericExceptionCaught", "SwallowedException")
  fun unwrapEpochKey(
    w: KeyWrap,
    syncId: String,
    epoch: Int,
    xwingSeed: ByteArray,
    suite: Int = 1,
  ): ByteArray? {
    // Suites other than 1 and 2 return null before XWing is called.
    if (suite != 1 && suite != 2) return null
    val kem = XWing.kemOf(suite)
    if (w.kem != kem.name) return null
    // The info is rebuilt from w.member, so a wrap relabelled with another member id derives a
    // different KEK and fails to open.
    val info = wrapInfo(syncId, epoch, w.member)
    try {
      // The KEM ciphertext must decode to exactly kem.ciphertextBytes; a wrong size throws inside
      // the try and ends as null.
      val ss = XWing.decapsulate(unb64(w.ct, kem.ciphertextBytes), xwingSeed, suite)
      val kek = wrapKek(ss, info)
      ss.fill(0)
      // The wrapped key must be 32 bytes, because GCM output has the same length as the 32-byte
      // epoch key.
      val k = gcmOpen(kek, unb64(w.iv, 12), info, unb64(w.key, 32), unb64(w.tag, 16))
      kek.fill(0)
      // Only a 32-byte plaintext is accepted as an AES-256 epoch key.
      if (k != null && k.size == 32) return k
    } catch (e: Exception) {
    }
    // Every failure ends here, including SyncFormatException from unb64, so open shows one
    // missing-or-damaged message for all of them.
    return null
  }

  // ── MEMBERS container parse ───────────────────────────────────────────────────

  /** Lenient routing probe: the `version` of [text] (0 if not JSON / no version). Never throws. */
  @Suppress("TooGenericExceptionCaught")
  fun peekVersion(text: String): Int = runCatching {
    ((keelJson.parseToJsonElement(text) as JsonObject)["version"] as JsonPrimitive).intOrNull ?: 0
  }.getOrDefault(0)

  /** Parse and SHAPE-validate a MEMBERS file; the membership block chain is verified separately by [membershipOf]/[open]. */
  @Suppress("TooGenericExceptionCaught", "SwallowedException")
  fun parse(text: String): MembersFile {
    // Bad JSON and a non-object root both end in the same not-a-Keel-file error.
    val root = try {
      keelJson.parseToJsonElement(text) as? JsonObject
    } catch (e: Exception) {
      null
    } ?: throw SyncFormatException("The file is not a Keel file (invalid JSON).")
    // peekVersion only routes a file; this line enforces version 3 again, together with the format
    // tag.
    if (root.s("format") != "keel-sync" || (root["version"] as? JsonPrimitive)?.intOrNull != VERSION) {
      throw SyncFormatException("The file is not a Keel shared vault file.")
    }
    val syncId = root.s("syncId")
    // The vault id must match SyncContainer.SYNC_ID_RE, and it is later embedded in every AAD and
    // wrap info.
    if (syncId == null || !SyncContainer.SYNC_ID_RE.matches(syncId)) {
      throw SyncFormatException("The sync file has no valid vault id.")
    }
    if (root.s("cipher") != "aes-256-gcm") {
      throw SyncFormatException("The file uses an unsupported cipher.")
    }
    // Epoch must be an unquoted number, so "2" as a string is rejected; 0 or a negative value
    // counts as damage below.
    val epoch = (root["epoch"] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull
    val membersArr = root["members"] as? JsonArray
    val keysArr = root["keys"] as? JsonArray
    if (epoch == null || epoch < 1 || membersArr == null || keysArr == null) damaged()
    // Any unreadable membership block fails the whole parse, because the chain cannot be folded
    // with gaps.
    val members = membersArr.map { MembershipBlock.fromJson(it) ?: throw SyncFormatException("The sync file header is damaged.") }
    // Key entries are lenient: non-objects and entries without a string member are dropped. Other
    // missing fields become empty strings, and checking them is left to unwrapEpochKey.
    val keys = keysArr.mapNotNull {
      val o = it as? JsonObject ?: return@mapNotNull null
      val member = o.ws("member") ?: return@mapNotNull null
      KeyWrap(member, o.ws("kem").orEmpty(), o.ws("ct").orEmpty(), o.ws("iv").orEmpty(), o.ws("tag").orEmpty(), o.ws("key").orEmpty())
    }
    // These three calls only validate; the decoded bytes are discarded and decoded again in open.
    unb64(root.s("iv"), 12)
    unb64(root.s("tag"), 16)
    // The content ciphertext has no fixed length, so only its encoding is checked.
    unb64(root.s("ct"))
    return MembersFile(syncId, epoch, members, keys, root.s("iv")!!, root.s("tag")!!, root.s("ct")!!)
  }

  /**
   * Only string primitives are read; a number, array or object under k gives null.
   */
  private fun JsonObject.s(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
  private fun JsonObject.ws(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content

  // ── Verify + open ─────────────────────────────────────────────────────────────

  /** Run the membership chain (fail-closed); hard-fails on break / forged / hand-edited header. */
  fun membershipOf(f: MembersFile, verifiedPrefix: Int = 0): ChainState {
    val state = try {
      // verifiedPrefix is passed through unchanged to MembershipChain.fold.
      MembershipChain.fold(f.members, f.syncId, verifiedPrefix)
    } catch (e: ChainException) {
      throw MembersIntegrityException("The membership in this sync file is not valid (${e.message}). Keel did not use it.")
    }
    // A hand-edited header epoch passes parse but fails here, because the chain is the authority
    // on the epoch.
    if (state.epoch != f.epoch) {
      throw MembersIntegrityException("The sync file header does not match its signed membership. Keel did not use it.")
    }
    return state
  }

  /**
   * Fold the chain (unless a folded [state] is given), find the caller's
   * membership among their local [identities], recover the epoch key
   * (confirmed by the key commit), and AEAD-open the content.
   *
   * Returns the opened document, the decrypted bytes, the folded membership,
   * and the recovered epoch key / member identity for re-sealing.
   */
  @Suppress("LongParameterList", "TooGenericExceptionCaught", "SwallowedException")
  fun open(
    f: MembersFile,
    identities: List<KeelIdSecret>,
    verifiedPrefix: Int = 0,
    state: ChainState? = null,
  ): OpenedMembers {
    // A caller-supplied state skips the fold and the header-epoch check, so it must come from
    // membershipOf on this same file.
    val st = state ?: membershipOf(f, verifiedPrefix)
    // Identities are tried in list order, and the first one listed in the membership wins;
    // NotMemberException carries the folded state.
    val me = identities.firstOrNull { it.memberId in st.members }
      ?: throw NotMemberException(
        "None of your Keel IDs is a member of this vault.",
        st,
      )
    // Match the wrap by memberId rather than trying every wrap, so a holder
    // with several member IDs is attributed to the right one.
    val mine = f.keys.firstOrNull { it.member == me.memberId }
    // A missing wrap and an unopenable wrap lead to the same exception below.
    val epochKey = if (mine == null) {
      null
    } else {
      unwrapEpochKey(mine, f.syncId, f.epoch, me.xwingSeed, me.suite)
    }
    if (epochKey == null) {
      throw MembersIntegrityException("Your key in this sync file is missing or damaged. Ask another member to sync the vault, then try again.")
    }
    // A wrap that opens still needs the key commit, because a key wrapped by someone outside the
    // chain would otherwise be accepted.
    if (!MembershipChain.checkKeyCommit(st, epochKey)) {
      throw MembersIntegrityException("The vault key in this sync file was not set by a member. Keel did not use it.")
    }
    // Uses the head of the folded chain, so content sealed under a different membership history
    // fails the tag check.
    val aad = contentAad(f.syncId, f.epoch, st.head)
    val plaintext = gcmOpen(epochKey, unb64(f.iv, 12), aad, unb64(f.ct), unb64(f.tag, 16))
      ?: throw MembersIntegrityException("The sync file content does not match its membership or was modified. Keel did not use it.")
    val root = try {
      keelJson.parseToJsonElement(plaintext.toString(Charsets.UTF_8)) as? JsonObject
    } catch (e: Exception) {
      null
    } ?: throw SyncFormatException("The decrypted file is not valid JSON.")
    val doc = PortableDoc.fromJson(root)
    // Schema is checked only after decryption, since it lives inside the encrypted document.
    if (doc.schema > 2) throw SyncFormatException("The file was written by a newer version of Keel. Update Keel on this device.")
    // Returns the epoch key and the matched identity so the caller can re-seal without unwrapping
    // again.
    return OpenedMembers(doc, plaintext, st, epochKey, me)
  }

  // ── Re-seal ───────────────────────────────────────────────────────────────────

  /**
   * Build a full MEMBERS container from a [chain] folding to [state], sealing
   * [plaintext] under [epochKey] (verified against [state] via the key commit)
   * and wrapping the epoch key to all current members, sorted by member id.
   */
  fun sealBytes(
    plaintext: ByteArray,
    chain: List<MembershipBlock>,
    state: ChainState,
    epochKey: ByteArray,
    rng: Rng = Rng.SYSTEM,
  ): String {
    // check throws IllegalStateException, which marks a caller mistake rather than a damaged file.
    check(MembershipChain.checkKeyCommit(state, epochKey)) { "epoch key does not match the membership" }
    // Each member's own suite and X-Wing key are used, and sorting by id makes the order of the
    // keys array stable.
    val wraps = state.members.values.sortedBy { it.id }.map { m ->
      wrapEpochKey(epochKey, state.syncId, state.epoch, m.id, m.keys.xwing, rng, m.keys.suite)
    }
    // A fresh IV for every seal keeps GCM nonces unique under a reused epoch key.
    val iv = rng.next(12)
    val gm = gcmSeal(epochKey, iv, contentAad(state.syncId, state.epoch, state.head), plaintext)
    // linkedMapOf keeps insertion order, so the fields are written in the documented layout order.
    val root = linkedMapOf<String, JsonElement>(
      "format" to JsonPrimitive("keel-sync"),
      "version" to JsonPrimitive(VERSION),
      "syncId" to JsonPrimitive(state.syncId),
      "cipher" to JsonPrimitive("aes-256-gcm"),
      "epoch" to JsonPrimitive(state.epoch),
      "members" to JsonArray(chain.map { it.toJson() }),
      "keys" to JsonArray(wraps.map { it.toJson() }),
      "iv" to JsonPrimitive(Bytes.b64(iv)),
      "tag" to JsonPrimitive(Bytes.b64(gm.second)),
      "ct" to JsonPrimitive(Bytes.b64(gm.first)),
    )
    // The output ends with a newline after the pretty-printed object.
    return SyncContainer.pretty(JsonObject(root), 1) + "\n"
  }

  /** Seal a typed document. */
  fun seal(
    doc: PortableDoc,
    chain: List<MembershipBlock>,
    state: ChainState,
    epochKey: ByteArray,
    rng: Rng = Rng.SYSTEM,
  ): String = sealBytes(JsJson.stringify(doc.toJson()).toByteArray(Charsets.UTF_8), chain, state, epochKey, rng)
}
