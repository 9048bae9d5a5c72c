/*
 * Keeps the vault either open, as an in-memory snapshot holding the raw key, or closed, and
 * creates a new vault on first setup. setup runs under the mutex on the IO dispatcher, writes the
 * personal vault's data and the meta file, then installs the Open snapshot and notifies lock and
 * change listeners.
 */
package dev.keel.core.vault

import dev.keel.core.KeelException
import dev.keel.core.model.VaultMeta
import dev.keel.core.model.VaultType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * The encrypted vault store.
 *
 * The vault is either open (an in-memory [Open] snapshot holding the raw DEK)
 * or closed. All writes run under a [Mutex] so the snapshot stays consistent.
 */
class VaultStore(
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    // Change events are sent with tryEmit, and the 64-slot extra buffer lets them succeed without
    // suspending while collectors lag.
    private val _changes = MutableSharedFlow<ChangeInfo>(extraBufferCapacity = 64)
    // Replays the latest lock state to new collectors, starting at false, meaning not open.
    private val _locks = MutableSharedFlow<Boolean>(replay = 1).also { it.tryEmit(false) }

    private val mutex = Mutex()
    @Volatile private var open: Open? = null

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
}
