/*
 * The sync engine in one class: background scheduling and coalesced rounds per vault, the
 * passphrase exchange with a folder or WebDAV provider (merge, conflict copies, rollback notice),
 * member-key rounds for shared vaults (create, invite, join, remove, migrate, upgrade) and the
 * configuration entry point.
 */
package dev.keel.core.sync

import dev.keel.core.KeelException
import dev.keel.core.SyncFormatException
import dev.keel.core.VaultLockedException
import dev.keel.core.VaultMismatchException
import dev.keel.core.WrongPassphraseException
import dev.keel.core.members.KeelIds
import dev.keel.core.members.MembersContainer
import dev.keel.core.model.EntityCodec
import dev.keel.core.model.SyncConfig
import dev.keel.core.model.SyncState
import dev.keel.core.model.SyncStatus
import dev.keel.core.model.VaultType
import dev.keel.core.vault.ChangeSource
import dev.keel.core.vault.ScryptCost
import dev.keel.core.vault.SyncStateRecord
import dev.keel.core.vault.VaultRecord
import dev.keel.core.vault.VaultStore
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.bouncycastle.crypto.CryptoException

/**
 * Drives background syncing of vaults. start() connects store events and a periodic loop,
 * scheduleSoon delays per-vault work after local changes, and syncAll runs one pass per configured
 * vault. Each vault's latest result is published through status.
 *
 * `members` vaults run their own round (see `MembersSync`); all other vaults exchange with the
 * provider built from their [SyncConfig], using the vault's sync passphrase. A per-vault mutex
 * serializes rounds. [writer] is stored in every document sealed here, and [kdfCost] is the
 * minimum scrypt strength used when sealing. Time is injected via [clock].
 */
class SyncEngine(
    private val store: VaultStore,
    private val providers: SyncProviderFactory,
    private val scope: CoroutineScope,
    private val clock: () -> Long = System::currentTimeMillis,
    kdfCost: ScryptCost = ScryptCost.STRONG,
    /** Device identity used as `writer`. */
    private val writer: String = "keel-android",
    /** Test hook: keeps caller-specified KDF costs even when they are below the minimum. */
    allowWeakKdfForTests: Boolean = false,
) {
    // Costs below N = 131072 or r = 8 are raised to STRONG unless weak costs are allowed.
    private val kdfCost = if (allowWeakKdfForTests || (kdfCost.n >= SyncContainer.MIN_SYNC_N && kdfCost.r >= SyncContainer.MIN_SYNC_R)) kdfCost else ScryptCost.STRONG
    /**
     * Keyed by vault id. setStatus replaces a vault's entry, so the map holds only the most recent
     * status for each vault.
     */
    private val _status = MutableStateFlow<Map<String, SyncStatus>>(emptyMap())
    val status: StateFlow<Map<String, SyncStatus>> = _status.asStateFlow()

    internal val keys = KeyCache()

    /**
     * Entries are removed only while they still map to that exact Deferred, so a newer round's
     * entry is never dropped.
     */
    private val running = ConcurrentHashMap<String, Deferred<SyncStatus>>()
    private val again: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val timers = ConcurrentHashMap<String, Job>()
    private val jobs = ArrayList<Job>()
    private val locks = ConcurrentHashMap<String, Mutex>()
    private val members = MembersSync(store, clock, writer)

    /** Supplies the name for a new Keel ID when none is known. */
    @Volatile
    var defaultKeelIdName: () -> String = { "Keel user" }

    /** One mutex per vault, created on first use. */
    private fun lock(vaultId: String): Mutex = locks.getOrPut(vaultId) { Mutex() }

    private fun isMembers(vaultId: String): Boolean = store.syncState(vaultId).mode == "members"

    private fun setStatus(s: SyncStatus): SyncStatus {
        // update retries its lambda if the value changed concurrently, so two vaults reporting at
        // the same moment do not drop each other's entry.
        _status.update { it + (s.vaultId to s) }
        return s
    }

    /**
     * A second call does nothing while jobs is non-empty. stop() clears jobs, so start() can run
     * again afterwards.
     */
    fun start() {
        if (jobs.isNotEmpty()) return
        jobs += scope.launch { store.lockEvents.collect(StartToggleCollector(this@SyncEngine)) }
        jobs += scope.launch { store.changes.collect(StartChangeCollector(this@SyncEngine)) }
        jobs += scope.launch {
            // Runs until stop() cancels its job. runCatching keeps one failing pass from ending
            // the loop, and a locked store just skips that tick.
            while (true) {
                delay(SYNC_INTERVAL_MS)
                if (store.isUnlocked()) runCatching { syncAll() }
            }
        }
        // Runs a first pass right away instead of waiting a full interval. This job is not added
        // to jobs, so stop() does not cancel it.
        if (store.isUnlocked()) scope.launch { syncAll() }
    }

    fun stop() {
        jobs.forEach { it.cancel() }
        jobs.clear()
        // Pending delayed syncs are cancelled as well, so none of them fires after stop().
        timers.values.forEach { it.cancel() }
        timers.clear()
        keys.clear()
    }

    /**
     * After a local change to a vault with a sync config, schedule a sync
     * [SYNC_AFTER_CHANGE_MS] later; a newer change resets the timer.
     */
    internal fun scheduleSoon(vaultId: String) {
        // A missing record, or a lookup that throws, counts as having no sync config, so the
        // change is ignored.
        val cfg = runCatching { store.vaultRecord(vaultId)?.meta?.sync }.getOrNull()
        if (cfg == null || cfg is SyncConfig.None) return
        // Cancelling the earlier timer collapses a burst of changes into one sync. For example,
        // changes at 0 s, 2 s and 4 s produce a single sync at about 9 s.
        timers.remove(vaultId)?.cancel()
        timers[vaultId] = scope.launch {
            delay(SYNC_AFTER_CHANGE_MS)
            // The timer removes its own entry before syncing. A change that arrives during the
            // sync then starts a new timer instead of cancelling this running job.
            timers.remove(vaultId)
            syncVault(vaultId)
        }
    }

    /** Run a pass on every vault that has a sync config, if the store is unlocked. */
    suspend fun syncAll(): List<SyncStatus> {
        // Returns an empty list while locked, without reading any vault records.
        if (!store.isUnlocked()) return emptyList()
        // Each vault's pass is launched with async in scope, so vaults sync concurrently. awaitAll
        // throws if any single pass fails.
        return store.vaults()
            .filter { it.sync != null && it.sync !is SyncConfig.None }
            .map { it.id }
            .map { id -> scope.async { syncVault(id) } }
            .awaitAll()
    }

    /*
     * Coalesces sync rounds per vault. Callers share one in-flight Deferred per vault id in running. A
     * caller that arrives during a round marks the vault in again, so one more round is chained when
     * the round completes. Rounds start lazily on the engine scope and run under the vault's lock.
     */

    /**
     * Run one sync round for [vaultId]. If a round is already in flight, mark churn, wait for that
     * round to finish (ignoring its outcome), drop it from the in-flight map and then start or join
     * the next round.
     */
    suspend fun syncVault(
        vaultId: String,
    ): SyncStatus {
        val joined = running[vaultId]
        if (joined != null) {
            again += vaultId
            // Failure or cancellation of the earlier round is ignored here, because only its
            // completion matters.
            runCatching { joined.await() }
            running.remove(vaultId, joined)
        }
        // Passing joined as stale stops this caller from rejoining the round it just waited out.
        return startOrJoin(vaultId, joined)
    }

    /**
     * Coalesce concurrent callers onto one [round] for [vaultId]. An in-flight round is joined only
     * if it is not [stale], the deferred the caller has already waited out. The round body runs on
     * the engine scope.
     */
    private suspend fun startOrJoin(
        vaultId: String, stale: Deferred<SyncStatus>?,
    ): SyncStatus {
        val current = running[vaultId]
        if (current != null && current !== stale) return current.await()
        // With a lazy start, a Deferred that loses the putIfAbsent race below is never started, so
        // it runs no second round body.
        val launched = scope.async(start = CoroutineStart.LAZY) { round(vaultId) }
        running.putIfAbsent(vaultId, launched)?.let { return it.await() }
        // Because again.remove succeeds only once, each churn flag triggers at most one follow-up
        // round.
        launched.invokeOnCompletion {
            running.remove(vaultId, launched)
            // Churn arrived while this round was in flight: chain one more round so it converges.
            if (again.remove(vaultId)) scope.launch { startOrJoin(vaultId, null) }
        }
        launched.start()
        return launched.await()
    }

    /** Runs one sync round while holding the vault's lock. */
    private suspend fun round(vaultId: String): SyncStatus =
        lock(vaultId).withLock { roundLocked(vaultId, null) }

    /*
     * Runs one sync round for a vault and turns every outcome into a SyncStatus that is published
     * through setStatus and returned. The checks run in a fixed order: the store must be unlocked with
     * a readable record, sync must be configured, members vaults go to their own round, then a
     * passphrase and a provider are required before the exchange. A successful exchange stamps
     * lastSyncAt from the injected clock and attaches warnings, including reuse of the passphrase by
     * other vaults. Failures become ERROR statuses; cancellation is rethrown.
     */

    // ── a single round ───────────────────────────────────────────────────────

    /**
     * One sync round for [vaultId]; updates and returns the observable [SyncStatus]. Ordinary sync
     * failures are reported as status instead of thrown; cancellation is rethrown.
     */
    private suspend fun roundLocked(vaultId: String, pending: PendingChange?, rethrow: Boolean = false): SyncStatus {
        // A locked store and a record lookup that throws both end up as a null record, so both
        // give the same ERROR status.
        val record = if (store.isUnlocked()) runCatching { store.vaultRecord(vaultId) }.getOrNull() else null
        if (record == null) {
            return setStatus(SyncStatus(vaultId, SyncState.ERROR, message = "Unlock the vault to sync."))
        }
        val sync = record.meta.sync
        if (sync == null || sync is SyncConfig.None) {
            return setStatus(SyncStatus(vaultId, SyncState.DISABLED))
        }
        // The rethrow flag is only passed on to the members round; the ordinary path below never
        // uses it.
        if (isMembers(vaultId)) {
            return membersRound(vaultId, sync, pending, rethrow)
        }
        val passphrase = store.syncPassphrase(vaultId)
            ?: return setStatus(noPassphraseStatus(vaultId, sync))
        val lastSyncAt = store.syncState(vaultId).lastSyncAt
        // SYNCING is published before the provider is built, and it keeps the previous lastSyncAt
        // so observers still see the last good time.
        setStatus(SyncStatus(vaultId, SyncState.SYNCING, lastSyncAt))
        var provider: SyncProvider? = null
        try {
            provider = providers.create(sync)
                ?: return setStatus(
                    SyncStatus(vaultId, SyncState.DISABLED, message = "This sync method is not available on Android."),
                )
            // lastSyncAt == null marks a vault that has never synced. The returned warnings list
            // must be mutable because the passphrase check may add to it.
            val warnings = exchange(vaultId, provider, passphrase, lastSyncAt == null)
            // Other synced vaults that share this vault's passphrase.
            val sharing = store.vaults()
                .filter {
                    // A vault counts only if it has its own active sync config and an equal
                    // passphrase. For example, if vaults A and B share one, syncing A warns with
                    // "B".
                    it.id != vaultId && it.sync != null && it.sync !is SyncConfig.None &&
                        store.syncPassphrase(it.id) == passphrase
                }
                .map { "\"${it.name}\"" }
            if (sharing.isNotEmpty()) {
                warnings.add(
                    "This vault uses the same sync passphrase as ${sharing.joinToString(", ")}. " +
                        "Anyone who knows it can read both. Choose a different passphrase for one of them.",
                )
            }
            val now = clock()
            // lastSyncAt is written only after the exchange succeeds, and copy leaves the other
            // sync-state fields unchanged.
            store.setSyncState(vaultId, store.syncState(vaultId).copy(lastSyncAt = now))
            // An empty warnings list is reported as null.
            return setStatus(SyncStatus(vaultId, SyncState.IDLE, now, warnings = warnings.ifEmpty { null }))
        } catch (e: CancellationException) {
            throw e
        } catch (e: MembersStateException) {
            return setStatus(SyncStatus(vaultId, SyncState.ERROR, lastSyncAt, e.message, action = e.action))
        } catch (e: Exception) {
            // provider is still null if create threw, so the error text gets no location.
            return setStatus(SyncStatus(vaultId, SyncState.ERROR, lastSyncAt, describeError(e, provider?.location)))
        }
    }

    // ── internals ─────────────────────────────────────────────────────────────

    private suspend fun noPassphraseStatus(vaultId: String, cfg: SyncConfig): SyncStatus {
        val note = "Enter the sync passphrase for this vault."
        // A vault whose remote already holds the members format gets its move message instead.
        // Any failure falls back to the plain note.
        val movedText = try {
            // The remote is read without a passphrase, and any failure just leads to the plain
            // note.
            providers.create(cfg)?.read()?.text
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
        if (movedText != null && MembersContainer.peekVersion(movedText) == 3) {
            val e = members.movedMessage(movedText)
            return SyncStatus(vaultId, SyncState.ERROR, message = e.message, action = e.action)
        }
        return SyncStatus(vaultId, SyncState.ERROR, message = note)
    }

    /*
     * Runs member-key sync rounds for shared vaults and sets a vault up for member keys. membersRound
     * publishes SYNCING, builds a provider from the config and calls members.exchange, passing a
     * legacy passphrase round when the vault is migrating. It then records lastSyncAt and publishes
     * IDLE, or publishes ERROR if anything throws. createMemberKeys checks the vault with
     * requireShared and makes sure a Keel ID exists. Under the vault's lock it refuses vaults that
     * already use member keys or locations that already hold a sync file, then creates member keys
     * under a fresh sync id and finishes with syncVault.
     */
    /** One member-key round: push the pending change, pick up member changes, merge. */
    private suspend fun membersRound(
        vaultId: String, cfg: SyncConfig, pending: PendingChange?, rethrow: Boolean,
    ): SyncStatus {
        // The state is read once; its lastSyncAt is kept for the error status and decides whether
        // this counts as a first sync.
        val state = store.syncState(vaultId)
        val last = state.lastSyncAt
        setStatus(SyncStatus(vaultId, SyncState.SYNCING, last, memberKeys = true))
        var provider: SyncProvider? = null
        try {
            // A null from the factory ends the round with DISABLED instead of ERROR, and nothing
            // is exchanged.
            provider = providers.create(cfg) ?: return setStatus(
                SyncStatus(vaultId, SyncState.DISABLED, message = "This sync method is not available on Android."),
            )

            // This round is also the one-time migration: a device still on the legacy
            // passphrase model converts the shared container to member keys as part of it.
            val migratingPass = if (state.migrating == true) store.syncPassphrase(vaultId) else null
            // migration stays null unless state.migrating is true and a passphrase is stored;
            // otherwise it wraps exchange with that passphrase for members.exchange to run.
            val migration = migratingPass?.let { pass ->
                // A round on the legacy passphrase model, run with the old sync passphrase.
                val legacyRound: suspend (SyncProvider) -> List<String> = { p ->
                    exchange(vaultId, p, pass, state.lastSyncAt == null)
                }
                legacyRound
            }

            // isFirstSync is true only when no earlier round recorded lastSyncAt; the trailing
            // lambda hands each payload and remote pair to assertNoCredentialLeak.
            val spaceInfo = members.exchange(vaultId, provider, pending, isFirstSync = last == null, migration) {
                    payload, remote,
                ->
                assertNoCredentialLeak(vaultId, payload, remote)
            }

            // The migration went through; the legacy passphrase is no longer kept.
            if (state.migrating == true) store.forgetSyncPassphrase(vaultId)

            val at = clock()
            // The state is read again instead of copying the earlier snapshot, so changes the
            // store made during the exchange are kept and only lastSyncAt is replaced.
            store.setSyncState(vaultId, store.syncState(vaultId).copy(lastSyncAt = at))
            return setStatus(
                SyncStatus(
                    vaultId, SyncState.IDLE, lastSyncAt = at,
                    warnings = spaceInfo.ifEmpty { null }, memberKeys = true,
                ),
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general handler, so it never becomes an ERROR
            // status.
            throw e
        } catch (e: Exception) {
            // Only a MembersStateException carries an action; it is published as the status action.
            val action = (e as? MembersStateException)?.action
            val st = setStatus(
                SyncStatus(
                    vaultId, SyncState.ERROR, lastSyncAt = last,
                    message = describeError(e, provider?.location), action = action, memberKeys = true,
                ),
            )
            // With rethrow set, errors without an action propagate after the ERROR status is
            // published; errors with an action are only returned.
            if (rethrow && action == null) throw e
            return st
        }
    }

    // The checks run in order: unlocked, vault exists, shared type, real sync config; the first
    // failing check throws with its code.
    private fun requireShared(vaultId: String): SyncConfig {
        if (!store.isUnlocked()) {
            throw VaultLockedException()
        }
        val record = store.vaultRecord(vaultId)
            ?: throw KeelException("NO_VAULT", "That vault does not exist.")
        if (record.meta.type != VaultType.SHARED) {
            throw KeelException(
                "NOT_SHARED",
                "Member keys are for shared vaults. Your personal vault syncs with its passphrase.",
            )
        }
        val cfg = record.meta.sync
        // A missing config and SyncConfig.None are both treated as no sync.
        if (cfg == null || cfg is SyncConfig.None) {
            throw KeelException("NO_SYNC", "Set up sync for this vault first.")
        }
        return cfg
    }

    // Unlike membersRound, which reports DISABLED, an unavailable provider here throws INVALID.
    private fun provider(cfg: SyncConfig): SyncProvider = providers.create(cfg) ?: throw KeelException(
        "INVALID",
        "This sync method is not available on Android. Use a folder or WebDAV.",
    )

    /** This vault's members, or null when they cannot be read. */
    fun members(vaultId: String): MembersInfo? = runCatching { members.info(vaultId) }.getOrNull()

    /** Set this vault up for member keys: make a Keel ID, write the sync file, push. */
    @Throws(KeelException::class, InvalidKeyException::class, NoSuchAlgorithmException::class, CryptoException::class)
    suspend fun createMemberKeys(vaultId: String): SyncStatus {
        val cfg = requireShared(vaultId)
        // The Keel ID is ensured before the lock is taken; defaultKeelIdName supplies the name
        // only if one has to be created.
        val local = store.ensureKeelId(defaultKeelIdName())
        lock(vaultId).withLock {
            if (isMembers(vaultId)) {
                throw KeelException("ALREADY", "This vault already uses member keys.")
            }
            // A non-null read means a file already exists at the location, so creation stops
            // rather than write over it.
            if (provider(cfg).read() != null) {
                throw KeelException(
                    "FILE_EXISTS",
                    "There is already a sync file there. Join it, or choose another location.",
                )
            }
            val spaceId = SyncContainer.newSyncId()
            members.create(vaultId, local, spaceId)
        }
        // The first push goes through syncVault after the withLock block has returned.
        return syncVault(vaultId)
    }

    /*
     * Handles the member-key lifecycle of shared vaults: upgrading a passphrase vault, previewing and
     * joining a remote vault, and inviting members. Each call first checks the vault with
     * requireShared. The calls that change keys then hold the lock for that vault id while they check
     * member-key state, hand the key work to a MembersSync built on the same VaultStore, and finish
     * with a roundLocked sync round whose status is returned.
     */
    /**
     * Opt an existing shared vault into member keys (one-time upgrade).
     * Runs a passphrase round first, then creates the members manifest
     * and runs one more round.
     */
    suspend fun migrateToMemberKeys(vaultId: String): SyncStatus {
        requireShared(vaultId)
        // The Keel ID is ensured before the lock is taken, so it exists when the manifest is
        // created with this device as admin.
        val me = store.ensureKeelId(defaultKeelIdName())
        return lock(vaultId).withLock {
            if (isMembers(vaultId)) {
                throw KeelException("ALREADY", "This vault already uses member keys.")
            }
            // The passphrase round has to end idle before member keys are set up.
            val pre = roundLocked(vaultId, null)
            if (pre.state != SyncState.IDLE) {
                throw KeelException(
                    "SYNC_FAILED",
                    pre.message ?: "Sync the vault with its passphrase first.",
                )
            }
            val rec = store.syncState(vaultId)
            val syncId =
                rec.syncId ?: throw KeelException("SYNC_FAILED", "Sync the vault with its passphrase first.")
            // The member-key sequence starts from the seq that the passphrase round just left in
            // the stored sync state.
            members.create(vaultId, me, syncId, migrated = true, startSeq = rec.seq)
            // One more round with the member keys in place.
            roundLocked(vaultId, null)
        }
    }

    /**
     * Preview a member-key vault from its provider without joining.
     * The caller decides whether to [join].
     */
    suspend fun previewJoin(vaultId: String): JoinPreview {
        val cfg = requireShared(vaultId)
        // This ensures the device has a Keel ID even though the preview does not use it.
        store.ensureKeelId(defaultKeelIdName())
        return members.preview(provider(cfg))
    }

    /** Join a remote member-key vault as **this device's** Keel ID. */
    suspend fun join(
        vaultId: String,
        head: String?,
    ): SyncStatus {
        val cfg = requireShared(vaultId)
        return lock(vaultId).withLock {
            // Joining and the round that follows run under one hold of the lock.
            members.join(vaultId, provider(cfg), head)
            // One round after joining.
            roundLocked(vaultId, null)
        }
    }

    /**
     * Invite a member by their Keel ID; optional display [name] override.
     * The round's status goes through [requireIdle] before it is returned.
     */
    suspend fun invite(
        vaultId: String,
        keelIdText: String,
        name: String? = null,
    ): SyncStatus {
        requireShared(vaultId)
        val invited = KeelIds.decodeText(keelIdText)
        // If the cleaned name is empty, the label falls back to the invited raw name and then to
        // "Member".
        val label = KeelIds.cleanName(name ?: invited.name).ifEmpty { invited.name.ifEmpty { "Member" } }
        return lock(vaultId).withLock {
            if (!isMembers(vaultId)) {
                throw KeelException("NOT_MEMBER_KEYS", "This vault does not use member keys yet.")
            }
            // With rethrow set, round failures propagate instead of becoming a status, and
            // requireIdle then checks whatever status does come back.
            roundLocked(vaultId, PendingChange.Invite(invited, label), rethrow = true).requireIdle()
        }
    }

    /*
     * Runs membership changes for shared vaults that use member keys, one sync round per change, and
     * opens remote sync containers. Each public operation first checks that the vault is shared, then
     * does all its work while holding the lock returned by lock(vaultId), so two locked operations on
     * the same vault never interleave. Each round goes through roundLocked, and requireIdle turns any
     * resulting status other than IDLE into a KeelException. The status flow holds the last
     * known status for each vault.
     */
    private val pending = ConcurrentHashMap<String, PendingChange>()

    suspend fun removeMember(vaultId: String, memberId: String): SyncStatus {
        requireShared(vaultId)
        // The member-key check and the round run under the same lock, so no other locked operation
        // on this vault can run between them.
        return lock(vaultId).withLock {
            if (!isMembers(vaultId)) {
                throw KeelException("NOT_MEMBER_KEYS", "This vault does not use member keys yet.")
            }
            roundLocked(vaultId, PendingChange.Remove(memberId), rethrow = true).requireIdle()
        }
    }

    /**
     * Replace this user's Keel IDs on an older suite with a new one. The new
     * ID is added to the vault before any old one is removed.
     */
    suspend fun upgradeKeelId(vaultId: String): SyncStatus {
        requireShared(vaultId)
        return lock(vaultId).withLock {
            // Reads the member list again on each call, so a check made after a round sees what
            // that round changed.
            fun membersOf(): List<MemberInfo> =
                members.info(vaultId)?.members ?: emptyList()

            if (!isMembers(vaultId)) {
                throw KeelException("NOT_MEMBER_KEYS", "This vault does not use member keys yet.")
            }
            // The new identity is named by defaultKeelIdName, which can be replaced at any time.
            val newIdentity = store.upgradeKeelId(defaultKeelIdName())
            // Member ids of the Keel IDs on a suite below the new one.
            val stale = store
                .keelIds()
                .filter { it.suite < newIdentity.suite }
                .map { it.memberId }
                .toSet()
            var last = status.value[vaultId] ?: SyncStatus(vaultId, SyncState.IDLE)
            val old = membersOf().filter { it.id in stale }
            // No Keel ID on an older suite is a member of this vault, so no round runs.
            if (old.isEmpty()) return@withLock last // no old ID is a member of this vault

            // 1. Invite the new ID first, unless it is already a member.
            if (membersOf().none { it.id == newIdentity.memberId }) {
                val address = KeelIds.decodeText(newIdentity.text())
                // The new ID takes the name of the first old member; if that name is "", it takes
                // the new identity's own name.
                val name = old.first().name.ifEmpty { newIdentity.name }
                last = roundLocked(vaultId, PendingChange.Invite(address, name), rethrow = true).requireIdle()
                // A round can end IDLE and still not add the ID. Failing here, before any removal,
                // leaves the old IDs in place.
                if (membersOf().none { it.id == newIdentity.memberId }) {
                    throw KeelException(
                        "SYNC_FAILED",
                        "Your new Keel ID could not be added. Sync the vault, then try again.",
                    )
                }
            }
            // 2. Then remove each old ID that is still a member, one round at a time.
            for (oldMember in old) {
                // Skips old IDs that are no longer members, so a repeated upgrade does not send a
                // remove for an ID that is already gone.
                if (membersOf().any { it.id == oldMember.id }) {
                    last =
                        roundLocked(
                                vaultId,
                                PendingChange.Remove(oldMember.id),
                                rethrow = true,
                            )
                            .requireIdle()
                }
            }
            last
        }
    }

    /**
     * Example: a status of FAILED with a null action and a null message throws
     * KeelException("SYNC_FAILED", "Sync failed.").
     */
    private fun SyncStatus.requireIdle(): SyncStatus {
        if (state != SyncState.IDLE) {
            throw KeelException(action ?: "SYNC_FAILED", message ?: "Sync failed.")
        }
        return this
    }

    /**
     * memberCredentials is either true or null, so both false and null are left out; any type
     * other than SHARED is written as "personal".
     */
    private fun portableMeta(r: VaultRecord) =
        PortableVaultMeta(
            id = r.meta.id,
            name = r.meta.name,
            type = if (r.meta.type == VaultType.SHARED) "shared" else "personal",
            color = r.meta.color,
            memberCredentials = if (r.meta.memberCredentials == true) true else null,
            updatedAt = r.updatedAt,
        )

    // --- Internals ---

    /**
     * Decrypt a remote sync container. A members container is rejected with
     * [MembersSync.movedMessage].
     */
    @Throws(VaultMismatchException::class, MembersStateException::class)
    private suspend fun openRemote(
        text: String,
        passphrase: String,
        state: SyncStateRecord,
        location: String,
    ): SyncContainer.Opened {
        // Version 3 marks a members container.
        if (MembersContainer.peekVersion(text) == 3) {
            // This check runs before any decryption, so a members container never reaches
            // SyncContainer.open.
            throw members.movedMessage(text)
        }
        val opened = SyncContainer.open(text, ContainerFormat.SYNC, passphrase, keys, state.syncId)
        // A file older than version 2 is not tied to a vault, so it is not
        // used for a vault that already has a sync id.
        if (opened.version < 2 && state.syncId != null) {
            throw VaultMismatchException(
                "$location was replaced by a file in the old format that is not tied to this vault. Keel did not use it. " +
                    "If you restored it on purpose, turn sync off and on again for this vault."
            )
        }
        return opened
    }

    /*
     * Runs one sync exchange for a vault. It reads the shared sync file and any extra copies through a
     * SyncProvider and opens them with the passphrase. It merges their entities and vault metadata
     * with the local store, applies the result locally, then seals a new document and writes it
     * conditionally. Open and seal share the engine's KeyCache across calls, and the clock supplies
     * the time used for merging and for the written document. Sync state (sync id, seq) is read fresh
     * each round and is saved only after a successful write or when the file already matches.
     */
    // ---- sync exchange ----------------------------------------------------------------

    /**
     * One sync exchange: read the sync file and the extra copies at its location, merge them with
     * the local vault, apply the result locally and write it back. A failed conditional write starts
     * a new round; after four rounds the exchange gives up.
     */
    private suspend fun exchange(vaultId: String, provider: SyncProvider, passphrase: String, firstSync: Boolean): MutableList<String> {
        val maxRounds = 4
        var round = 0
        // Each round rereads state, the file and the extras, so a retry after a lost write merges
        // against the newer file.
        while (true) {
            // round grows only when a write is not OK, so this throws after four failed writes.
            if (round >= maxRounds) {
                throw KeelException("SYNC_CONFLICT", "Another device kept writing at the same time. Keel will try again shortly.")
            }
            val notices = ArrayList<String>()
            val state = store.syncState(vaultId)
            val remote = provider.read()
            val opened: SyncContainer.Opened? =
                if (remote != null) openRemote(remote.text, passphrase, state, provider.location) else null
            // The stored sync id wins, then the file's id, then a new one. On a first sync with no
            // file this creates the id that extras must match and that seal uses.
            val syncId = state.syncId ?: opened?.syncId ?: SyncContainer.newSyncId()
            val localSeq = state.seq ?: 0L
            // A missing file or a document without seq counts as 0.
            val remoteSeq = opened?.doc?.seq ?: 0L

            // A v2 file whose seq is behind ours went back to an older copy: it is not applied,
            // and this device's data is written back.
            val rolledBack = opened != null && opened.version >= 2 && remoteSeq < localSeq
            if (rolledBack) {
                val writtenAt = opened!!.doc.writtenAt
                val writtenOn =
                    if (writtenAt > 0) DateFormat.getDateTimeInstance().format(Date(writtenAt))
                    else "an earlier date"
                notices.add(
                    "The sync file went back to an older copy (written $writtenOn). Keel did not apply it, " +
                        "kept this device's newer data and wrote it back. If someone restored an old copy " +
                        "on purpose, re-add what they expected from that copy by hand.",
                )
            }
            // On rollback the file's entities and metadata are ignored and unchanged stays false.
            // For example, with local seq 7 and file seq 5, a new file with seq 8 is written.
            val baseDoc = if (!rolledBack && opened != null) opened.doc else null

            // Extra copies at the location that open with this passphrase and sync id.
            val extras = ArrayList<Pair<String, PortableDoc>>()
            for ((name, text) in provider.extras()) {
                val extra = runCatching {
                    SyncContainer.open(text, ContainerFormat.SYNC, passphrase, keys, syncId)
                }.getOrNull()
                // Copies that fail to open or carry another sync id are skipped. Version 1 copies
                // count only while this device has no sync id and the main file is not version 2.
                if (extra != null &&
                    (extra.version >= 2 || state.syncId == null && (opened == null || opened.version != 2))
                ) {
                    extras.add(name to extra.doc)
                }
            }

            val rejected = ArrayList<JsonObject>()
            val reasons = LinkedHashSet<String>()
            // rejected and reasons are passed to accept for every replica, so they build up across
            // the base document and all extras.
            val replicas = (listOfNotNull(baseDoc) + extras.map { it.second }).map { doc ->
                Merge.Replica(acceptIncoming(store, vaultId, rejected, reasons, doc.entities), doc.purged)
            }
            if (rejected.isNotEmpty()) {
                // Distinct ids are counted, so a record refused in both the file and an extra
                // counts once, and entries without an id are not counted.
                val count = rejected.mapNotNull { EntityCodec.id(it) }.toSet().size
                val noun = if (count == 1) "record" else "records"
                val verb = if (count == 1) "was" else "were"
                notices.add("$count $noun from the sync file $verb not applied on this device: ${reasons.joinToString("; ")}.")
            }

            val now = clock()
            // Local entities first so a fresher-or-equal local value survives ties.
            val merged = Merge.mergeReplicas(listOf(localReplica(store, vaultId)) + replicas, now)

            val record = store.vaultRecord(vaultId) ?: throw KeelException("NO_VAULT", "That vault no longer exists.")
            // On a first sync the file's metadata is taken as is. Otherwise the local record is
            // merged with the file's metadata, and each extra's metadata is then merged in the
            // order it was listed.
            var meta = if (firstSync && baseDoc != null) {
                baseDoc.vault
            } else {
                Merge.mergeVaultMeta(portableMeta(record), baseDoc?.vault)
            }
            for (pair in extras) {
                meta = Merge.mergeVaultMeta(meta, pair.second.vault)
            }

            // Merge with a fresh local snapshot so changes made while the exchange ran are kept.
            val applied = Merge.mergeReplicas(
                listOf(localReplica(store, vaultId), Merge.Replica(merged.entities, merged.purged)),
                now,
            )
            // Tagging the change as SYNC marks it as coming from this exchange.
            store.replaceEntities(vaultId, applied.entities, ChangeSource.SYNC, applied.purged)
            // Any type other than "shared" becomes PERSONAL, and a null memberCredentials becomes
            // false.
            store.applyVaultRecord(
                vaultId,
                meta.name,
                if (meta.type == "shared") VaultType.SHARED else VaultType.PERSONAL,
                meta.color,
                meta.memberCredentials == true,
                meta.updatedAt,
            )

            // Rejected records stay in the file that is written back.
            val result = Merge.mergeReplicas(
                listOf(localReplica(store, vaultId), Merge.Replica(applied.entities, applied.purged), Merge.Replica(rejected)),
                now,
            )

            val remoteMeta = baseDoc?.vault
            // Nothing to write when the file already holds exactly this state.
            val unchanged = if (baseDoc != null) {
                // Requiring version 2 means an older file is always rewritten. Requiring no extras
                // means a write happens whenever extras exist, so they get dropped.
                opened!!.version >= 2 && extras.isEmpty() &&
                    Merge.sameEntities(baseDoc.entities, result.entities) &&
                    Merge.mergePurged(baseDoc.purged) == result.purged &&
                    remoteMeta?.name == meta.name &&
                    remoteMeta?.color == meta.color &&
                    remoteMeta?.type == meta.type &&
                    (remoteMeta?.memberCredentials == true) == (meta.memberCredentials == true) &&
                    remoteMeta?.updatedAt == meta.updatedAt
            } else {
                false
            }
            if (unchanged) {
                // Seq becomes the larger of the two without an increment, and writtenAt takes
                // the file's writtenAt because nothing new is written.
                store.setSyncState(
                    vaultId,
                    store.syncState(vaultId).copy(
                        syncId = syncId,
                        seq = maxOf(localSeq, remoteSeq),
                        writtenAt = baseDoc!!.writtenAt,
                    ),
                )
                return notices
            }

            assertNoCredentialLeak(vaultId, result.entities, baseDoc?.entities)
            // With local seq 7 and file seq 9, the written document gets seq 10.
            val seq = maxOf(localSeq, remoteSeq) + 1L
            // The file's vault id and extra fields are kept when present, so local metadata does
            // not replace them.
            val outMeta = meta.copy(id = remoteMeta?.id ?: meta.id, extra = remoteMeta?.extra ?: meta.extra)
            val doc = PortableDoc(
                2,
                outMeta,
                result.entities,
                now,
                writer,
                seq,
                result.purged.takeIf { it.isNotEmpty() },
                baseDoc?.extra ?: emptyMap(),
            )
            // Reuse the file's KDF parameters only if they are at least as strong as the current cost.
            val kdf = opened?.kdf?.takeIf { it.n >= kdfCost.n && it.r >= kdfCost.r }
            val text = SyncContainer.seal(doc, ContainerFormat.SYNC, passphrase, kdf, kdfCost, keys, syncId = syncId)
            // The write is conditioned on the version read this round. A file changed since then
            // gives a non-OK result and another round.
            if (provider.write(text, remote?.version) == WriteResult.OK) {
                store.setSyncState(
                    vaultId,
                    store.syncState(vaultId).copy(syncId = syncId, seq = seq, writtenAt = now),
                )
                // Extras are dropped only after the write succeeds, because their merged content
                // is now in the new file.
                if (extras.isNotEmpty()) {
                    provider.dropExtras(extras.map { it.first })
                }
                return notices
            }
            // Another device wrote in between; start a new round.
            round++
        }
    }

    /*
     * Prepares vault data for a sync through a shared VaultStore. Incoming remote entries are split by
     * the store's reject reasons. The local replica is built from the store's raw entities and purge
     * markers. Outgoing entries are checked against the remote copy so that no private credential is
     * uploaded while the vault protects credentials. The credential guard has to run before any write,
     * because it is the step that stops the sync.
     */

    // MARK: - Guards

    /**
     * Throws before any payload leaves the device if, while the vault protects credentials, it carries a private
     * credential of a host or group that differs from the value already in the remote copy.
     *
     * The message is fixed and never contains the credential itself.
     *
     * @param raw the entities about to be written, as bare entries
     * @param remote the entries already in the remote copy, or null when there are none
     * @throws dev.keel.core.KeelException when a private credential would leave the device
     */
    private fun assertNoCredentialLeak(vaultId: String, raw: List<JsonObject>, remote: List<JsonObject>?) {
        // Credentials are only guarded when the vault keeps them on this device.
        if (!store.credentialsProtected(vaultId)) return
        // The remote entries keyed by entity id. An entity the remote has not seen has no credentials, so a first push
        // with one counts as a leak.
        val cloud = remote.orEmpty().associateBy { EntityCodec.id(it) }
        // The first offending field ends the whole check, so a payload with several leaks still
        // raises one exception.
        for (entry in raw) {
            if (EntityCodec.isDeleted(entry)) continue // deleted entries are not checked
            // Only host and group entries are checked.
            val kind = EntityCodec.kindName(entry)
            if (kind != "host" && kind != "group") continue
            val host = entry["ssh"] as? JsonObject ?: continue
            // This is null when the remote has no entry with this id or its ssh value is not an
            // object. In that case every non-empty credential field counts as a leak.
            val remoteHost = cloud[EntityCodec.id(entry)]?.get("ssh") as? JsonObject
            for (key in CREDENTIAL_FIELDS) {
                // An absent field is skipped, but an explicit JSON null still reaches the remote
                // comparison.
                val value = host[key] ?: continue
                // An empty string carries no credential.
                if (value is JsonPrimitive && value.isString && value.content.isEmpty()) continue

                // A value identical to the one already in the remote copy is not a new upload.
                if (value == remoteHost?.get(key)) continue
                // Throwing here keeps the payload from being written at all.
                throw KeelException("CREDENTIAL_LEAK", "Keel stopped this sync: it would have uploaded your private credentials to a vault where they are kept on this device. Nothing was written. Check the vault's credential setting.")
            }
        }
    }

    /*
     * SyncEngine sets up syncing for each vault on top of a VaultStore and a SyncProviderFactory, and
     * keeps each vault's latest SyncStatus in a state flow keyed by vault id. configure needs an
     * unlocked store and an existing vault. It checks the target through a provider, then writes the
     * config, passphrase and a fresh or trimmed sync state. It ends by handing off to syncVault or
     * createMemberKeys, or by setting a status directly.
     */
    /**
     * Configure sync for a vault: persist the config and sync passphrase, then
     * (unless disabled) run an immediate sync.
     *
     * With [memberKeys], a shared vault is switched to member keys instead of a
     * sync passphrase: an existing members file at the target is adopted,
     * otherwise new member keys are created.
     */
    suspend fun configure(
        vaultId: String,
        config: SyncConfig,
        passphrase: String?,
        memberKeys: Boolean = false,
    ): SyncStatus {
        if (!store.isUnlocked()) throw VaultLockedException()
        val rec =
            store.vaultRecord(vaultId) ?: throw KeelException("NO_VAULT", "That vault does not exist.")
        val current = rec.meta.sync

        // Member-key mode for shared vaults.
        if (memberKeys && config !is SyncConfig.None) {
            if (rec.meta.type != VaultType.SHARED) {
                throw KeelException(
                    "NOT_SHARED",
                    "Member keys are for shared vaults. Your personal vault syncs with its passphrase.",
                )
            }
            // The provider is created and read before any store write, so a rejected target leaves
            // the stored config untouched.
            val provider = providers.create(config) ?: throw KeelException(
                "INVALID",
                "This sync method is not available on Android. Use a folder or WebDAV.",
            )
            // An existing file at the target must already be a members file (version 3).
            val doc = provider.read()
            // A null doc means nothing is at the target yet, so new member keys are created; a doc
            // that peeks as version 2 is rejected.
            if (doc != null && MembersContainer.peekVersion(doc.text) != 3) {
                throw KeelException(
                    "PASSPHRASE_REQUIRED",
                    "The file there is protected with a sync passphrase. Join it with the passphrase first; then you can move it to member keys.",
                )
            }
            // The Keel ID is ensured before the config is written, named by the current
            // defaultKeelIdName supplier.
            store.ensureKeelId(defaultKeelIdName())
            // The config, passphrase and state change together under the vault's lock.
            lock(vaultId).withLock {
                store.setSyncConfig(vaultId, config, null)
                store.forgetSyncPassphrase(vaultId)
                store.setSyncState(vaultId, SyncStateRecord())
            }
            // Adopt an existing members file, otherwise create new member keys.
            return if (doc != null) setStatus(noPassphraseStatus(vaultId, config))
            else createMemberKeys(vaultId)
        }

        if (config !is SyncConfig.None) {
            if (providers.create(config) == null) {
                throw KeelException(
                    "INVALID",
                    "This sync method is not available on Android. Use a folder or WebDAV.",
                )
            }
            // An empty string fails here too, so a null passphrase is the only way to keep the
            // stored one.
            if (passphrase != null && passphrase.length < 8) {
                throw KeelException("WEAK_PASSWORD", "Use at least 8 characters for the sync passphrase.")
            }
            // Null is accepted only when the store already holds a passphrase for this vault.
            if (passphrase.isNullOrEmpty() && store.syncPassphrase(vaultId) == null) {
                throw KeelException(
                    "PASSPHRASE_REQUIRED",
                    "Choose a sync passphrase. Every device that syncs this vault needs the same passphrase.",
                )
            }
        }

        val configChanged = current != config
        // With an unchanged config, the state is reset only when a members vault gets a new passphrase.
        val resetSyncState = configChanged || (isMembers(vaultId) && !passphrase.isNullOrEmpty())
        store.setSyncConfig(vaultId, config, passphrase)
        if (resetSyncState) {
            // Start over with fresh sync state.
            store.setSyncState(vaultId, SyncStateRecord())
        }

        // None drops the vault's status entry before setting DISABLED, and skips the provider
        // checks above.
        if (config is SyncConfig.None) {
            _status.update { it - vaultId }
            return setStatus(SyncStatus(vaultId, SyncState.DISABLED))
        }
        // Any other config runs a sync at once and returns its status.
        return syncVault(vaultId)
    }

    /*
     * Two stateless helpers for sync payloads and errors. One removes SSH credential fields from host and group entity JSON. The
     * other turns a sync failure into a message for the user.
     */

    /**
     * These helpers need no engine instance or state, so callers can use them directly.
     */
    companion object {
        /** Quiet period after a local change before a sync runs (ms). */
        const val SYNC_AFTER_CHANGE_MS = 5_000L

        /** Background sync interval (ms). */
        const val SYNC_INTERVAL_MS = 120_000L

        private const val MAX_ATTEMPTS = 4

        /**
         * The private credential fields of a host's or group's `ssh` block. While the vault protects credentials, a sync
         * stops rather than upload one of them.
         *
         * The "unchanged" check compares the local value against the value ALREADY IN THE REMOTE copy, not against what
         * the database stores for the field.
         */
        private val CREDENTIAL_FIELDS = listOf("username", "password", "keyId", "identityId")

        /**
         * Splits [incoming] by [VaultStore.syncRejectReason]: rejected entries go to [rejected] with their reason added to
         * [codes], and the accepted ones are returned.
         */
        private fun acceptIncoming(
            store: VaultStore,
            vaultId: String,
            rejected: MutableList<JsonObject>,
            codes: LinkedHashSet<String>,
            incoming: List<JsonObject>,
        ): List<JsonObject> {
            val accepted = mutableListOf<JsonObject>()
            // Accepted and rejected entries keep their incoming order.
            for (raw in incoming) {
                val reason = store.syncRejectReason(vaultId, raw)
                if (reason == null) {
                    accepted.add(raw)
                } else {
                    rejected.add(raw)
                    // Because codes is a LinkedHashSet, a repeated reason is stored once, in
                    // first-seen order. For example, three entries with two rejected for the same
                    // reason give two rejected entries and one code.
                    codes.add(reason)
                }
            }
            return accepted
        }

        /** The vault's own entities and purge markers, as raw entries. */
        private fun localReplica(store: VaultStore, vaultId: String): Merge.Replica = Merge.Replica(
            store.rawEntities(vaultId),
            store.rawPurged(vaultId),
        )

        /** Copy [o] with its SSH credential fields removed (hosts/groups only; no-op otherwise).
         *  Only an object that actually contains an `ssh` block with a credential field is
         *  rewritten, preserving everything else verbatim; an `ssh` block left empty is dropped. */
        fun stripCredentials(o: JsonObject): JsonObject {
            // Any kind other than host or group is returned as the same instance.
            if (EntityCodec.kindName(o) !in setOf("host", "group")) return o
            val ssh = o["ssh"] as? JsonObject ?: return o
            // When there is nothing to strip, the original object is returned rather than a copy.
            if (CREDENTIAL_FIELDS.none { ssh.containsKey(it) }) return o
            val newSsh = JsonObject(ssh.filterKeys { it !in CREDENTIAL_FIELDS })
            return JsonObject(o.toMutableMap<String, JsonElement>().also {
                // For example, an ssh block of {"username":"u","port":22} becomes {"port":22},
                // while {"password":"p"} leaves an empty block, so the ssh key is removed.
                if (newSsh.isEmpty()) it.remove("ssh") else it["ssh"] = newSsh
            })
        }

        /** A user-facing message for [e]; format errors are prefixed with [location] when given. */
        fun describeError(e: Throwable, location: String?): String = when (e) {
            is WrongPassphraseException ->
                "The sync passphrase does not match the one ${location ?: "the sync file"} was " +
                    "encrypted with. Enter the passphrase used on your other devices."
            is VaultMismatchException -> e.message
            is SyncFormatException -> (location?.let { "$it: " } ?: "") + e.message
            is KeelException -> e.message
            else -> e.message ?: e.javaClass.simpleName
        }
    }
}
