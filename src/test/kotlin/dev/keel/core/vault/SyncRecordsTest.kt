/*
 * Folder-sync memory kept in the vault: noted from one side, read back from the other in its own
 * frame, and forgotten when the host it names is deleted.
 */
package dev.keel.core.vault

import dev.keel.core.model.Host
import dev.keel.core.sftp.FolderSync
import dev.keel.core.sftp.SyncRecord
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SyncRecordsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun notedPairsReadBackFromEitherSideUntilTheHostGoes() = runBlocking {
        val store = VaultStore(tmp.newFolder("vault"))
        store.setup(PasswordKeyWrapper("correct horse", ScryptCost.TEST))
        val host = store.upsert(Host(label = "nas", address = "10.0.0.9"))
        val remote = SyncRecords.end(host.id, "/srv/photos/")
        val local = SyncRecord.End("local", "/sdcard/Photos")
        val pair = SyncRecord.Pair4(10, 100, 20, 200)

        assertEquals(1, SyncRecords.note(store, remote, local, FolderSync.Done(1, 0, true, remember = mapOf("a.jpg" to pair))))
        assertEquals(mapOf("a.jpg" to pair), SyncRecords.read(store, remote, local))
        assertEquals(mapOf("a.jpg" to pair.flip()), SyncRecords.read(store, local, remote))

        store.delete(listOf(host.id))
        assertEquals(emptyMap<String, SyncRecord.Pair4>(), SyncRecords.read(store, local, remote))
    }
}
