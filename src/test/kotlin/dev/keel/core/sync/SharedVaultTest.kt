/*
 * Shared vaults on member keys between two vault stores through one folder: create, show and
 * rename a Keel ID, invite, review and join, edits both ways, remove a member, a tampered members
 * file refused; and a passphrase vault moved to member keys whose Keel ID is then upgraded.
 */
package dev.keel.core.sync

import dev.keel.core.members.KeelIds
import dev.keel.core.members.MembersContainer
import dev.keel.core.model.Snippet
import dev.keel.core.model.SyncConfig
import dev.keel.core.model.SyncState
import dev.keel.core.model.VaultType
import dev.keel.core.vault.PasswordKeyWrapper
import dev.keel.core.vault.ScryptCost
import dev.keel.core.vault.VaultStore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * Each test makes separate devices that share only a sync folder, so any change one device makes
 * reaches the other only through SYNC_FILE_NAME.
 */
class SharedVaultTest {
    @get:Rule val tmp = TemporaryFolder()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @After fun stop() = scope.cancel()

    /**
     * Each call gets a fresh store in its own temp folder, unlocked with a test-cost scrypt
     * wrapper, plus a SyncEngine on the test's scope, which stop() cancels after each test.
     */
    private fun device(): Pair<VaultStore, SyncEngine> = runBlocking {
        val store = VaultStore(tmp.newFolder())
        store.setup(PasswordKeyWrapper("correct horse", ScryptCost.TEST))
        store to SyncEngine(store, DefaultSyncProviderFactory(), scope, kdfCost = ScryptCost.TEST, allowWeakKdfForTests = true)
    }

    /**
     * Compared as a set of labels from one vault only, so order does not matter and other vaults'
     * snippets are left out.
     */
    private fun VaultStore.labels(vaultId: String) =
        all().filterIsInstance<Snippet>().filter { it.vaultId == vaultId }.map { it.label }.toSet()

    @Test
    fun createInviteJoinRemoveAndRefuseATamperedFile() = runBlocking {
        val dir = tmp.newFolder("team")
        val cfg = SyncConfig.Folder(dir.path)
        val (a, ea) = device()
        val (b, eb) = device()
        val va = a.createVault("Team", VaultType.SHARED).id
        a.upsert(Snippet(vaultId = va, id = "t1", label = "deploy", script = "make deploy"))
        // With memberKeys = true and no passphrase, the first configure writes a members file; the
        // next line checks its header version with peekVersion.
        assertEquals(SyncState.IDLE, ea.configure(va, cfg, null, memberKeys = true).state)
        assertEquals(MembersContainer.VERSION, MembersContainer.peekVersion(File(dir, SYNC_FILE_NAME).readText()))

        // B shows and renames its Keel ID, then A invites it.
        val bId = b.ensureKeelId("Phone")
        b.renameKeelId(bId.recordId, "Bob")
        // B has exactly one Keel ID, and its text form is what A invites with; decoding it shows
        // that the new name "Bob" is carried in the text.
        val bText = b.keelIds().first().text()
        assertEquals("Bob", KeelIds.decodeText(bText).name)
        assertEquals(SyncState.IDLE, ea.invite(va, bText).state)

        // B points its own shared vault at the same folder, reviews and joins.
        val vb = b.createVault("Team", VaultType.SHARED).id
        // The folder already holds A's members file, which lists B, so configuring B's new vault
        // against it reports JOIN instead of setting it up afresh.
        assertEquals(MembersAction.JOIN, eb.configure(vb, cfg, null, memberKeys = true).action)
        // The preview lists A under the name "Keel user", since A never named a Keel ID, together
        // with Bob; join is given the head returned by this preview.
        val preview = eb.previewJoin(vb)
        assertTrue(preview.isMember)
        assertEquals(setOf("Keel user", "Bob"), preview.members.map { it.name }.toSet())
        assertEquals(SyncState.IDLE, eb.join(vb, preview.head).state)
        assertEquals(setOf("deploy"), b.labels(vb))

        // The edit goes both ways: B pushes "backup", and A's next sync pulls it alongside its own
        // "deploy".
        b.upsert(Snippet(vaultId = vb, id = "t2", label = "backup", script = "make backup"))
        assertEquals(SyncState.IDLE, eb.syncVault(vb).state)
        assertEquals(SyncState.IDLE, ea.syncVault(va).state)
        assertEquals(setOf("deploy", "backup"), a.labels(va))

        // A removes B: B is locked out of the next epoch.
        assertEquals(SyncState.IDLE, ea.removeMember(va, bId.memberId).state)
        // After the removal the list has exactly one member, and that member is not B.
        assertEquals(listOf(false), ea.members(va)!!.members.map { it.id == bId.memberId })
        assertEquals(MembersAction.REMOVED, eb.syncVault(vb).action)

        // A hand-edited header epoch is refused.
        val file = File(dir, SYNC_FILE_NAME)
        // Changes the epoch by text only, from 2 to 3. A's next sync must end in ERROR, and its
        // message must say that Keel did not use the file.
        file.writeText(file.readText().replace("\"epoch\": 2", "\"epoch\": 3"))
        val st = ea.syncVault(va)
        assertEquals(SyncState.ERROR, st.state)
        assertTrue(st.message!!, "Keel did not use it" in st.message!!)
    }

    @Test
    fun passphraseVaultMovesToMemberKeysAndUpgradesItsKeelId() = runBlocking {
        val dir = tmp.newFolder("ops")
        val (a, ea) = device()
        // suite = 1 gives A a Keel ID on the older suite, so upgradeKeelId later has something to
        // move to suite 2.
        val old = a.ensureKeelId("Ann", suite = 1)
        val va = a.createVault("Ops", VaultType.SHARED).id
        a.upsert(Snippet(vaultId = va, id = "o1", label = "restart", script = "systemctl restart x"))
        // The vault starts on a sync passphrase. migrateToMemberKeys then rewrites the file in the
        // members format, and members().migrated records that this happened.
        assertEquals(SyncState.IDLE, ea.configure(va, SyncConfig.Folder(dir.path), "sync passphrase").state)
        assertEquals(SyncState.IDLE, ea.migrateToMemberKeys(va).state)
        assertEquals(MembersContainer.VERSION, MembersContainer.peekVersion(File(dir, SYNC_FILE_NAME).readText()))
        assertTrue(ea.members(va)!!.migrated)

        // After the upgrade, the only member is on suite 2 with a new member id, and a later sync
        // still reads the "restart" snippet.
        assertEquals(SyncState.IDLE, ea.upgradeKeelId(va).state)
        val me = ea.members(va)!!.members.single()
        assertEquals(2, me.suite)
        assertFalse(me.id == old.memberId)
        assertEquals(SyncState.IDLE, ea.syncVault(va).state)
        assertEquals(setOf("restart"), a.labels(va))
    }
}
