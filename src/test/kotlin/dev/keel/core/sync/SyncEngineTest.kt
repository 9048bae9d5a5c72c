/*
 * Personal-vault sync between two vault stores: through a shared folder (first push, pull, edits on
 * both merged, a conflict copy folded in, a rolled-back file noticed, background sync after a
 * change) and through a real WebDAV server (apache2 with mod_dav on 127.0.0.1).
 */
package dev.keel.core.sync

import dev.keel.core.model.Snippet
import dev.keel.core.model.SyncConfig
import dev.keel.core.model.SyncState
import dev.keel.core.vault.PasswordKeyWrapper
import dev.keel.core.vault.ScryptCost
import dev.keel.core.vault.VaultStore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SyncEngineTest {
    @get:Rule val tmp = TemporaryFolder()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @After fun stop() = scope.cancel()

    /**
     * Each call gets its own store, unlocked with a test-cost scrypt wrapper, and an engine on the
     * shared scope. Two calls act as two devices.
     */
    private fun device(): Pair<VaultStore, SyncEngine> = runBlocking {
        val store = VaultStore(tmp.newFolder())
        store.setup(PasswordKeyWrapper("correct horse", ScryptCost.TEST))
        store to SyncEngine(store, DefaultSyncProviderFactory(), scope, kdfCost = ScryptCost.TEST, allowWeakKdfForTests = true)
    }

    /**
     * Snippets keep a fixed id, so adding again with an id already used, as with s1 below, is an
     * edit of that snippet.
     */
    private suspend fun VaultStore.add(id: String, label: String) {
        upsert(Snippet(id = id, label = label, script = "echo $id"))
    }

    /**
     * Collects labels from all snippets in the store, whatever their vault.
     */
    private fun VaultStore.labels() = all().filterIsInstance<Snippet>().map { it.label }.toSet()

    /**
     * Fails the test when the state is not IDLE, and shows the engine's message as the failure
     * text.
     */
    private suspend fun SyncEngine.sync() = syncVault("personal").also { assertEquals(it.message, SyncState.IDLE, it.state) }

    @Test
    fun folderSyncMergesBothDevicesFoldsConflictCopiesAndNoticesRollback() = runBlocking {
        val dir = tmp.newFolder("cloud")
        val cfg = SyncConfig.Folder(dir.path)
        val (a, ea) = device()
        val (b, eb) = device()
        a.add("s1", "one")
        // A configures first and pushes "one". B then configures against the same file with the
        // same passphrase and pulls it.
        assertEquals(SyncState.IDLE, ea.configure("personal", cfg, "sync passphrase").state)
        assertEquals(SyncState.IDLE, eb.configure("personal", cfg, "sync passphrase").state)
        assertEquals(setOf("one"), b.labels())

        a.add("s2", "two")
        b.add("s3", "three")
        b.add("s1", "one, edited on b")
        // Three syncs in the order A, B, A: A pushes "two", B merges and pushes "three" and its
        // edit of s1, and A's last sync pulls both.
        ea.sync(); eb.sync(); ea.sync()
        assertEquals(setOf("one, edited on b", "two", "three"), a.labels())
        assertEquals(a.labels(), b.labels())

        // A cloud client kept B's next write as a conflict copy and put the older file back.
        val file = File(dir, SYNC_FILE_NAME)
        // Keeps the file as it was before B's "four". After B syncs, B's file becomes a conflict
        // copy and the older bytes go back in place; A's sync must find "four" and leave only the
        // sync file.
        val older = file.readBytes()
        b.add("s4", "four")
        eb.sync()
        assertTrue(file.renameTo(File(dir, "keel-vault conflict 1.keelsync")))
        file.writeBytes(older)
        ea.sync()
        assertTrue("four" in a.labels())
        assertEquals(listOf(SYNC_FILE_NAME), dir.list()!!.toList())

        // Someone restores an older copy of the sync file: it is not applied.
        val before = file.readBytes()
        a.add("s5", "five")
        ea.sync()
        file.writeBytes(before)
        val st = ea.sync()
        assertTrue(st.warnings.orEmpty().any { "older copy" in it })
        assertTrue("five" in a.labels())
        eb.sync()
        assertTrue("five" in b.labels())
    }

    @Test
    fun wrongPassphraseIsReported() = runBlocking {
        // A sets up the folder with one passphrase. B's configure with a different one must end in
        // ERROR with a message that the passphrase does not match.
        val cfg = SyncConfig.Folder(tmp.newFolder("cloud").path)
        val (a, ea) = device()
        val (_, eb) = device()
        a.add("s1", "one")
        ea.configure("personal", cfg, "sync passphrase")
        val st = eb.configure("personal", cfg, "other passphrase")
        assertEquals(SyncState.ERROR, st.state)
        assertTrue(st.message!!, "passphrase does not match" in st.message!!)
    }

    @Test
    fun aChangeIsSyncedInTheBackground() = runBlocking {
        val dir = tmp.newFolder("cloud")
        val (a, ea) = device()
        ea.configure("personal", SyncConfig.Folder(dir.path), "sync passphrase")
        val file = File(dir, SYNC_FILE_NAME)
        // These bytes are the baseline. The loop below polls every 200 ms until the file differs
        // from them, or until 20 s have passed.
        val first = file.readBytes()
        ea.start()
        delay(1_000)
        a.add("s9", "nine")
        val deadline = System.currentTimeMillis() + 20_000
        while (file.readBytes().contentEquals(first) && System.currentTimeMillis() < deadline) delay(200)
        // A fresh device configuring against the folder must read "nine". This shows that A's
        // background sync wrote the change without sync() being called.
        val (b, eb) = device()
        eb.configure("personal", SyncConfig.Folder(dir.path), "sync passphrase")
        assertEquals(setOf("nine"), b.labels())
        ea.stop()
    }

    @Test
    fun webDavSyncBetweenTwoDevices() = runBlocking {
        // The server lives only inside use, so apache2 is stopped when the block ends, even when
        // an assertion fails.
        ApacheDav(tmp.newFolder("web")).use { dav ->
            // The folder does not exist yet: the first write creates it.
            val cfg = SyncConfig.WebDav(dav.url + "keel/")
            val (a, ea) = device()
            val (b, eb) = device()
            a.add("s1", "one")
            assertEquals(SyncState.IDLE, ea.configure("personal", cfg, "sync passphrase").state)
            // apache2 sends a weak ETag (never matching If-Match) for a file changed within the last second.
            delay(1_100)
            assertEquals(SyncState.IDLE, eb.configure("personal", cfg, "sync passphrase").state)
            assertEquals(setOf("one"), b.labels())
            a.add("s2", "two")
            b.add("s3", "three")
            // Each sync waits over a second after the previous write, for the weak-ETag reason
            // given above, following the same A, B, A order as the folder test.
            delay(1_100); ea.sync()
            delay(1_100); eb.sync()
            delay(1_100); ea.sync()
            assertEquals(setOf("one", "two", "three"), a.labels())
            assertEquals(a.labels(), b.labels())
        }
    }
}
