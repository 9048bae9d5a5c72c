/*
 * Separates SSH credential fields from other settings and merges them back: splitCredentials
 * yields stripped settings plus an overlay, and overlayOnto reapplies the overlay onto a base.
 *
 * Keeps an encrypted vault on disk as one meta file plus one data file per vault, and publishes
 * what is unlocked as observable flows. Reading a data file parses the outer JSON, checks its
 * format and vault id, decrypts it with the key and the vault's AAD, and builds an entity map
 * keyed by id. Writing runs the other way: a backup copy first, then an atomic replace. The
 * volatile `open` field is the shared state. When it is null the store counts as locked, and each
 * publish rebuilds the snapshot and the status from it.
 *
 * Keeps the vault either open, as an in-memory snapshot holding the raw key, or closed, and
 * creates a new vault on first setup. setup runs under the mutex on the IO dispatcher, writes the
 * personal vault's data and the meta file, then installs the Open snapshot and notifies lock and
 * change listeners.
 *
 * Unlocks an encrypted set of vaults. The caller's KeyWrapper unwraps a 32-byte root key from the
 * protector of the same kind, and that key decrypts the metadata body under the fixed label
 * "keel/meta/v1". Each listed vault's records and tombstones are then loaded. Everything runs
 * under one mutex on the IO dispatcher, and the decoded state lives only in the volatile open
 * field, which stays null until unlocking succeeds. Deleted records past the retention cutoff
 * become tombstones, only the affected vaults are rewritten, and the lock and change flows are
 * then notified.
 *
 * Keeps the unlocked vault's key and body in memory and runs every change to its files under one
 * mutex. The suspend methods take the mutex, switch to the IO dispatcher, check whether the vault
 * is open, do their work and finish with refreshStatus. lock skips the mutex and tells listeners
 * through the two shared flows.
 *
 * Holds the unlocked vault state in `open` and serves reads and edits against it. Most reads call
 * requireOpen first, so they throw VaultLockedException while the vault is locked. Entity lookups
 * go through `index`, which maps an entity id to the id of the vault that owns it, and then
 * through `data`, which holds the raw JSON records of each vault. Sync-record edits run inside
 * `transact` blocks and write only to the personal vault. Records from sync are checked by
 * syncRejectReason before they are applied.
 *
 * Keeps the unlocked vault's decrypted working set in one volatile field and sends every change
 * through a single mutex-guarded transaction on the IO dispatcher. Mutators edit a Tx view of that
 * set. Transact then rewrites only the dirty category files, rewrites the header if metadata
 * changed, swaps in a rebuilt working set and emits one change event. Reads use the current state
 * without locking and give null or empty results while locked, except rawEntities, which requires
 * an open vault.
 *
 * Keeps vault records in `body.vaults` and each vault's raw JSON entities in `data`, and changes
 * them only inside `transact` blocks tagged with a `ChangeSource`. Entity writes go through
 * `upsertAll`, which prepares, validates (except for sync), stores and decodes each entity back
 * for the caller. Vault changes replace the vault's record and add the vault to `dirty`; changes
 * to the vault list also set `metaDirty`. Sync-sourced calls skip validation, and
 * `applyVaultRecord` keeps the stamp it is given rather than minting one.
 *
 * VaultStore keeps one unlocked session in memory and changes it only through transactions: each
 * write runs a block against a Tx that works on copies of the session's maps. Tx edits records
 * with put, finds live ones with liveRaw and gives new timestamps with stamp, so a changed record
 * always gets a newer updatedAt than the one it replaces. Touched vaults are collected in dirty,
 * and meta body changes are flagged with metaDirty. Moves leave tombstones behind, and sync
 * replacements drop records at or below their vault's purge horizons. The typed readers filter
 * all() by class.
 *
 * Tx applies one write over the registry body and the per-vault record maps. prepare checks an
 * incoming entity against its live record and fills in its vault, id and timestamps. In
 * member-credential vaults it keeps this device's credentials in the overlay map rather than in
 * the record. delete works through a queue of ids: it tombstones each record, then cascades to or
 * rewrites every record that refers to it, and unlinks overlays. setMemberCredentials flips a
 * vault's flag and moves host and group credentials into or out of overlays.
 */
package dev.keel.core.vault

import dev.keel.core.KeelException
import dev.keel.core.VaultLockedException
import dev.keel.core.WrongSecretException
import dev.keel.core.keys.KnownHosts
import dev.keel.core.members.KeelIdSecret
import dev.keel.core.members.KeelIds
import dev.keel.core.model.EntityCodec
import dev.keel.core.model.EntityKind
import dev.keel.core.model.FieldValidation
import dev.keel.core.model.Group
import dev.keel.core.model.Host
import dev.keel.core.model.Identity
import dev.keel.core.model.JsJson
import dev.keel.core.model.KnownHost
import dev.keel.core.model.PortForward
import dev.keel.core.model.Snippet
import dev.keel.core.model.SshKey
import dev.keel.core.model.SshSettings
import dev.keel.core.model.SyncConfig
import dev.keel.core.model.VaultEntity
import dev.keel.core.model.VaultMeta
import dev.keel.core.model.VaultSnapshot
import dev.keel.core.model.VaultStatus
import dev.keel.core.model.VaultType
import dev.keel.core.model.Workspace
import dev.keel.core.model.keelJson
import dev.keel.core.sftp.SyncRecord
import dev.keel.core.sync.Merge
import dev.keel.core.sync.PortableDoc
import dev.keel.core.sync.SyncEngine
import java.io.File
import java.time.Instant
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray

/**
 * Splits the credential fields (username, password, key id, identity id) of [ssh] into a
 * [CredOverlay], keeping only non-empty values. The remaining settings are returned with
 * those fields cleared, or null if nothing else is set.
 */
internal fun splitCredentials(ssh: SshSettings?): Pair<SshSettings?, CredOverlay> {
    if (ssh == null) return null to CredOverlay()
    val overlay = CredOverlay(
        username = ssh.username?.takeIf { it.isNotEmpty() },
        password = ssh.password?.takeIf { it.isNotEmpty() },
        keyId = ssh.keyId?.takeIf { it.isNotEmpty() },
        identityId = ssh.identityId?.takeIf { it.isNotEmpty() },
    )
    // With all four fields cleared, equality with default SshSettings shows that only credentials
    // were set.
    val stripped = ssh.copy(username = null, password = null, keyId = null, identityId = null)
    // If nothing remains, drop the whole block.
    return (if (stripped == SshSettings()) null else stripped) to overlay
}

internal fun overlayOnto(ssh: SshSettings?, o: CredOverlay): SshSettings {
    val base = ssh ?: SshSettings()
    // Overlay values win, and a null overlay field keeps the base value, so an empty-string
    // credential dropped by the split comes back as null.
    return base.copy(
        username = o.username ?: base.username,
        password = o.password ?: base.password,
        keyId = o.keyId ?: base.keyId,
        identityId = o.identityId ?: base.identityId,
    )
}

/**
 * The on-disk vault.
 *
 * Layout under [dir]:
 *  - `meta.json`            protectors plus the encrypted meta body
 *  - `data-<vaultId>.json`  one encrypted file per vault
 *  - `backups/`             rolling copies of both
 *
 * Reads are served from the in-memory [Open] after unlock. Files are written atomically.
 */
class VaultStore(
    val dir: File,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val minPasswordLength: Int = 8,
    editorName: String? = null,
) {
    @Volatile
    var editorName: String? = editorName

    // Null means locked. Readers copy it into a local once, so one call never sees it change
    // partway through.
    @Volatile private var open: Open? = null

    private val mutex = Mutex()

    // The default reads as not initialized, locked, with no unlock kinds and no vaults, until
    // refreshStatus replaces it.
    private val _status = MutableStateFlow(VaultStatus(false, true, emptyList(), emptyList()))

    /** Lock state and the list of vaults. */
    val status: StateFlow<VaultStatus> = _status.asStateFlow()

    private val _snapshot = MutableStateFlow(VaultSnapshot())
    /** In-memory vault contents for the UI. Empty while locked. */
    val snapshot: StateFlow<VaultSnapshot> = _snapshot.asStateFlow()

    // Extra buffer room lets emitters run ahead of slow collectors by up to 64 events before
    // `emit` suspends; with no subscribers, events are dropped.
    private val _changes = MutableSharedFlow<ChangeInfo>(extraBufferCapacity = 64)
    /** Change events. */
    val changes: SharedFlow<ChangeInfo> = _changes.asSharedFlow()

    private val _locks = MutableSharedFlow<Boolean>(extraBufferCapacity = 8)
    /** Lock transitions. */
    val lockEvents: SharedFlow<Boolean> = _locks.asSharedFlow()

    init {
        // Construction never fails because of the disk; if the status refresh throws, the default
        // status stays in place.
        runCatching { refreshStatus() }
    }

    val metaFile: File get() = File(dir, "meta.json")

    val backupDir: File get() = File(dir, "backups")

    fun dataFile(vaultId: String): File {
        // Only 1 to 64 letters, digits, underscores or hyphens are allowed, so an id such as
        // "../x" or "a.b" is rejected before it can shape a file path.
        if (!Regex("^[A-Za-z0-9_-]{1,64}$").matches(vaultId)) {
            throw KeelException("INVALID", "Invalid vault id $vaultId")
        }
        return File(dir, "data-$vaultId.json")
    }

    // This only builds the exception; callers throw it. The message tells the user the file was
    // left unchanged and points to the backup folder.
    private fun corrupt(file: File, detail: String) = KeelException(
        "VAULT_CORRUPT",
        "The vault file ${file.name} is damaged ($detail). Keel has not changed it. " +
            "Restore the newest copy from ${backupDir.path} or import a backup.",
    )

    private fun readMeta(): MetaFile? {
        val text = FileUtil.readTextOrNull(metaFile) ?: return null
        val file = try {
            keelJson.decodeFromString(MetaFile.serializer(), text)
        } catch (e: Exception) {
            throw corrupt(metaFile, "not valid JSON")
        }
        // The format must match META_FORMAT and there must be at least one protector; otherwise
        // the file is reported as corrupt, not as too new.
        if (file.format != META_FORMAT || file.protectors.isEmpty()) throw corrupt(metaFile, "unexpected format")
        // Versions 0 and 1 are accepted. Anything higher gets its own error code, so newer files
        // are not mistaken for damaged ones.
        if (file.version > 1) {
            throw KeelException("VAULT_TOO_NEW", "This vault was written by a newer version of Keel. Update Keel to open it.")
        }
        return file
    }

    private fun writeMeta(protectors: List<Protector>, dek: ByteArray, body: MetaBody) {
        val plaintext = keelJson.encodeToString(MetaBody.serializer(), body).toByteArray(Charsets.UTF_8)
        val envelope = Crypto.encrypt(dek, plaintext, META_AAD)
        val file = MetaFile(format = META_FORMAT, version = 1, protectors = protectors, body = envelope)
        // The backup runs before the replace, so the previous meta file survives even if the new
        // write is interrupted.
        FileUtil.rollingBackup(metaFile, backupDir, clock())
        FileUtil.atomicWrite(metaFile, keelJson.encodeToString(MetaFile.serializer(), file).toByteArray(Charsets.UTF_8))
    }

    /** Writes one vault's data file. [purged] is embedded (encrypted) next to the entities. */
    private fun writeData(vaultId: String, dek: ByteArray, records: Collection<JsonObject>, purged: Map<String, Long> = emptyMap()) {
        // An empty ledger leaves the key out, so the plaintext is `{"entities":[...]}`; a ledger
        // {"a": 5} adds `,"purged":{"a":5}`. readData treats a missing key as empty.
        val purgedField = if (purged.isEmpty()) "" else {
            ",\"purged\":" + JsJson.stringify(JsonObject(purged.mapValues { (_, ts) -> JsonPrimitive(ts) }))
        }
        val plaintext = "{\"entities\":" + JsJson.stringify(JsonArray(records.toList())) + purgedField + "}"
        // The AAD carries the vault id, the same value readData passes to decrypt.
        val envelope = Crypto.encrypt(dek, plaintext.toByteArray(Charsets.UTF_8), dataAad(vaultId))
        val file = dataFile(vaultId)
        FileUtil.rollingBackup(file, backupDir, clock())
        FileUtil.atomicWrite(
            file,
            keelJson.encodeToString(DataFile.serializer(), DataFile(DATA_FORMAT, 1, vaultId, envelope)).toByteArray(Charsets.UTF_8),
        )
    }

    /** Returns the live entities by id and the decrypted purge ledger. */
    private fun readData(vaultId: String, dek: ByteArray): Pair<Map<String, JsonObject>, Map<String, Long>> {
        val file = dataFile(vaultId)
        // A missing data file is a vault with no entities and no purges, not an error.
        val text = FileUtil.readTextOrNull(file) ?: return emptyMap<String, JsonObject>() to emptyMap()
        val parsed = try {
            keelJson.decodeFromString(DataFile.serializer(), text)
        } catch (e: Exception) {
            throw corrupt(file, "not valid JSON")
        }
        // The clear-text vaultId must equal the requested id. This stops one vault's file from
        // being loaded as another's.
        if (parsed.format != DATA_FORMAT || parsed.vaultId != vaultId) throw corrupt(file, "unexpected format")
        val plaintext = try {
            Crypto.decrypt(dek, parsed.body, dataAad(vaultId))
        } catch (e: DecryptException) {
            throw corrupt(file, "integrity check failed")
        }
        val (purged, records) = try {
            // A top level that is not an object fails this cast, and the catch below reports it as
            // unreadable contents.
            val envelope = keelJson.parseToJsonElement(String(plaintext, Charsets.UTF_8)) as JsonObject
            val purged = PortableDoc.parsePurged(envelope["purged"]) ?: emptyMap()
            val records = envelope["entities"]?.jsonArray ?: JsonArray(emptyList())
            purged to records
        } catch (e: Exception) {
            throw corrupt(file, "unreadable contents")
        } finally {
            // The decrypted bytes are zeroed whether parsing succeeded or failed.
            plaintext.fill(0)
        }
        val entities = LinkedHashMap<String, JsonObject>()
        for (el in records) {
            // Elements that are not objects or have no id are skipped. If an id appears twice, the
            // later record's value wins.
            val obj = el as? JsonObject ?: continue
            entities[EntityCodec.id(obj) ?: continue] = obj
        }
        return entities to purged
    }

    // Only the meta file decides this; data files alone do not count.
    fun isInitialized(): Boolean = metaFile.isFile

    fun isUnlocked(): Boolean = open != null

    /** Unlock-method kinds for lock-screen rendering. Works while locked. */
    fun protectorKinds(): List<String> = runCatching { readMeta()?.protectors?.map { it.kind } }.getOrNull() ?: emptyList()

    private fun refreshStatus() {
        val current = open
        val kinds = protectorKinds()
        _status.value = VaultStatus(
            isInitialized(),
            current == null,
            kinds,
            current?.body?.vaults?.map { it.meta } ?: emptyList(),
        )
    }

    private fun publish() {
        val current = open
        _snapshot.value = if (current == null) {
            VaultSnapshot()
        } else {
            buildSnapshot(current)
        }
        // The status is refreshed after the snapshot, so the two flows agree on lock state and the
        // vault list.
        refreshStatus()
    }

    /** Live entities with their vault's credential overlay applied. */
    private fun buildSnapshot(o: Open): VaultSnapshot {
        val entities = mutableListOf<VaultEntity>()
        for ((vaultId, map) in o.data) {
            for (obj in map.values) {
                // Tombstoned records stay in `data` for sync but are kept out of the UI snapshot.
                if (EntityCodec.isDeleted(obj)) continue
                if (o.index[EntityCodec.id(obj)] != vaultId) continue // the entity is indexed under another vault
                val entity = EntityCodec.decode(obj, vaultId) ?: continue
                entities += view(o.body, entity) ?: continue
            }
        }
        // Vault metadata comes from the decrypted meta body, in its stored order.
        return VaultSnapshot(o.body.vaults.map { it.meta }, entities)
    }

    /** Applies the secret overlay for one entity. */
    private fun view(body: MetaBody, e: VaultEntity): VaultEntity? {
        // An entity with no overlay is returned as it is. Only Host and Group take overlay values
        // into their ssh field; other kinds ignore an overlay.
        val overlay = body.overlays[e.id] ?: return e
        return when (e) {
            is Host -> e.copy(ssh = overlayOnto(e.ssh, overlay))
            is Group -> e.copy(ssh = overlayOnto(e.ssh, overlay))
            else -> e
        }
    }


    /**
     * Creates a new vault protected by [wrapper], holding one empty "personal"
     * vault, and leaves it open. Fails if a vault already exists on this device.
     */
    suspend fun setup(wrapper: KeyWrapper): Boolean = mutex.withLock {
        withContext(Dispatchers.IO) {
            // Refuses to overwrite an existing vault's metadata.
            if (metaFile.isFile) {
                throw KeelException("ALREADY_INITIALIZED", "A vault already exists. Unlock it instead.")
            }
            if (wrapper is PasswordKeyWrapper) checkPassword(wrapper.passwordLength)
            val dek = Crypto.randomBytes(32)
            val now = clock()
            val body = MetaBody(
                vaults = listOf(VaultRecord(VaultMeta("personal", "Personal", VaultType.PERSONAL), now)),
            )
            val kind = wrapper.kind
            val wrapped: JsonObject = wrapper.wrap(dek)
            val protector = Protector(kind, wrapped)
            // Data is written before meta, and the snapshot is set only after both writes return.
            writeData("personal", dek, emptyList())
            writeMeta(listOf(protector), dek, body)
            open = Open(dek, body, mapOf("personal" to emptyMap()), emptyMap(), emptyMap())
            publish()
            _locks.tryEmit(true)
            _changes.tryEmit(ChangeInfo(setOf("personal"), ChangeSource.LOCAL))
        }
    }

    suspend fun unlock(wrapper: KeyWrapper): Unit = mutex.withLock {
        withContext(Dispatchers.IO) {
            // A second unlock on an already open store does nothing and emits no events.
            if (open != null) return@withContext
            val meta = readMeta() ?: throw KeelException("NOT_INITIALIZED", "No vault exists yet. Set one up first.")
            val protector =
                meta.protectors.find { it.kind == wrapper.kind }
                    ?: throw KeelException(
                        "NO_PROTECTOR",
                        "This vault cannot be unlocked with ${wrapper.kind}. " +
                            "Use ${meta.protectors.joinToString(" or ") { it.kind }}."
                    )
            val rootDek =
                try {
                    wrapper.unwrap(protector.data)
                } catch (e: KeelException) {
                    throw e
                } catch (e: Exception) {
                    throw WrongSecretException("The vault could not be unlocked (${e.message ?: e.javaClass.simpleName}).", e)
                }
            // Any key length other than 32 bytes is reported the same way as a wrong secret.
            if (rootDek.size != 32) {
                throw WrongSecretException()
            }
            var body: MetaBody
            try {
                body = keelJson.decodeFromString(MetaBody.serializer(), String(Crypto.decrypt(rootDek, meta.body, "keel/meta/v1"), Charsets.UTF_8))
            } catch (e: DecryptException) {
                // The root key is zeroed before each failure exit so it does not stay in memory.
                rootDek.fill(0)
                throw corrupt(metaFile, "integrity check failed")
            }
            // A missing "personal" vault is inserted first in the list with timestamp 0 and is then
            // loaded like the others.
            if (body.vaults.none { it.meta.id == "personal" }) {
                body = body.copy(
                        vaults =
                            listOf(
                                VaultRecord(VaultMeta("personal", "Personal"), 0L)
                            ) + body.vaults
                    )
            }
            val data = LinkedHashMap<String, Map<String, JsonObject>>()
            val tombstones = LinkedHashMap<String, Map<String, Long>>()
            try {
                for (record in body.vaults) {
                    val parsed = readData(record.meta.id, rootDek)
                    data[record.meta.id] = parsed.first
                    tombstones[record.meta.id] = parsed.second
                }
            } catch (e: Exception) {
                rootDek.fill(0)
                throw e
            }
            // Purge deleted records older than 90 days, keeping their latest timestamp as a tombstone.
            val cutoff = clock() - TOMBSTONE_TTL_MS
            val purgedVaults = HashSet<String>()
            for ((id, rows) in data.entries.toList()) {
                // A deleted record with no timestamp counts as 0 and is always purged.
                val gone = rows.values.filter { EntityCodec.isDeleted(it) && ((EntityCodec.updatedAt(it) ?: 0L) < cutoff) }
                if (gone.isNotEmpty()) {
                    val tomb = LinkedHashMap(tombstones[id] ?: emptyMap())
                    for (rec in gone) {
                        val intId = EntityCodec.id(rec)!!
                        // Keeps the newer timestamp when the id already has a tombstone.
                        tomb[intId] = maxOf(tomb[intId] ?: 0L, EntityCodec.updatedAt(rec) ?: 0L)
                    }
                    data[id] = LinkedHashMap(rows.filterValues { it !in gone })
                    tombstones[id] = tomb
                    purgedVaults.add(id)
                }
            }
            val index = buildIndex(data)
            // The open state is assigned before the purged vaults are written back, so it is in place
            // even if a write fails.
            open = Open(rootDek, body, data, index, tombstones)
            for (id in purgedVaults) {
                writeData(id, rootDek, data.getValue(id).values, tombstones.getValue(id))
            }
            publish()
            _locks.tryEmit(true)
            _changes.tryEmit(ChangeInfo(data.keys.toSet(), ChangeSource.LOCAL))
        }
    }

    public suspend fun startOver(now: Long = clock()): File =
        mutex.withLock {
            withContext(Dispatchers.IO) {
                if (open != null) throw KeelException("UNLOCKED", "The vault is open. Lock it first.")
                // Colons and dots become dashes, so a stamp ending T12:30:05.250Z gives a folder
                // name ending T12-30-05-250Z.
                val stamp = Instant.ofEpochMilli(now).toString().replace(Regex("[:.]"), "-")
                val target = File(dir, "set-aside-$stamp")
                // An existing folder with the same stamp is reused; mkdirs failing is an error
                // only when no such folder exists yet.
                if (!target.isDirectory && !target.mkdirs()) {
                    throw KeelException("IO", "Could not create ${target.name}.")
                }
                // Matches names such as data-abc.json; the character class rejects path
                // separators.
                val dataRe = Regex("^data-[^/\\\\]+\\.json$")
                // A null listing counts as empty, and the set-aside folder itself is skipped
                // because it is not a file.
                for (f in dir.listFiles() ?: emptyArray()) {
                    if (!f.isFile) continue
                    if (f.name != "meta.json" && !dataRe.matches(f.name)) continue
                    // Files moved before a failed rename stay in the target folder.
                    if (!f.renameTo(File(target, f.name))) throw KeelException("IO", "Could not move ${f.name} aside.")
                }
                refreshStatus()
                target
            }
        }

    /** Lock the vault: clear the DEK, emit the lock signal and an empty change. */
    public fun lock() {
        // Calling lock on a locked vault does nothing.
        val o = open ?: return
        open = null
        // The key array is zeroed in place, so anyone still holding it sees zeros.
        o.dek.fill(0)
        publish()
        _locks.tryEmit(false)
        _changes.tryEmit(ChangeInfo(emptySet(), ChangeSource.LOCAL))
    }

    /** Add an unlock path, replacing any protector of the same kind.
     * Password wrappers are checked before any wrapping is done.
     */
    public suspend fun addProtector(wrapper: KeyWrapper) {
        mutex.withLock {
            withContext(Dispatchers.IO) {
                val o = open ?: throw VaultLockedException()
                // lock zeroes o.dek without the mutex, so the work below uses a copy taken while
                // the vault is still open.
                val dek = o.dek.copyOf()
                if (open !== o) throw VaultLockedException()
                if (wrapper is PasswordKeyWrapper) checkPassword(wrapper.passwordLength)
                val m = readMeta() ?: throw KeelException("NOT_INITIALIZED", "No vault exists yet.")
                val entry = Protector(wrapper.kind, wrapper.wrap(dek))
                // Any protector of the same kind is dropped and the new one is appended last.
                writeMeta(
                    m.protectors.filterNot { it.kind == wrapper.kind } + entry,
                    dek,
                    o.body
                )
                refreshStatus()
            }
        }
    }

    /** Remove an unlock path. Refuses to strand the vault with no way in. */
    public suspend fun removeProtector(kind: String) {
        mutex.withLock {
            withContext(Dispatchers.IO) {
                val o = open ?: throw VaultLockedException()
                // A copy of the key, as in addProtector.
                val dek = o.dek.copyOf()
                if (open !== o) throw VaultLockedException()
                val m = readMeta() ?: throw KeelException("NOT_INITIALIZED", "No vault exists yet.")
                val remaining = m.protectors.filterNot { it.kind == kind }
                // Removing a kind that is not present still rewrites the metadata unchanged.
                if (remaining.isEmpty()) throw KeelException("INVALID", "Keep at least one way to unlock the vault.")
                writeMeta(remaining, dek, o.body)
                refreshStatus()
            }
        }
    }

    /**
     * Replaces the master password. The current password is verified first by
     * unwrapping the key with it (when a password protector exists); the
     * unwrapped key is wiped right away.
     */
    suspend fun changePassword(current: String, newPassword: String, cost: ScryptCost = ScryptCost.STRONG) {
        // The meta is read on the IO dispatcher. A null result means no vault exists, so the call
        // fails with NOT_INITIALIZED before any password is checked.
        val meta = withContext(Dispatchers.IO) { readMeta() }
            ?: throw KeelException("NOT_INITIALIZED", "No vault exists yet.")
        // Only the first protector of kind "password" is used to verify the current password.
        val protector = meta.protectors.firstOrNull { it.kind == "password" }
        if (protector != null) {
            try {
                // The key returned by unwrap is only a proof that the password is right. A
                // WrongSecretException from unwrap is rethrown with a message that names the
                // current password.
                PasswordKeyWrapper(current, cost).unwrap(protector.data).fill(0)
            } catch (e: WrongSecretException) {
                throw WrongSecretException("The current master password is not correct.")
            }
        }
        addProtector(PasswordKeyWrapper(newPassword, cost))
    }

    /**
     * Compares a length against minPasswordLength. For example, with a minimum of 12, a length of
     * 11 throws WEAK_PASSWORD and a length of 12 passes.
     */
    private fun checkPassword(len: Int) {
        if (len < minPasswordLength) {
            throw KeelException(
                "WEAK_PASSWORD",
                "Use at least $minPasswordLength characters for the master password.",
            )
        }
    }

    private fun requireOpen(): Open = open ?: throw VaultLockedException()

    // -- meta reads ------------------------------------------------------

    fun vaults(): List<VaultMeta> = requireOpen().body.vaults.map { it.meta }

    /**
     * Returns null when no vault has this id.
     */
    fun vaultRecord(vaultId: String): VaultRecord? =
        requireOpen().body.vaults.find { it.meta.id == vaultId }

    // -- entity reads ----------------------------------------------------

    fun get(id: String): VaultEntity? {
        val o = requireOpen()
        // The index gives the owning vault. An id that is not in the index returns null without
        // searching every vault.
        val vaultId = o.index[id] ?: return null
        val raw = o.data[vaultId]?.get(id) ?: return null
        // Returns null when the decoder rejects the raw record.
        val decoded = EntityCodec.decode(raw, vaultId) ?: return null
        return view(o.body, decoded)
    }

    /**
     * Typed lookup: the entity with [id] as the concrete variant [T], or `null` when
     * it is missing or a different kind. The reified type argument does the cast
     * (`get(id) as? T`), so call sites never write an `as` themselves.
     */
    inline fun <reified T : VaultEntity> getAs(id: String): T? = get(id) as? T

    fun all(): List<VaultEntity> {
        // Called only so that a locked vault throws. The list itself comes from the snapshot, not
        // from `open`.
        requireOpen()
        return snapshot.value.entities
    }

    inline fun <reified T : VaultEntity> list(): List<T> = all().filterIsInstance<T>()

    /**
     * Known-host entries that match [host]:[port], scoped to [vaultId] plus the
     * personal vault. Pattern entries only count when they belong to the
     * personal vault.
     */
    fun findKnownHosts(host: String, port: Int, vaultId: String? = "personal"): List<KnownHost> {
        // A null or empty vaultId collapses the set to {"personal"}. A vaultId of "team" gives
        // {"personal", "team"}.
        val vaults = setOf("personal", vaultId.orEmpty().ifEmpty { "personal" })
        // Wildcard patterns pass only when they come from the personal vault.
        return knownHosts().filter { it.vaultId in vaults
            && (it.vaultId == "personal" || !FieldValidation.isPatternKnownHost(it.host))
            && KnownHosts.matches(it, host, port) }
    }

    /** Purge records for [vaultId], entity id to timestamp. */
    fun rawPurged(vaultId: String): Map<String, Long> = requireOpen().purged[vaultId].orEmpty()

    /**
     * Cheap per-record structural check for a record received by sync: returns a
     * human-readable reject reason, or null when the record can be applied.
     * Deleted records are never rejected.
     */
    fun syncRejectReason(vaultId: String, raw: JsonObject): String? {
        // Tombstones return null before the lock check, so they pass even while the vault is
        // locked.
        if (EntityCodec.isDeleted(raw)) return null
        val o = requireOpen()
        val id = EntityCodec.id(raw) ?: return "it has no id"
        val owner = o.index[id]
        // An id that is already owned by another vault is rejected. For example, an id owned by
        // "personal" and received for "team" is rejected, while an id not seen before passes this
        // check.
        if (owner != null && owner != vaultId) return "it already exists in another vault"
        if (EntityCodec.kindName(raw) == "keelId" && vaultId != "personal") {
            return "Keel ID secrets are only kept in the personal vault"
        }
        if (EntityCodec.kindName(raw) == "syncRecord" && vaultId != "personal") {
            return "sync records are only accepted in the personal vault"
        }
        if (EntityCodec.kindName(raw) == "knownHost" && vaultId != "personal" &&
            FieldValidation.isPatternKnownHost(EntityCodec.str(raw, "host").orEmpty())
        ) return "wildcard known-host entries are only accepted from a local known_hosts import"
        // After the checks above, field validation decides the result.
        return FieldValidation.problem(raw)
    }

    /** True when [vaultId] restricts member credentials and one of its entities has an overlay. */
    fun credentialsProtected(vaultId: String): Boolean {
        // Returns false instead of throwing when the vault is locked.
        val o = open ?: return false
        if (!memberCredsIn(o.body, vaultId)) return false
        val entities = o.data[vaultId] ?: return false
        // Overlays are keyed by entity id, so the vault is protected once any of its entity ids
        // has an overlay.
        return o.body.overlays.keys.any { entities.containsKey(it) }
    }

    /** True if [vaultId] is a non-personal vault with any member-credential restriction set. */
    private fun memberCredsIn(body: MetaBody, vaultId: String): Boolean {
        val meta = body.vaults.find { it.meta.id == vaultId }?.meta ?: return false
        return meta.id != "personal" &&
            (meta.memberCredentials == true || meta.credentialPolicyChange == true ||
                meta.keepCredentialsPrivate == true)
    }

    /** The sync-record for [id] (it lives in the personal vault), or null. */
    fun syncRecord(id: String): JsonObject? {
        val entities = requireOpen().data["personal"] ?: return null
        val raw = entities[id] ?: return null
        // Tombstones and records of other kinds both give null.
        return if (!EntityCodec.isDeleted(raw) && EntityCodec.kindName(raw) == "syncRecord") raw else null
    }

    /** Stores/updates a sync-record in the personal vault. */
    suspend fun putSyncRecord(record: JsonObject) = transact(ChangeSource.LOCAL) {
        // Fails with INVALID when the record has no id or is not a syncRecord.
        val id = EntityCodec.id(record) ?: throw KeelException("INVALID", "The sync record has no id.")
        if (EntityCodec.kindName(record) != "syncRecord")
            throw KeelException("INVALID", "Not a sync record.")
        val prev = data["personal"]?.get(id)
        // Copies the record so the stored value can override createdAt and updatedAt.
        val stored = JsonObject(LinkedHashMap<String, JsonElement>(record).apply {
            // createdAt is kept from the previous live record. It falls back to `now` when there
            // is no previous record, the previous record is a tombstone, or its createdAt is not a
            // Long.
            put("createdAt", JsonPrimitive((prev?.takeUnless(EntityCodec::isDeleted)?.get("createdAt")
                as? JsonPrimitive)?.content?.toLongOrNull() ?: now))
            // The new updatedAt is computed by stamp from the previous record's updatedAt, or from
            // null when the id is new.
            put("updatedAt", JsonPrimitive(stamp(prev?.let(EntityCodec::updatedAt))))
        })
        put("personal", stored)
    }

    /** Soft-deletes a sync-record by writing a tombstone. */
    suspend fun removeSyncRecord(id: String) = transact(ChangeSource.LOCAL) {
        // Returns without writing when the record is missing, already deleted or not a syncRecord.
        val cur = data["personal"]?.get(id)?.takeUnless(EntityCodec::isDeleted)
            ?.takeIf { EntityCodec.kindName(it) == "syncRecord" } ?: return@transact
        // The tombstone is built from the current record and gets a stamp taken from its
        // updatedAt.
        put("personal", EntityCodec.tombstone(cur, stamp(EntityCodec.updatedAt(cur))))
    }

    /** Stored Keel ID secrets, newest id suites first. */
    internal fun keelIds(): List<KeelIdSecret> =
        requireOpen().data["personal"].orEmpty().values.mapNotNull { KeelIdSecret.fromRecord(it) }
            .sortedWith(compareBy<KeelIdSecret>({ -it.suite }, { KeelIds.fingerprintText(it.fingerprint) }, { it.createdAt }))

    /**
     * The first existing Keel ID, creating one if none exists.
     */
    internal suspend fun ensureKeelId(defaultName: String, suite: Int = 2): KeelIdSecret {
        // An existing identity returns at once, without entering a transaction.
        keelIds().firstOrNull()?.let { return it }
        // A blank default name becomes "Keel user". The key is generated before the mutex is
        // taken, so generation never holds the lock.
        val secret = KeelIdSecret.generate(
            name = defaultName.ifBlank { "Keel user" },
            createdAt = clock(),
            suite = suite,
        )
        transact(ChangeSource.LOCAL) {
            put("personal", secret.toRecord())
        }
        // Reads the list again, so the caller gets the secret as parsed from the stored record.
        return keelIds().first()
    }

    /**
     * Rewrites the existing Keel ID as a v2 key, preserving its name.
     *
     * Returns the identity in force afterwards; an existing v2 one is returned
     * untouched.
     */
    internal suspend fun upgradeKeelId(defaultName: String): KeelIdSecret {
        val current = ensureKeelId(defaultName)
        // For example, suite 2 or higher returns the current ID unchanged, while suite 1 falls
        // through to regeneration.
        if (current.suite >= 2) return current
        // Uses the current name first, then the default name, then "Keel user" as the last
        // fallback.
        val name = current.name.ifBlank { defaultName.ifBlank { "Keel user" } }
        // No suite is passed, so generate's own default decides the new key's suite.
        val fresh = KeelIdSecret.generate(
            name = name,
            createdAt = clock(),
        )
        transact(ChangeSource.LOCAL) {
            put("personal", fresh.toRecord())
        }
        return keelIds().first()
    }

    /** Renames a Keel ID. */
    suspend fun renameKeelId(recordId: String, name: String) = transact(ChangeSource.LOCAL) {
        // A missing record throws NOT_FOUND inside the block, which aborts the transaction before
        // any write.
        val existing = data["personal"]?.get(recordId)
            ?: throw KeelException("NOT_FOUND", "That Keel ID no longer exists.")
        // Map addition keeps every other field and overrides only name and updatedAt. The stamp is
        // derived from the record's previous updatedAt.
        val updated = JsonObject(existing + mapOf(
            "name" to JsonPrimitive(KeelIds.cleanName(name)),
            "updatedAt" to JsonPrimitive(stamp(EntityCodec.updatedAt(existing))),
        ))
        put("personal", updated)
    }

    /** Forget a remembered sync passphrase. */
    suspend fun forgetSyncPassphrase(vaultId: String) = transact(ChangeSource.LOCAL) {
        // Only a key that is present marks the header dirty, so forgetting an unknown vault writes
        // nothing and emits no event.
        if (body.syncPassphrases.containsKey(vaultId)) {
            body = body.copy(syncPassphrases = body.syncPassphrases - vaultId)
            metaDirty = true
        }
    }

    // -- reads -----------------------------------------------------------------

    /** True when [hash] is a trusted key. */
    fun isTrusted(hash: String): Boolean =
        open?.body?.trusted?.containsKey(hash) == true

    /** Adds a trusted key, with a description cut to 500 characters. */
    suspend fun trust(hash: String, what: String) = transact(ChangeSource.LOCAL) {
        // Requires exactly 64 lowercase hex characters, so uppercase hashes are rejected.
        if (!hash.matches(Regex("^[0-9a-f]{64}$"))) {
            throw KeelException("INVALID", "Invalid trust key.")
        }
        // Trusting the same hash again replaces its record with the new time and description.
        body = body.copy(trusted = body.trusted + (hash to TrustRecord(now, what.take(500))))
        metaDirty = true
    }

    /** All record bodies stored under [vaultId]. */
    fun rawEntities(vaultId: String): List<JsonObject> =
        requireOpen().data[vaultId]?.values?.toList().orEmpty()

    /** The remembered sync passphrase for [vaultId], or null. */
    fun syncPassphrase(vaultId: String): String? = open?.body?.syncPassphrases?.get(vaultId)

    /** Persisted sync state for [vaultId], or an empty one. */
    fun syncState(vaultId: String): SyncStateRecord =
        open?.body?.syncState?.get(vaultId) ?: SyncStateRecord()

    /** The credential overlay stored for member [id], or null. */
    fun memberCredentialsOverlay(id: String): CredOverlay? = open?.body?.overlays?.get(id)

    // -- the one write path ----------------------------------------------------

    /**
     * Runs [block] with exclusive access to the working set, then writes
     * everything touched and emits a single [ChangeInfo] event. A throw
     * anywhere inside [block] leaves every file untouched.
     */
    private suspend fun <T> transact(source: ChangeSource, block: Tx.() -> T): T =
        mutex.withLock {
            withContext(Dispatchers.IO) {
                // The mutex is taken first, so a locked vault fails here only after waiting its
                // turn.
                val cur = open ?: throw VaultLockedException()
                // lock zeroes cur.dek without the mutex, so the writes below use a copy taken while
                // the vault is still open.
                val dek = cur.dek.copyOf()
                if (open !== cur) throw VaultLockedException()
                val tx = Tx(cur)
                val result = tx.block()
                val newData = tx.data
                // The index is rebuilt from the full new data on every transaction.
                val newIndex = buildIndex(newData)

                // Write back exactly what changed, then swap the working set.
                for (category in tx.dirty) {
                    // A dirty category that is absent from the new data is skipped, and its file
                    // is left as it was.
                    if (newData.containsKey(category)) {
                        writeData(category, dek, newData.getValue(category).values, tx.purged[category] ?: emptyMap())
                    }
                }
                if (tx.metaDirty) {
                    // The header is read again only to keep its protectors. The body is then
                    // re-encrypted under the same dek.
                    val meta = readMeta() ?: throw KeelException("NOT_INITIALIZED", "The vault header is missing.")
                    writeMeta(meta.protectors, dek, tx.body)
                }
                // Swap in the new working set only if it is still the one this transaction started from.
                if (open == cur) {
                    // Purged entries are carried over only for categories that still exist.
                    open = Open(
                        cur.dek, tx.body, newData, newIndex,
                        tx.purged.filterKeys { it in newData },
                    )
                    // publish runs only when something was actually written.
                    if (tx.dirty.isNotEmpty() || tx.metaDirty) publish()
                }
                // The event is emitted even when the swap was skipped. tryEmit never suspends, so
                // whether the event is kept depends on the flow's buffer.
                if (tx.dirty.isNotEmpty()) {
                    _changes.tryEmit(ChangeInfo(tx.dirty.toSet(), source))
                } else if (tx.metaDirty) {
                    // A metadata-only change is reported with an empty category set.
                    _changes.tryEmit(ChangeInfo(emptySet(), source))
                }
                result
            }
        }

    // Maps each live entity id to the vault that holds its newest copy.
    private fun buildIndex(data: Map<String, Map<String, JsonObject>>): Map<String, String> {
        val built = HashMap<String, String>()
        val updatedAt = HashMap<String, Long>()
        data.forEach { (vaultId, entities) ->
            entities.forEach { (id, value) ->
                if (EntityCodec.isDeleted(value)) return@forEach
                val mine = EntityCodec.updatedAt(value) ?: 0L
                // Newest stamp wins and a missing stamp counts as 0; with A at 5 and B at 7 the id
                // maps to B, while on a tie the vault seen first keeps it.
                if (!built.containsKey(id) || updatedAt.getValue(id) < mine) {
                    built[id] = vaultId
                    updatedAt[id] = mine
                }
            }
        }
        return built
    }

    /**
     * Safe to take `first()` because `map` yields exactly one result per input, in order.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun <T : VaultEntity> upsert(entity: T, source: ChangeSource = ChangeSource.LOCAL): T =
        upsertAll(listOf(entity), source).first() as T

    suspend fun upsertAll(
        entities: List<VaultEntity>,
        source: ChangeSource = ChangeSource.LOCAL,
    ): List<VaultEntity> = transact(source) {
        entities.map { input ->
            val prior = if (source != ChangeSource.SYNC && input.id.isNotEmpty()) liveRaw(input.id)?.second else null
            val (vaultId, entity) = prepare(input)
            // Rejects a problem only if the stored copy was valid or absent, so an entity already
            // invalid on disk can still be saved while it stays invalid.
            if (source != ChangeSource.SYNC) FieldValidation.entityProblem(entity)
                ?.takeIf { prior == null || FieldValidation.entityProblem(prior) == null }
                ?.let { throw KeelException("INVALID", it) }
            put(vaultId, entity)
            // Returns the stored form decoded under the vault chosen by `prepare`, not the
            // caller's input.
            view(body, EntityCodec.decode(entity, vaultId)!!)!!
        }
    }

    suspend fun delete(ids: Collection<String>, source: ChangeSource = ChangeSource.LOCAL): Unit =
        transact(source) { this.delete(ids) }

    suspend fun createVault(
        name: String,
        type: VaultType,
        color: String? = null,
    ): VaultMeta = transact(ChangeSource.LOCAL) {
        val trimmed = name.trim()
        // A name of only spaces is rejected after trimming; an empty color becomes null.
        if (trimmed.isEmpty()) throw KeelException("INVALID", "Give the vault a name.")
        val meta = VaultMeta(
            id = UUID.randomUUID().toString(),
            name = trimmed,
            type = type,
            color = color?.takeIf { it.isNotEmpty() },
        )
        body = body.copy(vaults = body.vaults + VaultRecord(meta, updatedAt = now))
        metaDirty = true
        // The new vault starts with an empty entity map and is marked dirty so its data file gets
        // written.
        data[meta.id] = mutableMapOf()
        dirty += meta.id
        meta
    }

    suspend fun updateVault(meta: VaultMeta): VaultMeta = transact(ChangeSource.LOCAL) {
        val current = body.vaults.find { it.meta.id == meta.id }
            ?: throw KeelException("NO_VAULT", "That vault does not exist.")
        val personal = current.meta.id == "personal"
        val updated = current.meta.copy(
            name = meta.name.trim().ifEmpty { current.meta.name },
            // The personal vault's type is fixed.
            type = if (personal) VaultType.PERSONAL else meta.type,
            color = meta.color?.takeIf(String::isNotEmpty),
        )
        // Strictly later than the stamp the record carried.
        replaceRecord(VaultRecord(updated, updatedAt = maxOf(now, current.updatedAt + 1)))
        dirty += meta.id
        // A null flag leaves the vault's member credentials setting untouched.
        if (meta.memberCredentials != null) setMemberCredentials(meta.id, meta.memberCredentials)
        // Re-reads the record after `replaceRecord` so the caller gets what was stored.
        body.vaults.first { it.meta.id == meta.id }.meta
    }

    suspend fun applyVaultRecord(
        vaultId: String,
        name: String,
        type: VaultType,
        color: String?,
        memberCredentials: Boolean,
        updatedAt: Long,
    ): Unit = transact(ChangeSource.SYNC) {
        // Sync records for vaults not held here are ignored without error.
        val current = body.vaults.find { it.meta.id == vaultId } ?: return@transact
        val personal = vaultId == "personal"
        val newType = if (personal) VaultType.PERSONAL else type
        val sameMeta = current.meta.name == name && current.meta.color == color &&
            (personal || current.meta.type == type)
        // Nothing changes when meta, stamp and flag all match; a null flag counts as false, so
        // null against an incoming false is a match.
        if (sameMeta && current.updatedAt == updatedAt &&
            (current.meta.memberCredentials == true) == memberCredentials
        ) {
            return@transact
        }
        val meta = current.meta.copy(
            name = name,
            type = newType,
            color = color?.takeIf(String::isNotEmpty),
        )
        // Keeps the remote stamp as given, unlike `updateVault`.
        replaceRecord(VaultRecord(meta, updatedAt))
        setMemberCredentials(vaultId, memberCredentials, true)
        dirty += vaultId
    }

    /**
     * Settles a vault's credential policy. Sharing clears the policy flags and folds
     * overlays into the vault's live hosts and groups; otherwise the member credentials
     * flag is set. The record keeps its stamp either way. Returns whether the vault was
     * newly marked dirty.
     */
    suspend fun resolveCredentialPolicy(vaultId: String, share: Boolean): Boolean =
        transact(ChangeSource.LOCAL) {
            val current = body.vaults.find { it.meta.id == vaultId }
                ?: throw KeelException("NO_VAULT", "That vault does not exist.")
            if (share) {
                replaceRecord(current.copy(meta = current.meta.copy(credentialPolicyChange = null, memberCredentials = null)))
                // Iterates a copy because `put` writes into this vault's map during the loop.
                data[vaultId].orEmpty().values.toList().forEach { raw ->
                    if (EntityCodec.isDeleted(raw)) return@forEach
                    val entity = EntityCodec.decode(raw, vaultId)
                    if (entity == null || (entity !is Host && entity !is Group)) return@forEach
                    val folded = foldOverlay(entity)
                    // Only entities that folding actually changed are rewritten, keeping id, vault
                    // and createdAt with a stamp derived from the old one.
                    if (folded != entity) put(vaultId, EntityCodec.applyEdit(
                        raw, EntityCodec.withClock(
                            folded, entity.id, vaultId, entity.createdAt, stamp(entity.updatedAt))))
                }
            } else {
                replaceRecord(current.copy(meta = current.meta.copy(credentialPolicyChange = null, memberCredentials = true)))
            }
            // `add` is true only if the vault was not already dirty, which is the returned value.
            dirty.add(vaultId)
        }

    /**
     * Removes a vault and everything in it, backing up its data file first. Returns
     * whether the data file was deleted.
     */
    suspend fun deleteVault(vaultId: String): Boolean = transact(ChangeSource.LOCAL) {
        if (vaultId == "personal") throw KeelException("INVALID", "The personal vault cannot be deleted.")
        if (body.vaults.none { it.meta.id == vaultId }) throw KeelException("NO_VAULT", "That vault does not exist.")
        // Deletes the vault's live entities in this transaction before the vault itself goes.
        this.delete(data[vaultId]?.values.orEmpty().filterNot(EntityCodec::isDeleted).mapNotNull(EntityCodec::id))
        // The backup is taken before the file is deleted at the end.
        FileUtil.rollingBackup(dataFile(vaultId), backupDir, now, minIntervalMs = 0)
        body = body.copy(
            vaults = body.vaults.filterNot { it.meta.id == vaultId },
            syncPassphrases = body.syncPassphrases - vaultId, syncState = body.syncState - vaultId,
        )
        metaDirty = true
        data.remove(vaultId)
        purged.remove(vaultId)
        // Dropped from `dirty` so the removed vault's file is not written again.
        dirty -= vaultId
        // The result of the file deletion is what the method returns.
        dataFile(vaultId).delete()
    }

    /** Moves the given entities into another vault. */
    suspend fun moveEntities(ids: Collection<String>, toVaultId: String) {
        transact(ChangeSource.LOCAL) { moveEntitiesIn(toVaultId, ids, this) }
    }

    /** What an unlock session holds in memory. */
    private class Open(
        val dek: ByteArray,
        val body: MetaBody,
        val data: Map<String, Map<String, JsonObject>>,
        val index: Map<String, String>,     // id -> vaultId
        val purged: Map<String, Map<String, Long>>, // vaultId -> tombstone-purge horizons
    )


    /**
     * Moves [ids] into [toVaultId]. Port forwards whose host is moved go along with it. Each moved
     * record leaves a tombstone in its old vault.
     */
    private fun moveEntitiesIn(toVaultId: String, ids: Collection<String>, tx: Tx) {
        with(tx) {
            if (!data.containsKey(toVaultId)) throw KeelException("NO_VAULT", "That vault does not exist.")
            // The set removes duplicate ids and keeps the caller's order. The loop then adds every
            // port forward whose hostId is already in the set.
            val moving = LinkedHashSet(ids)
            for ((vaultId, json) in liveRecords()) {
                val entity = EntityCodec.decode(json, vaultId)
                if (entity is PortForward && moving.contains(entity.hostId)) moving.add(entity.id)
            }
            for (id in moving) {
                // Ids that are missing or already tombstoned are skipped without error. So are
                // records that already sit in the target vault.
                val (fromVaultId, json) = liveRaw(id) ?: continue
                if (fromVaultId == toVaultId) continue
                val entity = EntityCodec.decode(json, fromVaultId) ?: continue
                // For example, with now at 1000 and a stored updatedAt of 1500, the stamp is 1501.
                // The tombstone therefore outranks the record it replaces.
                val stamp = stamp(EntityCodec.updatedAt(json))
                // Worked case: a stamp of 1000 and a target tombstone at 2000 give the moved
                // record updatedAt 2001.
                val existing = data[toVaultId]?.get(id)
                // The tombstone goes in first. Put removes the index entry because it still points
                // at fromVaultId, and the later put to the target sets it again.
                put(fromVaultId, EntityCodec.tombstone(json, stamp))
                // Stay newer than any record (or tombstone) the target vault already has for this id.
                var moved = EntityCodec.withClock(
                    entity, id, toVaultId, entity.createdAt,
                    maxOf(stamp, (existing?.let { EntityCodec.updatedAt(it) } ?: 0L) + 1),
                )
                // The target check comes first, so a move between two member-credential vaults
                // only calls stripToOverlay.
                if (memberCreds(toVaultId)) {
                    moved = stripToOverlay(moved, false)
                } else if (memberCreds(fromVaultId)) {
                    moved = foldOverlay(moved)
                }
                put(toVaultId, EntityCodec.applyEdit(json, moved))
            }
        }
    }

    /** Sets [vaultId]'s sync target; [SyncConfig.None] also drops its stored passphrase and sync state. */
    suspend fun setSyncConfig(vaultId: String, config: SyncConfig, passphrase: String? = null) {
        transact(ChangeSource.LOCAL) {
            val record = body.vaults.firstOrNull { it.meta.id == vaultId }
                ?: throw KeelException("NO_VAULT", "That vault does not exist.")
            if (config is SyncConfig.None) {
                replaceRecord(record.copy(meta = record.meta.copy(sync = null)))
                body = body.copy(
                    syncPassphrases = body.syncPassphrases - vaultId,
                    syncState = body.syncState - vaultId,
                )
            } else {
                replaceRecord(record.copy(meta = record.meta.copy(sync = config)))
                // A null or empty passphrase leaves any stored passphrase in place, even when the
                // target changes.
                if (!passphrase.isNullOrEmpty()) {
                    body = body.copy(syncPassphrases = body.syncPassphrases + (vaultId to passphrase))
                }
            }
        }
    }

    /** Records [vaultId]'s sync state; does nothing while the store is locked. */
    suspend fun setSyncState(vaultId: String, state: SyncStateRecord) {
        // Returns before a transaction is opened, so sync can report state after a lock without
        // failing.
        if (open == null) return
        transact(ChangeSource.SYNC) {
            body = body.copy(syncState = body.syncState + (vaultId to state))
            // Only the meta body changes here and no vault enters dirty, so the flag must be set
            // explicitly.
            metaDirty = true
        }
    }

    /**
     * Replaces [vaultId]'s records with [merged], skipping records at or below their purge horizon.
     * Returns whether anything changed.
     */
    suspend fun replaceEntities(
        vaultId: String,
        merged: List<JsonObject>,
        source: ChangeSource = ChangeSource.SYNC,
        purged: Map<String, Long>? = null,
    ): Boolean = transact(source) {
        // The result is built fresh, so records in current that are absent from merged are
        // dropped.
        val current = data[vaultId] ?: throw KeelException("NO_VAULT", "Vault $vaultId does not exist.")
        var changed = false
        if (purged != null) {
            val prev = this.purged[vaultId] ?: emptyMap()
            // Horizon changes alone count as a change, even when no record differs.
            val next = Merge.mergePurged(prev, purged)
            if (next != prev) {
                this.purged[vaultId] = next
                changed = true
            }
        }
        val horizons = this.purged[vaultId] ?: emptyMap()
        val result = LinkedHashMap<String, JsonObject>()
        // The personal vault is never stripped of credentials, whatever its meta says.
        val stripCreds = body.vaults.firstOrNull { it.meta.id == vaultId }?.meta?.memberCredentials == true &&
            vaultId != "personal"
        for (incoming in merged) {
            var json = incoming
            val id = EntityCodec.id(json) ?: continue
            // keelId records are kept only in the personal vault.
            if (vaultId != "personal" && EntityCodec.kindName(json) == "keelId") continue
            val horizon = horizons[id]
            // A missing updatedAt counts as Long.MIN_VALUE and is always dropped under a horizon.
            // With a horizon of 500, a record at 500 is dropped and one at 501 is kept.
            if (horizon != null && (EntityCodec.updatedAt(json) ?: Long.MIN_VALUE) <= horizon) continue
            if (stripCreds && !EntityCodec.isDeleted(json)) {
                val stripped = SyncEngine.stripCredentials(json)
                if (stripped != json) {
                    // The stripped copy is re-stamped so it is newer than the incoming record it
                    // replaces.
                    json = EntityCodec.withUpdatedAt(stripped, stamp(EntityCodec.updatedAt(json)))
                }
            }
            if (current[id] != json) changed = true
            result[id] = json
        }
        // This catches dropped records that the loop cannot see. If current holds 3 records and
        // merged yields 2 identical ones, the sizes differ and changed becomes true.
        if (result.size != current.size) changed = true
        if (changed) {
            data[vaultId] = result
            dirty.add(vaultId)
        }
        changed
    }

    /**
     * Each reader filters all() down to one entity class.
     */
    fun hosts(): List<Host> = all().filterIsInstance<Host>()

    fun groups(): List<Group> = all().filterIsInstance<Group>()

    fun identities(): List<Identity> = all().filterIsInstance<Identity>()

    fun keys(): List<SshKey> = all().filterIsInstance<SshKey>()

    fun snippets(): List<Snippet> = all().filterIsInstance<Snippet>()

    fun forwards(): List<PortForward> = all().filterIsInstance<PortForward>()

    fun knownHosts(): List<KnownHost> = all().filterIsInstance<KnownHost>()

    fun workspaces(): List<Workspace> = all().filterIsInstance<Workspace>()

    /**
     * The working state of one transaction, built from a session snapshot. The transact blocks
     * call its members directly.
     */
    private inner class Tx(val o: Open) {
        var body = o.body
        var metaDirty = false
        val data: MutableMap<String, MutableMap<String, JsonObject>> =
            o.data.mapValuesTo(LinkedHashMap()) { LinkedHashMap(it.value) }
        var index: MutableMap<String, String> = HashMap(o.index)
        val purged: MutableMap<String, Map<String, Long>> = LinkedHashMap(o.purged)
        val dirty = LinkedHashSet<String>()
        // Read once, so every stamp in one transaction uses the same clock value.
        val now = clock()
        // The result is always at least now and strictly above the previous value. For example,
        // prev null with now 1000 gives 1000, and prev 999 with now 1000 gives 1000.
        fun stamp(prevUpdatedAt: Long?): Long = maxOf(now, (prevUpdatedAt ?: 0L) + 1)

        /** Live record by id as (vaultId, json), or null (also null for tombstones). */
        fun liveRaw(id: String): Pair<String, JsonObject>? {
            val v = index[id] ?: return null
            val r = data[v]?.get(id) ?: return null
            return if (EntityCodec.isDeleted(r)) null else v to r
        }

        fun put(vaultId: String, json: JsonObject) {
            val group = data[vaultId] ?: throw KeelException("NO_VAULT", "Vault $vaultId does not exist.")
            // Every record passed in must carry an id; a missing id throws.
            val id = EntityCodec.id(json)!!
            group[id] = json
            if (EntityCodec.isDeleted(json)) {
                // The entry is removed only if it still points at this vault. A tombstone written
                // to a vault that no longer holds the live copy must not hide that copy.
                if (index[id] == vaultId) index.remove(id)
            } else {
                index[id] = vaultId
            }
            dirty.add(vaultId)
        }

        /** Whether [vaultId] uses member credentials, judged against the current meta body. */
        fun memberCreds(vaultId: String): Boolean = memberCredsIn(body, vaultId)

        fun isShared(vaultId: String): Boolean = body.vaults.firstOrNull { it.meta.id == vaultId }?.meta?.type == VaultType.SHARED

        /** Sets or clears the member-credential overlay for [id]; an empty overlay counts as none. */
        fun setOverlay(id: String, ov: CredOverlay?) {
            val cur = body.overlays[id]
            // An empty overlay is treated as null, and an unchanged value returns early so
            // metaDirty stays false.
            val next = ov?.takeIf { !it.isEmpty }
            if (cur == next) return
            body = body.copy(overlays = if (next == null) body.overlays - id else body.overlays + (id to next))
            metaDirty = true
        }


        /** Moves the entity's credentials into its overlay, merging with an existing overlay unless [replace]. */
        fun stripToOverlay(e: VaultEntity, replace: Boolean): VaultEntity {
            // Only hosts and groups carry SSH settings, so any other entity comes back unchanged
            // and no overlay is touched.
            val ssh = when (e) {
                is Host -> e.ssh
                is Group -> e.ssh
                else -> return e
            }
            val (settings, overlay) = splitCredentials(ssh)
            val prev = body.overlays[e.id]
            // New values win field by field, so a new username "a" plus an earlier password "p"
            // gives an overlay holding both "a" and "p".
            val merged = if (!replace && prev != null) CredOverlay(
                overlay.username ?: prev.username,
                overlay.password ?: prev.password,
                overlay.keyId ?: prev.keyId,
                overlay.identityId ?: prev.identityId,
            ) else overlay
            setOverlay(e.id, merged)
            return when (e) {
                is Host -> e.copy(ssh = settings)
                is Group -> e.copy(ssh = settings)
                else -> e
            }
        }

        /**
         * Keeps this device's own credentials in the overlay and out of the record.
         * A value equal to the one already in the shared record stays in the record.
         */
        fun stripOwnCredentials(e: VaultEntity, rawPrev: JsonObject?): VaultEntity {
            val ssh = when (e) {
                is Host -> e.ssh
                is Group -> e.ssh
                else -> return e
            } ?: SshSettings()
            // The stored record is read as raw JSON so that each credential can be compared with
            // the value vaults already share.
            val shared = rawPrev?.get("ssh") as? JsonObject

            fun sharedVal(field: String): String? =
                (shared?.get(field) as? JsonPrimitive)?.takeIf { it.isString }?.content

            fun own(field: String, mine: String?, overlaid: String?): String? {
                // An empty or missing value is never kept in the overlay.
                val value = mine?.takeIf { it.isNotEmpty() } ?: return null
                // A value equal to the shared one stays in the record unless that field is already
                // overlaid. For example, username "root" against a shared "root" with no overlay
                // yields null. With an existing overlay username it stays overlaid.
                return if (overlaid == null && value == sharedVal(field)) null else value
            }

            val prev = body.overlays[e.id]
            // The overlay is rebuilt from scratch rather than merged, so a credential cleared in
            // the entity also leaves the overlay.
            val overlay = CredOverlay(
                own("username", ssh.username, prev?.username),
                own("password", ssh.password, prev?.password),
                own("keyId", ssh.keyId, prev?.keyId),
                own("identityId", ssh.identityId, prev?.identityId),
            )
            setOverlay(e.id, overlay)
            // Every overlaid field is blanked in the record, and settings left equal to the
            // defaults become null instead of an empty object.
            val settings = ssh.copy(
                username = if (overlay.username != null) null else ssh.username,
                password = if (overlay.password != null) null else ssh.password,
                keyId = if (overlay.keyId != null) null else ssh.keyId,
                identityId = if (overlay.identityId != null) null else ssh.identityId,
            ).takeUnless { it == SshSettings() }
            return when (e) {
                is Host -> e.copy(ssh = settings)
                is Group -> e.copy(ssh = settings)
                else -> e
            }
        }

        /** Puts the overlay's credentials back into the entity's settings and drops the overlay. */
        fun foldOverlay(e: VaultEntity): VaultEntity {
            val overlay = body.overlays[e.id]
            if (overlay != null) {
                // The overlay is dropped even for an entity that is neither host nor group, which
                // then comes back unchanged.
                setOverlay(e.id, null)
                if (e is Host) return e.copy(ssh = overlayOnto(e.ssh, overlay))
                if (e is Group) return e.copy(ssh = overlayOnto(e.ssh, overlay))
            }
            return e
        }

        fun prepare(input: VaultEntity): Pair<String, JsonObject> {
            // An empty id marks a new record, so no live record is looked up; live pairs the vault
            // id with the stored JSON.
            val live = if (input.id.isNotEmpty()) liveRaw(input.id) else null
            if (live != null && EntityCodec.kindName(live.second) != input.kind.wire) {
                throw KeelException(
                    "INVALID",
                    "Record ${input.id} is a ${EntityCodec.kindName(live.second)}, not a ${input.kind.wire}.",
                )
            }
            // The vault falls back from the input to the live record's vault, and then to
            // "personal".
            val vaultId = input.vaultId.ifEmpty { live?.first ?: "personal" }
            if (!data.containsKey(vaultId)) {
                throw KeelException("NO_VAULT", "Vault $vaultId does not exist.")
            }
            // An edit cannot change the vault of an existing record.
            if (live != null && vaultId != live.first) {
                throw KeelException("INVALID", "Use moveEntities to move records between vaults.")
            }
            val id = input.id.ifEmpty { UUID.randomUUID().toString() }
            // Without a live record, any record already stored under this id in the target vault
            // still hands its updatedAt to stamp.
            val prev = live?.second ?: data[vaultId]?.get(id)
            // createdAt is taken from the live record first, then from the input if positive,
            // otherwise from now.
            val createdAt = (live?.second?.get("createdAt") as? JsonPrimitive)?.content?.toLongOrNull()
            val entity = EntityCodec.withClock(
                EntityCodec.normalize(input),
                id,
                vaultId,
                createdAt ?: input.createdAt.takeIf { it > 0 } ?: now,
                stamp(prev?.let { EntityCodec.updatedAt(it) }),
            )
            // Credentials are split out only in member-credential vaults, by comparison with the
            // live stored record.
            val stripped = if (memberCreds(vaultId)) stripOwnCredentials(entity, live?.second) else entity
            var json = EntityCodec.applyEdit(live?.second, stripped)
            val editorName = this@VaultStore.editorName
            // editedBy is written only in shared vaults and only for real edits. A new record
            // always counts, since isBookkeeping returns false when prev is null.
            if (editorName != null && isShared(vaultId) && !isBookkeeping(live?.second, json)) {
                json = JsonObject(json + ("editedBy" to JsonPrimitive(editorName)))
            }
            return vaultId to json
        }

        /** True when [next] differs from [prev] only in fields that don't count as an edit. */
        fun isBookkeeping(prev: JsonObject?, next: JsonObject): Boolean {
            if (prev == null) return false
            // Toggling pinned or recording a connection time alone therefore leaves editedBy
            // untouched.
            val ignored = setOf("updatedAt", "lastConnectedAt", "pinned", "editedBy")
            return prev.filterKeys { it !in ignored } == next.filterKeys { it !in ignored }
        }

        /** Tombstones the records and fixes or cascades to every record that references them. */
        fun delete(ids: Collection<String>) {
            // The queue grows as cascades are found, and an id that liveRaw no longer resolves is
            // skipped.
            val queue = ArrayDeque(ids)
            while (queue.isNotEmpty()) {
                val (vaultId, raw) = liveRaw(queue.removeFirst()) ?: continue
                val removed = EntityCodec.decode(raw, vaultId)
                // The tombstone is written before decoding succeeds, so even a record that fails
                // to decode is deleted.
                put(vaultId, EntityCodec.tombstone(raw, stamp(EntityCodec.updatedAt(raw))))
                if (removed == null) continue
                if (removed is Host) {
                    // Deleting a host also tombstones live personal-vault records that
                    // SyncRecord.names matches against "host:" plus its id.
                    for (record in data["personal"]?.values?.toList() ?: emptyList()) {
                        if (!EntityCodec.isDeleted(record) && SyncRecord.names(record, "host:${removed.id}")) {
                            put("personal", EntityCodec.tombstone(record, stamp(EntityCodec.updatedAt(record))))
                        }
                    }
                }
                cleanOverlays(removed)
                // Every live record is checked against the removed one. Cascade queues it for
                // deletion, Update rewrites it with a fresh stamp and null leaves it alone.
                for ((recordVaultId, json) in liveRecords()) {
                    val entity = EntityCodec.decode(json, recordVaultId) ?: continue
                    when (val result = ReferenceCleanup.fix(removed, entity)) {
                        ReferenceCleanup.Cascade -> queue.add(entity.id)
                        is ReferenceCleanup.Update -> {
                            val updated = EntityCodec.withClock(
                                result.entity, entity.id, recordVaultId, entity.createdAt, stamp(entity.updatedAt),
                            )
                            put(recordVaultId, EntityCodec.applyEdit(json, updated))
                        }
                        null -> Unit
                    }
                }
            }
        }

        /** Drops the removed entity's overlay and unlinks it from every other overlay. */
        fun cleanOverlays(removed: VaultEntity) {
            if (body.overlays[removed.id] != null) setOverlay(removed.id, null)
            for ((key, value) in body.overlays) {
                // Overlays that point at a removed key or identity lose just that link and keep
                // their other credentials.
                if (removed.kind == EntityKind.KEY && value.keyId == removed.id) {
                    setOverlay(key, value.copy(keyId = null))
                }
                if (removed.kind == EntityKind.IDENTITY && value.identityId == removed.id) {
                    setOverlay(key, value.copy(identityId = null))
                }
            }
        }

        /**
         * Pairs each non-deleted record with its vault id across all vaults.
         */
        fun liveRecords(): List<Pair<String, JsonObject>> =
            data.flatMap { (vaultId, records) ->
                records.values.filter { !EntityCodec.isDeleted(it) }.map { vaultId to it }
            }

        fun setMemberCredentials(vaultId: String, on: Boolean, fromSync: Boolean = false) {
            val record = body.vaults.firstOrNull { it.meta.id == vaultId } ?: return
            // The personal vault is never toggled. A request matching the current state does
            // nothing, and a null flag counts as off.
            if (vaultId == "personal" || (record.meta.memberCredentials == true) == on) return
            if (!on && fromSync) {
                // Turned off by the sync: overlays stay in place and the vault is only flagged if it has any.
                val records = data[vaultId] ?: emptyMap()
                // Overlay keys are entity ids, so this asks whether any overlaid entity lives in
                // this vault.
                val hasOverlays = body.overlays.keys.any { it in records }
                replaceRecord(
                    record.copy(
                        meta = record.meta.copy(
                            memberCredentials = null,
                            keepCredentialsPrivate = if (hasOverlays) true else null,
                        ),
                    ),
                )
                return
            }
            // A toggle that does not come from sync also clears both stranded flags.
            replaceRecord(
                record.copy(
                    meta = record.meta.copy(
                        memberCredentials = if (on) true else null,
                        keepCredentialsPrivate = null,
                    ),
                ),
            )
            for (json in data[vaultId]?.values?.toList() ?: emptyList()) {
                if (EntityCodec.isDeleted(json)) continue
                val entity = EntityCodec.decode(json, vaultId)
                if (entity == null || (entity !is Host && entity !is Group)) continue
                // Turning on merges with any existing overlay; turning off folds the overlay back
                // into the settings.
                val updated = if (on) stripToOverlay(entity, false) else foldOverlay(entity)
                // Only records whose credentials actually moved are restamped and rewritten.
                if (updated != entity) {
                    val stamped = EntityCodec.withClock(
                        updated, entity.id, vaultId, entity.createdAt, stamp(entity.updatedAt),
                    )
                    put(vaultId, EntityCodec.applyEdit(json, stamped))
                }
            }
        }

        fun replaceRecord(rec: VaultRecord) {
            // The local copy makes the update read the body as it stood when replaceRecord was
            // called.
            val body = body
            this.body = body.copy(vaults = body.vaults.map { if (it.meta.id == rec.meta.id) rec else it })
            metaDirty = true
        }
    }

    companion object {
        /**
         * readData and readMeta compare these format strings exactly, so changing one makes
         * existing files read as corrupt.
         */
        const val DATA_FORMAT = "keel-vault-data"
        const val META_AAD = "keel/meta/v1"
        const val META_FORMAT = "keel-android-vault-meta"
        const val TOMBSTONE_TTL_MS = 7776000000L

        /**
         * Every vault gets its own AAD string, for example "keel/data/v1/work" for the id "work".
         */
        fun dataAad(vaultId: String): String = "keel/data/v1/$vaultId"
    }
}
