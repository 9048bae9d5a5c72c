/*
 * Settings › Vaults and sync from the app's start, against a real
 * WebDAV server (apache2 on 127.0.0.1) and a second device (a core vault store and sync engine in
 * another folder): an invalid address refused, save and sync, the second device pulls the vault,
 * a change syncs in the background, its edit comes back on Sync now and on unlock, the status and
 * a reused-passphrase warning show, sync off. A folder picked in the system's picker (a document
 * tree) syncs the same way, and a switch from it to WebDAV starts the vault's sync state over.
 */
package dev.keel.android.feature.settings

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import dev.keel.android.KeelTestRunner
import dev.keel.android.MainActivity
import dev.keel.android.container
import dev.keel.android.createVault
import dev.keel.android.device.StandInDocuments
import dev.keel.android.device.StandInDocumentsQuery
import dev.keel.android.feature.snippets.tab
import dev.keel.android.feature.snippets.tap
import dev.keel.android.feature.snippets.type
import dev.keel.android.waitForText
import dev.keel.core.model.Host
import dev.keel.core.model.Snippet
import dev.keel.core.model.SyncConfig
import dev.keel.core.model.SyncState
import dev.keel.core.model.VaultType
import dev.keel.core.sync.ApacheDav
import dev.keel.core.sync.DefaultSyncProviderFactory
import dev.keel.core.sync.SyncEngine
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
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(KeelTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SyncFlowTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val tmp = TemporaryFolder()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @After fun stop() = scope.cancel()

    /** The other device: its own vault store and sync engine. */
    private fun device(): Pair<VaultStore, SyncEngine> = runBlocking {
        val store = VaultStore(tmp.newFolder())
        store.setup(PasswordKeyWrapper("other device", ScryptCost.TEST))
        store to SyncEngine(store, DefaultSyncProviderFactory(), scope)
    }

    /** apache2 answers a weak ETag for a file changed within the last second: let it age. */
    private fun settle() = Thread.sleep(1_100)

    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun webDavSyncBothWaysThenOff() = ApacheDav(tmp.newFolder("web")).use { dav ->
        rule.createVault()
        rule.tab("Settings")
        rule.onNode(hasText("Vaults and sync") and hasClickAction()).performClick()
        rule.tap("WebDAV")
        rule.type("WebDAV address", "ftp://127.0.0.1/keel/")
        rule.type("Passphrase", "sync passphrase 1")
        rule.type("Repeat passphrase", "sync passphrase 1")
        rule.tap("Save and sync")
        rule.waitForText("Enter the full WebDAV address, starting with https://.")
        rule.onNode(hasSetTextAction() and hasText("ftp://127.0.0.1/keel/")).performTextReplacement(dav.url + "keel/")
        rule.tap("Save and sync")
        rule.waitForText("Synced", substring = true)
        assertTrue(File(tmp.root, "web/dav/keel/keel-vault.keelsync").isFile)

        // The other device pulls the vault; a change in the app reaches it by background sync.
        val (b, eb) = device()
        settle()
        assertEquals(SyncState.IDLE, runBlocking { eb.configure("personal", SyncConfig.WebDav(dav.url + "keel/"), "sync passphrase 1") }.state)
        runBlocking { rule.container.vault.upsert(Host(id = "h1", vaultId = "personal", label = "web1", address = "10.0.0.1")) }
        rule.waitUntil(30_000) {
            Thread.sleep(1_000)
            runBlocking { eb.syncVault("personal") }
            b.all().any { it.id == "h1" }
        }

        // Its edit comes back on Sync now; the status shows on the Settings row.
        settle()
        runBlocking {
            b.upsert(Snippet(id = "s1", vaultId = "personal", label = "from b", script = "id"))
            assertEquals(SyncState.IDLE, eb.syncVault("personal").state)
        }
        settle()
        rule.tap("Sync now")
        rule.waitUntil(30_000) { rule.container.vault.snapshot.value.snippets.any { it.id == "s1" } }
        back()
        rule.waitForText("WebDAV · synced", substring = true)

        // Unlocking syncs: a change made meanwhile on the other device arrives.
        settle()
        runBlocking {
            b.upsert(Snippet(id = "s2", vaultId = "personal", label = "while locked", script = "id"))
            assertEquals(SyncState.IDLE, eb.syncVault("personal").state)
        }
        settle()
        rule.runOnUiThread { rule.container.lock.lockNow() }
        rule.waitForText("Keel is locked")
        rule.type("Master password", "correct horse 1")
        rule.tap("Unlock")
        rule.waitUntil(30_000) { rule.container.vault.snapshot.value.snippets.any { it.id == "s2" } }
        rule.tab("Settings")

        // A second vault synced with the same passphrase: the next round warns.
        rule.onNode(hasText("Vaults and sync") and hasClickAction()).performClick()
        runBlocking {
            val team = rule.container.vault.createVault("Team", VaultType.SHARED).id
            rule.container.vault.setSyncConfig(team, SyncConfig.WebDav(dav.url + "team/"), "sync passphrase 1")
        }
        settle()
        rule.tap("Sync now")
        rule.waitForText("same sync passphrase as \"Team\"", substring = true)

        // Sync off, with a short passphrase left typed under WebDAV: hidden, it doesn't hold the button back.
        rule.type("New passphrase (optional)", "abc")
        rule.tap("Off")
        rule.onNode(hasText("Turn sync off") and hasClickAction()).assertIsEnabled()
        rule.tap("Turn sync off")
        rule.waitForText("Sync is off. This vault stays on this phone.", substring = true)
        rule.waitUntil(10_000) { rule.container.vault.vaultRecord("personal")?.meta?.sync.let { it == null || it is SyncConfig.None } }
        back()
        rule.waitForText("Off · this vault stays on this phone")
    }

    /** The app's vault synced to a folder picked in the system's picker; returns the folder. */
    private fun pickFolderAndSync(): File {
        val folder = tmp.newFolder("picked")
        val tree = StandInDocuments.install(folder)
        rule.createVault()
        rule.tab("Settings")
        rule.onNode(hasText("Vaults and sync") and hasClickAction()).performClick()
        rule.tap("Folder")
        rule.tap("Choose folder")
        rule.runOnIdle {
            val shadow = shadowOf(rule.activity)
            val request = generateSequence { shadow.nextStartedActivityForResult }.last()
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(tree))
        }
        rule.waitForText("picked")
        assertTrue(rule.activity.contentResolver.persistedUriPermissions.any { it.uri == tree && it.isWritePermission })
        rule.type("Passphrase", "sync passphrase 1")
        rule.type("Repeat passphrase", "sync passphrase 1")
        rule.tap("Save and sync")
        rule.waitForText("Synced", substring = true)
        assertTrue(File(folder, "keel-vault.keelsync").isFile)
        return folder
    }

    @Test
    @Config(shadows = [StandInDocumentsQuery::class])
    fun pickedFolderSync() {
        val folder = pickFolderAndSync()

        // A host added in the app reaches the other device, which syncs the same folder, after Sync now.
        val (b, eb) = device()
        assertEquals(SyncState.IDLE, runBlocking { eb.configure("personal", SyncConfig.Folder(folder.path), "sync passphrase 1") }.state)
        runBlocking { rule.container.vault.upsert(Host(id = "h1", vaultId = "personal", label = "web1", address = "10.0.0.1")) }
        rule.tap("Sync now")
        rule.waitUntil(30_000) {
            Thread.sleep(500)
            runBlocking { eb.syncVault("personal") }
            b.all().any { it.id == "h1" }
        }
    }

    @Test
    @Config(shadows = [StandInDocumentsQuery::class])
    fun folderSwitchedToWebDavStartsOver() = ApacheDav(tmp.newFolder("web")).use { dav ->
        // The other device joins the folder, then moves the vault's file to WebDAV with a host of its own.
        val folder = pickFolderAndSync()
        val (b, eb) = device()
        runBlocking {
            assertEquals(SyncState.IDLE, eb.configure("personal", SyncConfig.Folder(folder.path), "sync passphrase 1").state)
            b.setSyncConfig("personal", SyncConfig.WebDav(dav.url + "keel/"))
            b.upsert(Host(id = "b1", vaultId = "personal", label = "b1", address = "10.0.0.2"))
            assertEquals(SyncState.IDLE, eb.syncVault("personal").state)
        }

        // The app syncs the folder twice more (the second by background sync, 5 s on): its record runs ahead.
        val c = rule.container
        val seq = runBlocking {
            c.vault.upsert(Host(id = "a1", vaultId = "personal", label = "a1", address = "10.0.0.1"))
            assertEquals(SyncState.IDLE, c.sync.syncVault("personal").state)
            c.vault.upsert(Host(id = "a2", vaultId = "personal", label = "a2", address = "10.0.0.1"))
            c.vault.syncState("personal").seq!!
        }
        rule.waitUntil(30_000) { c.vault.syncState("personal").seq!! > seq && c.sync.status.value["personal"]?.state == SyncState.IDLE }

        val saved = System.currentTimeMillis()
        rule.tap("WebDAV")
        rule.type("WebDAV address", dav.url + "keel/")
        rule.tap("Save and sync")
        rule.waitUntil(30_000) { ShadowLooper.idleMainLooper(); c.sync.status.value["personal"]!!.let { it.state == SyncState.IDLE && it.lastSyncAt!! >= saved } }
        assertEquals(null, c.sync.status.value["personal"]!!.warnings)
        assertTrue(c.vault.snapshot.value.hosts.map { it.id }.containsAll(listOf("a1", "a2", "b1")))
        assertEquals(SyncState.IDLE, runBlocking { eb.syncVault("personal") }.state)
        assertTrue(b.all().map { it.id }.containsAll(listOf("a1", "a2", "b1")))
    }
}
