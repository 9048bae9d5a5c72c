/*
 * Member-key side of the sync engine for shared vaults. The members file (MembersContainer,
 * version 3) carries a signed membership chain and one epoch-key wrap per member. This class keeps
 * the verified chain and the epoch key in the vault's sync state (mode "members"), creates the
 * chain, previews and joins a remote one, runs one exchange per round (apply a pending invite or
 * removal, merge the content, seal and write conditionally) and explains a moved vault to a device
 * that still expects a passphrase file.
 */
package dev.keel.core.sync

import dev.keel.core.KeelException
import dev.keel.core.VaultMismatchException
import dev.keel.core.members.Bytes
import dev.keel.core.members.ChainState
import dev.keel.core.members.KeelIdSecret
import dev.keel.core.members.MemberRecord
import dev.keel.core.members.MembersContainer
import dev.keel.core.members.MembershipBlock
import dev.keel.core.members.MembershipChain
import dev.keel.core.members.MembershipChange
import dev.keel.core.members.NotMemberException
import dev.keel.core.members.Rng
import dev.keel.core.model.EntityCodec
import dev.keel.core.model.VaultType
import dev.keel.core.vault.ChangeSource
import dev.keel.core.vault.SyncStateRecord
import dev.keel.core.vault.VaultStore
import kotlinx.serialization.json.JsonObject

/**
 * Member-key operations of [SyncEngine] on [store]; [clock] stamps blocks and documents, [writer]
 * names this device in written documents.
 */
internal class MembersSync(
    private val store: VaultStore,
    private val clock: () -> Long,
    private val writer: String,
) {
    private fun chainOf(state: SyncStateRecord): List<MembershipBlock> =
        state.chain.orEmpty().map { MembershipBlock.fromJson(it) ?: throw KeelException("INVALID", "The stored membership is damaged.") }

    private fun info(st: ChainState, ids: Set<String>): List<MemberInfo> = st.members.values.map { m ->
        MemberInfo(
            m.id, m.name, m.fingerprint,
            st.members[m.addedBy]?.name ?: st.former[m.addedBy] ?: m.addedBy,
            m.addedAt, m.id in ids, m.keys.suite,
        )
    }

    private fun history(st: ChainState): List<String> = st.events.map {
        when (it.op.wire) {
            "create" -> "${it.byName} created the vault"
            "add" -> "${it.byName} added ${it.subjectName}"
            else -> "${it.byName} removed ${it.subjectName}"
        }
    }

    /** This vault's members as stored after the last round, or null when it has none. */
    fun info(vaultId: String): MembersInfo? {
        val state = store.syncState(vaultId)
        if (state.mode != "members" || state.syncId == null) return null
        val st = MembershipChain.fold(chainOf(state), state.syncId, verifiedPrefix = Int.MAX_VALUE)
        val ids = store.keelIds().map { it.memberId }.toSet()
        return MembersInfo(st.syncId, st.epoch, st.head, info(st, ids), history(st), st.events.first().migrated)
    }

    /**
     * Start a membership for [vaultId] under [syncId] with [me] as its only member and a fresh
     * epoch key. Nothing is written remotely: the next round pushes it. [migrated] marks a vault
     * moved from its passphrase, whose next round first runs the passphrase exchange once.
     */
    suspend fun create(vaultId: String, me: KeelIdSecret, syncId: String, migrated: Boolean = false, startSeq: Long? = null) {
        val key = Rng.SYSTEM.next(32)
        val change = MembershipChange.Create(
            MemberRecord.of(me.bundle, me.name), MembershipChain.keyCommit(key, syncId, 1), migrated,
        )
        val block = MembershipChain.sign(null, syncId, me, change, clock())
        store.setSyncState(
            vaultId,
            store.syncState(vaultId).copy(
                mode = "members", syncId = syncId, seq = startSeq, chain = listOf(block.toJson()), epoch = 1,
                epochKey = Bytes.b64(key), migrating = if (migrated) true else null,
            ),
        )
    }

    /** The error a passphrase device reports for a members file [text]: join it, or ask to be added. */
    fun movedMessage(text: String): MembersStateException {
        val st = runCatching { MembersContainer.membershipOf(MembersContainer.parse(text)) }.getOrNull()
        val ids = store.keelIds().map { it.memberId }
        return if (st != null && ids.any { it in st.members }) {
            MembersStateException("MOVED", "This vault now uses member keys and you were added. Review and join it.", MembersAction.JOIN)
        } else {
            MembersStateException(
                "MOVED",
                "This vault now uses member keys. Share your Keel ID with a member and ask them to invite you.",
                MembersAction.NOT_A_MEMBER,
            )
        }
    }

    private suspend fun readMembers(provider: SyncProvider): Pair<RemoteDoc, dev.keel.core.members.MembersFile> {
        val remote = provider.read() ?: throw KeelException("NO_FILE", "There is no sync file at ${provider.location} yet.")
        if (MembersContainer.peekVersion(remote.text) != MembersContainer.VERSION) {
            throw KeelException("PASSPHRASE_REQUIRED", "The file there is protected with a sync passphrase, not member keys.")
        }
        return remote to MembersContainer.parse(remote.text)
    }

    /** What joining the vault at [provider] would mean, without joining it. */
    suspend fun preview(provider: SyncProvider): JoinPreview {
        val (_, f) = readMembers(provider)
        val st = MembersContainer.membershipOf(f)
        val ids = store.keelIds()
        val memberIds = ids.map { it.memberId }.toSet()
        val me = st.members.values.firstOrNull { it.id in memberIds }
        val adder = me?.let { st.members[it.addedBy] }
        val name = if (me == null) null else runCatching { MembersContainer.open(f, ids, state = st).doc.vault.name }.getOrNull()
        val first = st.events.first()
        return JoinPreview(
            st.syncId, st.head, name, info(st, memberIds), me != null,
            me?.let { st.members[it.addedBy]?.name ?: st.former[it.addedBy] }, adder?.fingerprint, me?.addedAt,
            if (first.migrated) first.byName else null,
        )
    }

    /**
     * Join the vault at [provider] as this device's Keel ID. [head] is the chain head the user
     * reviewed; the file's chain must still contain it.
     */
    suspend fun join(vaultId: String, provider: SyncProvider, head: String?) {
        val (_, f) = readMembers(provider)
        val st = MembersContainer.membershipOf(f)
        if (head != null && f.members.none { it.hash == head }) {
            throw KeelException("CHANGED", "The vault's members changed since you reviewed them. Review it again.")
        }
        val opened = try {
            MembersContainer.open(f, store.keelIds(), state = st)
        } catch (e: NotMemberException) {
            throw MembersStateException("NOT_A_MEMBER", "You have not been added to this vault yet. Ask a member to invite your Keel ID.", MembersAction.NOT_A_MEMBER)
        }
        store.setSyncState(
            vaultId,
            SyncStateRecord(
                mode = "members", syncId = f.syncId, chain = f.members.map { it.toJson() },
                epoch = st.epoch, epochKey = Bytes.b64(opened.epochKey),
            ),
        )
    }

    /**
     * One member-key exchange: read the members file, check its chain against the stored one, apply
     * [pending], merge the content with the local vault, then seal and write conditionally (up to
     * four tries). [migration] runs the passphrase exchange first while the file is still a
     * passphrase file; [guard] sees the payload and the remote entities before anything is written.
     * Returns notices for the status.
     */
    suspend fun exchange(
        vaultId: String,
        provider: SyncProvider,
        pending: PendingChange?,
        isFirstSync: Boolean,
        migration: (suspend (SyncProvider) -> List<String>)?,
        guard: (List<JsonObject>, List<JsonObject>?) -> Unit,
    ): List<String> {
        val notices = ArrayList<String>()
        var migrated = false
        var migrationNotices = emptyList<String>()
        repeat(4) {
            val state = store.syncState(vaultId)
            val syncId = state.syncId ?: throw KeelException("INVALID", "This vault has no member keys.")
            val ids = store.keelIds()
            var remote = provider.read()
            if (remote != null && MembersContainer.peekVersion(remote.text) != MembersContainer.VERSION) {
                if (migration == null) {
                    throw KeelException("PASSPHRASE_REQUIRED", "The file there is protected with a sync passphrase, not member keys.")
                }
                // Bring the passphrase file's changes in once, then replace it with the members file.
                if (!migrated) { migrationNotices = migration(provider); notices += migrationNotices; migrated = true; remote = provider.read() }
            }
            val file = remote?.takeIf { MembersContainer.peekVersion(it.text) == MembersContainer.VERSION }
                ?.let { MembersContainer.parse(it.text) }
            if (file != null && file.syncId != syncId) {
                throw VaultMismatchException("${provider.location} holds another shared vault. Keel did not use it.")
            }
            val local = chainOf(state)
            val common = if (file != null) MembershipChain.commonPrefix(local, file.members) else 0
            // The file's chain must extend the stored one; a shorter prefix of it went back in time.
            val useRemote = file != null && common == local.size
            if (file != null && !useRemote && common < file.members.size) {
                throw MembersStateException("FORK", "The members in the sync file do not continue the ones this device knows. Keel did not use it.", MembersAction.FORK)
            }
            if (file != null && !useRemote) {
                notices += "The sync file went back to an older membership. Keel did not apply it and wrote this device's newer one back."
            }
            var chain = if (useRemote) file!!.members else local
            var st = if (useRemote) MembersContainer.membershipOf(file!!, common) else MembershipChain.fold(local, syncId, local.size)
            var doc: PortableDoc? = null
            var key: ByteArray
            if (useRemote) {
                val opened = try {
                    MembersContainer.open(file!!, ids, state = st)
                } catch (e: NotMemberException) {
                    throw MembersStateException("REMOVED", "You were removed from this shared vault. Its copy on this device is no longer updated.", MembersAction.REMOVED)
                }
                doc = opened.doc
                key = opened.epochKey
            } else {
                key = Bytes.canonicalB64(state.epochKey) ?: throw KeelException("INVALID", "The stored vault key is missing.")
                if (!MembershipChain.checkKeyCommit(st, key)) throw KeelException("INVALID", "The stored vault key does not match the membership.")
            }
            val me = ids.firstOrNull { it.memberId in st.members }
                ?: throw MembersStateException("REMOVED", "You were removed from this shared vault. Its copy on this device is no longer updated.", MembersAction.REMOVED)

            // The pending change becomes the next signed block.
            val change: MembershipChange? = when (pending) {
                is PendingChange.Invite -> if (pending.keelId.memberId in st.members) null
                    else MembershipChange.Add(MemberRecord.of(pending.keelId.bundle, pending.name))
                is PendingChange.Remove -> if (pending.memberId !in st.members) null
                    else Rng.SYSTEM.next(32).let { k -> key = k; MembershipChange.Remove(pending.memberId, MembershipChain.keyCommit(k, syncId, st.epoch + 1)) }
                null -> null
            }
            if (change != null) {
                chain = chain + MembershipChain.sign(st, syncId, me, change, clock())
                st = MembershipChain.fold(chain, syncId, chain.size - 1)
            }

            // Merge the file's content; a document behind this device's seq is not applied.
            val now = clock()
            val localSeq = state.seq ?: 0L
            val remoteSeq = doc?.seq ?: 0L
            val base = doc?.takeIf { remoteSeq >= localSeq }
            if (doc != null && base == null) notices += "The sync file went back to an older copy. Keel did not apply it and wrote this device's newer data back."
            val rejected = ArrayList<JsonObject>()
            val accepted = base?.entities.orEmpty().filter { e ->
                (store.syncRejectReason(vaultId, e) == null).also { ok -> if (!ok) rejected += e }
            }
            val merged = Merge.mergeReplicas(
                listOf(Merge.Replica(store.rawEntities(vaultId), store.rawPurged(vaultId)), Merge.Replica(accepted, base?.purged)),
                now,
            )
            store.replaceEntities(vaultId, merged.entities, ChangeSource.SYNC, merged.purged)
            val record = store.vaultRecord(vaultId) ?: throw KeelException("NO_VAULT", "That vault no longer exists.")
            val mine = PortableVaultMeta(
                record.meta.id, record.meta.name, if (record.meta.type == VaultType.SHARED) "shared" else "personal",
                record.meta.color, if (record.meta.memberCredentials == true) true else null, record.updatedAt,
            )
            val meta = if (isFirstSync && base != null) base.vault else Merge.mergeVaultMeta(mine, base?.vault)
            store.applyVaultRecord(vaultId, meta.name, VaultType.SHARED, meta.color, meta.memberCredentials == true, meta.updatedAt)
            val result = Merge.mergeReplicas(
                listOf(Merge.Replica(store.rawEntities(vaultId), store.rawPurged(vaultId)), Merge.Replica(rejected)),
                now,
            )
            val newState = state.copy(
                mode = "members", chain = chain.map { it.toJson() }, epoch = st.epoch, epochKey = Bytes.b64(key), migrating = null,
            )
            val unchanged = change == null && useRemote && base != null && chain.size == file!!.members.size &&
                Merge.sameEntities(base.entities, result.entities) && Merge.mergePurged(base.purged) == result.purged &&
                base.vault == meta.copy(id = base.vault.id, extra = base.vault.extra)
            if (unchanged) {
                store.setSyncState(vaultId, newState.copy(seq = maxOf(localSeq, remoteSeq), writtenAt = base!!.writtenAt))
                return notices
            }
            guard(result.entities, doc?.entities)
            val seq = maxOf(localSeq, remoteSeq) + 1L
            val outMeta = meta.copy(id = base?.vault?.id ?: meta.id, extra = base?.vault?.extra ?: meta.extra)
            val out = PortableDoc(2, outMeta, result.entities, now, writer, seq, result.purged.takeIf { it.isNotEmpty() }, base?.extra ?: emptyMap())
            if (provider.write(MembersContainer.seal(out, chain, st, key), remote?.version) == WriteResult.OK) {
                store.setSyncState(vaultId, newState.copy(seq = seq, writtenAt = now))
                return notices
            }
            notices.clear()
            notices += migrationNotices
        }
        throw KeelException("SYNC_CONFLICT", "Another device kept writing at the same time. Keel will try again shortly.")
    }
}
