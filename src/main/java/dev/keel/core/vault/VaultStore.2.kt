/*
 * Keeps an encrypted vault on disk as one meta file plus one data file per vault, and publishes
 * what is unlocked as observable flows. Reading a data file parses the outer JSON, checks its
 * format and vault id, decrypts it with the key and the vault's AAD, and builds an entity map
 * keyed by id. Writing runs the other way: a backup copy first, then an atomic replace. The
 * volatile `open` field is the shared state. When it is null the store counts as locked, and each
 * publish rebuilds the snapshot and the status from it.
 */
package dev.keel.core.vault

import dev.keel.core.KeelException
import dev.keel.core.model.EntityCodec
import dev.keel.core.model.Group
import dev.keel.core.model.Host
import dev.keel.core.model.JsJson
import dev.keel.core.model.VaultEntity
import dev.keel.core.model.VaultSnapshot
import dev.keel.core.model.VaultStatus
import dev.keel.core.model.keelJson
import dev.keel.core.sync.PortableDoc
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import java.io.File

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
