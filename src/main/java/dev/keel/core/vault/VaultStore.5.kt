/*
 * Keeps the unlocked vault's key and body in memory and runs every change to its files under one
 * mutex. The suspend methods take the mutex, switch to the IO dispatcher, check whether the vault
 * is open, do their work and finish with refreshStatus. lock skips the mutex and tells listeners
 * through the two shared flows.
 */
package dev.keel.core.vault

import dev.keel.core.KeelException
import dev.keel.core.VaultLockedException
import java.io.File
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class VaultStore {

    @Volatile
    private var open: Open? = null
    private val mutex = Mutex()
    private val _changes = MutableSharedFlow<ChangeInfo>()
    private val _locks = MutableSharedFlow<Boolean>()

    public suspend fun startOver(now: Long): File =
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
                if (wrapper is PasswordKeyWrapper) checkPassword(wrapper.passwordLength)
                val m = readMeta() ?: throw KeelException("NOT_INITIALIZED", "No vault exists yet.")
                val entry = Protector(wrapper.kind, wrapper.wrap(o.dek))
                // Any protector of the same kind is dropped and the new one is appended last.
                writeMeta(
                    m.protectors.filterNot { it.kind == wrapper.kind } + entry,
                    o.dek,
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
                val m = readMeta() ?: throw KeelException("NOT_INITIALIZED", "No vault exists yet.")
                val remaining = m.protectors.filterNot { it.kind == kind }
                // Removing a kind that is not present still rewrites the metadata unchanged.
                if (remaining.isEmpty()) throw KeelException("INVALID", "Keep at least one way to unlock the vault.")
                writeMeta(remaining, o.dek, o.body)
                refreshStatus()
            }
        }
    }

    companion object {
        /** Associated data binding a data blob to its vault. */
        fun dataAad(vaultId: String): String = "keel/data/v1/$vaultId"
    }
}
