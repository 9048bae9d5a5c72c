/*
 * The Settings tab from the app's start, as a user drives it: terminal, file-browser and shortcut
 * preferences (persisted and read back as the next start would), the About link, the error log;
 * imports from an ssh_config, a CSV and a known_hosts file, known hosts forgotten and exported, a
 * backup exported and restored. Files come back through the system picker's result.
 */
package dev.keel.android.feature.settings

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.withKeyDown
import dev.keel.android.AppRule
import dev.keel.android.KeelTestRunner
import dev.keel.android.MainActivity
import dev.keel.android.createVault
import dev.keel.android.back
import dev.keel.android.click
import dev.keel.android.container
import dev.keel.android.field
import dev.keel.android.flow
import dev.keel.android.settle
import dev.keel.android.data.SettingsRepository
import dev.keel.android.show
import dev.keel.android.waitForText
import dev.keel.android.ui.Accel
import dev.keel.android.ui.AppCommand
import dev.keel.android.ui.AppKeymap
import dev.keel.core.keys.KeyType
import dev.keel.core.keys.SshKeys
import dev.keel.core.model.Host
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@OptIn(ExperimentalTestApi::class, DelicateCoroutinesApi::class)
@RunWith(KeelTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// No wider than 320 dp: beyond that, a text field in a dialog never lets Compose go idle under
// Robolectric (robolectric/robolectric#8460).
@Config(qualifiers = "w320dp-h800dp-xxhdpi")
class SettingsFlowTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val snap get() = rule.container.vault.snapshot.value
    private val dir: File = Files.createTempDirectory("keel-settings").toFile()

    /** A row of the Settings list (not the tab bar's label of the same name). */
    private fun AppRule.row(title: String) {
        settle()
        onNode(hasText(title) and hasClickAction() and hasAnyAncestor(hasScrollAction())).performScrollTo().performClick()
    }

    /** Answers the system file picker the last tap opened with [file]. */
    private fun AppRule.pick(file: File) = runOnIdle {
        val shadow = shadowOf(activity)
        val request = generateSequence { shadow.nextStartedActivityForResult }.last()
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun preferencesShortcutsAboutAndTheErrorLog() = rule.flow {
        rule.createVault()
        rule.onNodeWithText("Settings").performClick()
        rule.waitForText("Copy last error log")
        rule.show("settings")

        // Terminal: larger text, a bar cursor, a theme; what the next start reads.
        rule.row("Terminal")
        rule.onNode(hasContentDescription("Larger")).performClick()
        rule.onNodeWithText("Block").performClick()
        rule.onNodeWithText("Bar").performClick()
        rule.click("Solarized Dark")
        rule.show("settings-terminal")
        val t = rule.container.settings.settings.value.terminal
        assertEquals(Triple(15, "bar", "solarized-dark"), Triple(t.fontSize, t.cursorStyle, t.themeId))
        rule.waitUntil(10_000) {
            SettingsRepository(File(rule.activity.filesDir, "settings.json"), GlobalScope).settings.value.terminal == t
        }
        rule.back()

        // Files: the list view, and a tap on a text file edits it.
        rule.row("Files")
        rule.click("List")
        rule.onAllNodes(hasText("Change") and hasClickAction())[1].performClick()
        rule.click("Edit in Keel")
        rule.click("Save")
        val ui = rule.activity.getSharedPreferences("ui", Context.MODE_PRIVATE)
        assertEquals("List" to "Edit", ui.getString("sftp.view", null) to ui.getString("sftp.tap.Text", null))
        rule.waitForText("Edit in Keel")
        rule.back()

        // Shortcuts: Ctrl+K opens Settings, kept for the next start; it fires from the Hosts tab.
        rule.row("Shortcuts")
        rule.click("Settings")
        rule.onNode(isFocused()).performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.K) } }
        rule.waitForText("Ctrl+K")
        rule.click("Save")
        val ctrlK = Accel(KeyEvent.KEYCODE_K, ctrl = true)
        assertEquals(ctrlK, AppKeymap(rule.activity).accelFor(AppCommand.Settings))
        rule.waitForText("Ctrl+K (changed)")
        rule.back()
        rule.onNodeWithText("Hosts").performClick()
        rule.waitForText("Add your first host")
        rule.runOnIdle {
            rule.activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_K, 0, KeyEvent.META_CTRL_ON))
        }
        rule.waitForText("Copy last error log")
        rule.row("Shortcuts")
        rule.click("Put every shortcut back as it was")
        rule.runOnIdle { assertEquals(null, AppKeymap(rule.activity).accelFor(AppCommand.Settings)) }
        rule.back()

        // The last error log goes to the clipboard.
        rule.container.crashes.record("main", IllegalStateException("boom"))
        rule.click("Copy")
        val clip = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertTrue("boom" in clip.primaryClip!!.getItemAt(0).text)
        rule.waitForText("Error log copied")

        // About: a link opens the browser.
        rule.row("About")
        rule.click("Homepage")
        val started = generateSequence { shadowOf(rule.activity).nextStartedActivity }.toList()
        assertTrue(started.any { it.action == Intent.ACTION_VIEW && it.data.toString() == KeelLinks.HOME })
    }

    @Test
    fun importHostsAndKnownHostsThenForgetAndExportThem() = rule.flow {
        rule.createVault()
        rule.onNodeWithText("Settings").performClick()
        rule.row("Import and export")

        // ssh_config with two hosts: preview, then import.
        val config = File(dir, "config").apply {
            writeText("Host web1\n  HostName 10.0.0.1\n  User deploy\n\nHost web2\n  HostName 10.0.0.2\n  Port 2222\n")
        }
        rule.click("OpenSSH config")
        rule.pick(config)
        rule.waitForText("2 hosts", substring = true)
        rule.click("Import")
        rule.waitUntil(10_000) { snap.hosts.size == 2 }
        assertEquals(setOf("web1", "web2"), snap.hosts.map { it.label }.toSet())

        // A CSV with one more.
        val csv = File(dir, "hosts.csv").apply { writeText("label,address,username\ndb1,10.0.0.3,root\n") }
        rule.click("CSV")
        rule.pick(csv)
        rule.waitForText("1 host", substring = true)
        rule.click("Import")
        rule.waitUntil(10_000) { snap.hosts.size == 3 }

        // known_hosts: two keys come in without a preview.
        val k1 = SshKeys.generate(KeyType.ED25519, null, "a", null).publicKey
        val k2 = SshKeys.generate(KeyType.ED25519, null, "b", null).publicKey
        val knownHosts = File(dir, "known_hosts").apply { writeText("10.0.0.1 $k1\n[10.0.0.2]:2222 $k2\n") }
        rule.click("known_hosts")
        rule.pick(knownHosts)
        rule.waitForText("Imported 2 host keys.")
        assertEquals(2, snap.knownHosts.size)
        rule.back()

        // Known hosts: forget one, export the other to a known_hosts file.
        rule.row("Known hosts")
        rule.onAllNodes(hasContentDescription("Forget this server"))[0].performClick()
        rule.click("Forget")
        rule.waitUntil(10_000) { snap.knownHosts.size == 1 }
        val out = File(dir, "exported_known_hosts")
        rule.click("Export to a known_hosts file")
        rule.pick(out)
        val kept = snap.knownHosts.single()
        rule.waitUntil(10_000) { out.isFile && kept.publicKey in out.readText() }
    }

    /** Waits for [ok] while running the main looper: the backup's work resumes there. */
    private fun AppRule.settled(ok: () -> Boolean) = waitUntil(60_000) { ShadowLooper.idleMainLooper(); ok() }
    private fun AppRule.shows(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun exportABackupAndRestoreIt() = rule.flow {
        rule.createVault()
        runBlocking { listOf("web1", "web2").forEach { rule.container.vault.upsert(Host(id = it, label = it, address = "10.0.0.9")) } }
        rule.onNodeWithText("Settings").performClick()
        rule.row("Import and export")

        // A backup: exported, the hosts deleted, a wrong password asked again, then restored.
        val backup = File(dir, "keel.keelbackup")
        rule.click("Export a backup")
        rule.field("Password").performTextInput("backup-pass")
        rule.field("Repeat password").performTextInput("backup-pass")
        rule.click("Choose where to save")
        rule.pick(backup)
        rule.settled { backup.length() > 0 }
        runBlocking { rule.container.vault.delete(snap.hosts.map { it.id }) }
        rule.click("Restore a backup")
        rule.pick(backup)
        rule.settled { rule.onAllNodes(hasSetTextAction() and hasText("Backup password")).fetchSemanticsNodes().isNotEmpty() }
        rule.field("Backup password").performTextInput("not-the-password")
        rule.click("Restore")
        rule.settled { rule.shows("That password doesn't open this backup.") }
        rule.field("Backup password").performTextReplacement("backup-pass")
        rule.click("Restore")
        rule.settled { snap.hosts.size == 2 }
    }
}
