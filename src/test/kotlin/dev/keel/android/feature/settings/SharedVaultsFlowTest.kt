/*
 * Settings › Shared vaults from the app's start, against a real WebDAV server (apache2 on
 * 127.0.0.1) and a second device (a core vault store and sync engine in another folder): a shared
 * vault created with member keys, the Keel ID copied, shared and renamed, the other device invited
 * (it joins), then removed; a passphrase vault moved to member keys; a vault the other device
 * shares with this phone reviewed and joined. A Keel ID on an older suite upgraded to stronger keys.
 */
package dev.keel.android.feature.settings

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import dev.keel.android.KeelTestRunner
import dev.keel.android.MainActivity
import dev.keel.android.container
import dev.keel.android.createVault
import dev.keel.android.feature.snippets.tab
import dev.keel.android.feature.snippets.tap
import dev.keel.android.feature.snippets.type
import dev.keel.android.waitForText
import dev.keel.core.model.Snippet
import dev.keel.core.model.SyncConfig
import dev.keel.core.model.SyncState
import dev.keel.core.model.VaultType
import dev.keel.core.sync.ApacheDav
import dev.keel.core.sync.DefaultSyncProviderFactory
import dev.keel.core.sync.MembersAction
import dev.keel.core.sync.SyncEngine
import dev.keel.core.vault.PasswordKeyWrapper
import dev.keel.core.vault.ScryptCost
import dev.keel.core.vault.VaultStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(KeelTestRunner::class)
@Config(qualifiers = "w320dp-h800dp-xxhdpi")
class SharedVaultsFlowTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val tmp = TemporaryFolder()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @After fun stop() = scope.cancel()

    /**
     * apache2 answers a weak ETag for a file changed within the last second, and a write
     * conditioned on it is refused: after each write, let the file age.
     */
    private fun settle() = Thread.sleep(1_100)

    /** Fills the add form and taps Create; waits for the vault's first round, then lets the file age. */
    private fun addVault(name: String, url: String, passphrase: String? = null): String {
        rule.tap("New shared vault")
        rule.type("Name", name)
        rule.tap("WebDAV")
        rule.type("WebDAV address", url)
        if (passphrase != null) {
            rule.tap("Member keys")
            rule.type("Sync passphrase", passphrase)
        }
        rule.tap("Create")
        rule.waitUntil(60_000) {
            val id = rule.container.vault.vaults().firstOrNull { it.name == name }?.id
            id != null && rule.container.sync.status.value[id]?.state.let { it == SyncState.IDLE || it == SyncState.ERROR }
        }
        settle()
        return rule.container.vault.vaults().single { it.name == name }.id
    }

    @Test
    fun createShareInviteRemoveMigrateAndJoin() = ApacheDav(tmp.newFolder("web")).use { dav ->
        rule.createVault()
        rule.tab("Settings")
        rule.onNode(hasText("Shared vaults") and hasClickAction()).performClick()
        val team = addVault("Team", dav.url + "team/")
        assertEquals(1, rule.container.sync.members(team)?.members?.size)
        val me = rule.container.vault.keelIds().single()

        // The Keel ID: copied, shared, renamed.
        rule.tap("Copy")
        val clip = rule.activity.getSystemService(ClipboardManager::class.java)
        assertEquals(me.text(), clip!!.primaryClip!!.getItemAt(0).text.toString())
        rule.tap("Share")
        val share = shadowOf(rule.activity.application).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(me.text(), share.getStringExtra(Intent.EXTRA_TEXT))
        rule.tap("Rename")
        rule.onNode(hasSetTextAction() and hasText("Keel user")).performTextReplacement("Ann's phone")
        rule.onNode(hasText("Rename") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        rule.waitUntil(10_000) { rule.container.vault.keelIds().single().name == "Ann's phone" }

        // Invite the other device by its Keel ID; it joins.
        val b = runBlocking { VaultStore(tmp.newFolder()).also { it.setup(PasswordKeyWrapper("other device", ScryptCost.TEST)) } }
        val eb = SyncEngine(b, DefaultSyncProviderFactory(), scope)
        runBlocking { b.ensureKeelId("Bob") }
        rule.type("Keel ID to invite", b.keelIds().single().text())
        rule.tap("Invite")
        rule.waitUntil(60_000) { rule.container.sync.members(team)?.members?.size == 2 }
        rule.waitForText("Bob")
        settle()
        val vb = runBlocking { b.createVault("Team", VaultType.SHARED).id }
        runBlocking {
            assertEquals(MembersAction.JOIN, eb.configure(vb, SyncConfig.WebDav(dav.url + "team/"), null, memberKeys = true).action)
            assertEquals(SyncState.IDLE, eb.join(vb, eb.previewJoin(vb).head).state)
        }

        // Remove it: its next sync finds it removed.
        settle()
        rule.tap("Remove")
        rule.waitUntil(60_000) { rule.container.sync.members(team)?.members?.size == 1 }
        settle()
        assertEquals(MembersAction.REMOVED, runBlocking { eb.syncVault(vb) }.action)

        // A passphrase vault moves to member keys.
        val old = addVault("Old", dav.url + "old/", passphrase = "old passphrase 1")
        assertNotEquals("members", rule.container.vault.syncState(old).mode)
        rule.tap("Move to member keys")
        rule.waitUntil(60_000) { rule.container.vault.syncState(old).mode == "members" }
        settle()

        // A vault the other device shares with this phone: review, then join.
        val vo = runBlocking { b.createVault("Ops", VaultType.SHARED).id }
        runBlocking {
            b.upsert(Snippet(id = "o1", vaultId = vo, label = "restart", script = "systemctl restart x"))
            eb.configure(vo, SyncConfig.WebDav(dav.url + "ops/"), null, memberKeys = true)
            settle()
            eb.invite(vo, me.text())
        }
        settle()
        rule.tap("New shared vault")
        rule.type("Name", "Ops")
        rule.tap("WebDAV")
        rule.type("WebDAV address", dav.url + "ops/")
        rule.tap("Create")
        rule.waitForText("Your Keel ID is a member, added by Bob.")
        rule.tap("Join")
        rule.waitUntil(60_000) { rule.container.vault.snapshot.value.snippets.any { it.id == "o1" } }
    }

    @Test
    fun upgradeOlderKeelId() = ApacheDav(tmp.newFolder("web")).use { dav ->
        rule.createVault()
        val old = runBlocking { rule.container.vault.ensureKeelId("Ann", suite = 1) }
        rule.tab("Settings")
        rule.onNode(hasText("Shared vaults") and hasClickAction()).performClick()
        val team = addVault("Team", dav.url + "team/")
        fun members() = rule.container.sync.members(team)?.members.orEmpty()
        fun upgraded() = members().let { m -> m.size == 1 && m.single().suite == 2 && m.single().id != old.memberId }

        // Invite the new ID, then remove the old: the second round may meet apache2's weak ETag
        // and report a conflict; upgrading again finishes the job.
        rule.tap("Upgrade to stronger keys")
        val conflict = hasText("Another device kept writing", substring = true)
        rule.waitUntil(60_000) { upgraded() || rule.onAllNodes(conflict).fetchSemanticsNodes().isNotEmpty() }
        if (!upgraded()) {
            settle()
            rule.tap("Upgrade to stronger keys")
            rule.waitUntil(60_000) { upgraded() }
        }
        assertTrue(members().none { it.id == old.memberId })
    }
}
