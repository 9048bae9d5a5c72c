/*
 * The file browser from the app's start: the vault created on the setup screen, a host saved that
 * points at a real SSH server (Apache MINA SSHD with SFTP on 127.0.0.1), opened from the Files tab;
 * then browsing, managing, moving files up and down, and editing a remote text file.
 */
package dev.keel.android.feature.sftp

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.robolectric.Shadows.shadowOf
import dev.keel.android.AppRule
import dev.keel.android.KeelApp
import dev.keel.android.KeelTestRunner
import dev.keel.android.MainActivity
import dev.keel.android.createVault
import dev.keel.android.show
import dev.keel.android.waitForText
import dev.keel.core.model.SshSettings
import dev.keel.core.ssh.TestSshd
import dev.keel.core.model.FtpSecurity
import dev.keel.core.model.FtpSettings
import dev.keel.core.model.Host
import dev.keel.core.model.Protocol
import java.io.File
import java.nio.file.Files
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(KeelTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SftpBrowserTest {
    /** Servers stop only after the app is gone, so no connection of it sees its server vanish. */
    private val closers = ArrayList<() -> Unit>()
    @get:Rule(order = 0) val servers = object : ExternalResource() {
        override fun after() = closers.reversed().forEach { it() }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val sshd = TestSshd(password = "pw")

    init { closers += { sshd.close() } }

    /** Creates the vault, saves a host for the test server and opens its files from the Files tab. */
    private fun openHostFiles() {
        rule.createVault()
        val container = (rule.activity.application as KeelApp).container
        runBlocking { container.vault.upsert(sshd.host("box", SshSettings(password = "pw"))) }
        rule.onNode(hasText("Files") and hasClickAction()).performClick()
        rule.waitForText("box")
        rule.onNodeWithText("box").performClick()
        rule.waitForText("Trust and save")
        rule.onNodeWithText("Trust and save").performClick()
    }

    /** The row (or button) showing [text], tapped as a user does. */
    private fun tap(text: String) = rule.onNode(hasText(text) and hasClickAction(), useUnmergedTree = false).performClick()

    /** Taps [name]'s row, then [action] in its sheet. */
    private fun entryAction(name: String, action: String) {
        rule.onNodeWithText(name).performClick()
        rule.waitForText(action)
        rule.onNodeWithText(action).performClick()
    }

    /** Opens the top bar's menu and picks [item] (a prefix is enough). */
    private fun menu(item: String) {
        rule.onNode(hasContentDescription("More")).performClick()
        rule.waitForText(item, substring = true)
        rule.onNode(hasText(item, substring = true)).performClick()
    }

    /** Waits until [done] holds, letting the app's main thread run meanwhile. */
    private fun until(what: String, done: () -> Boolean) {
        try { rule.waitUntil(30_000) { rule.waitForIdle(); done() } } catch (e: Throwable) { rule.show("failed"); throw AssertionError("no $what", e) }
    }

    @Test
    fun browsesTheHostsFolders() {
        File(sshd.home, "docs/sub").mkdirs()
        File(sshd.home, "docs/a.txt").writeText("alpha")
        openHostFiles()
        rule.waitForText("docs")
        rule.onNodeWithText("docs").performClick()
        rule.waitForText("a.txt")
        rule.onNodeWithText("sub").assertExists()
        rule.onNodeWithText("sub").performClick()
        rule.waitForText("This folder is empty")
        rule.onNode(hasContentDescription("Up a folder")).performClick()
        rule.waitForText("a.txt")
        // The breadcrumbs: the home folder's crumb goes back there.
        tap(sshd.home.name)
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("a.txt")).fetchSemanticsNodes().isEmpty() }
        File(sshd.home, "later.txt").writeText("new")
        rule.onNode(hasContentDescription("Refresh")).performClick()
        rule.waitForText("later.txt")
        rule.show("sftp-browse")
    }

    @Test
    fun managesFilesAndMovesThemUpAndDown() {
        File(sshd.home, "a.txt").writeText("alpha")
        File(sshd.home, "made").mkdirs()
        openHostFiles()
        rule.waitForText("a.txt")
        // Copy a.txt, paste it into the folder (a server-side cp).
        entryAction("a.txt", "Copy")
        rule.onNodeWithText("made").performClick()
        rule.waitForText("This folder is empty")
        menu("Paste")
        until("the pasted copy") { File(sshd.home, "made/a.txt").isFile }
        assertEquals("alpha", File(sshd.home, "made/a.txt").readText())
        // Cut it from there and paste it back home beside a.txt: the clash is asked about.
        rule.waitForText("a.txt")
        entryAction("a.txt", "Cut")
        rule.onNode(hasContentDescription("Up a folder")).performClick()
        rule.waitForText("made")
        menu("Paste")
        rule.waitForText("Keep both")
        tap("Keep both")
        until("the move") { !File(sshd.home, "made/a.txt").exists() && sshd.home.list()!!.size == 3 }
        // Delete (asked first).
        entryAction("a.txt", "Delete")
        rule.waitForText("Delete a.txt?")
        rule.onAllNodes(hasText("Delete") and hasClickAction()).onLast().performClick()
        until("the delete") { !File(sshd.home, "a.txt").exists() && sshd.home.list()!!.size == 2 }

        // Upload through the system picker: the picked document's bytes land in this folder.
        val picked = Uri.parse("content://picker/docs/up.bin")
        val bytes = ByteArray(70_000) { (it * 7).toByte() }
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(picked) { ByteArrayInputStream(bytes) }
        menu("Upload a file")
        answerPicker(Intent().setData(picked))
        until("the upload") { File(sshd.home, "up.bin").length() == bytes.size.toLong() }
        assertArrayEquals(bytes, File(sshd.home, "up.bin").readBytes())

        // Download it back into a document the user creates.
        rule.waitForText("up.bin")
        val saved = Uri.parse("content://picker/docs/saved.bin")
        val out = ByteArrayOutputStream()
        shadowOf(rule.activity.contentResolver).registerOutputStream(saved, out)
        entryAction("up.bin", "Download")
        answerPicker(Intent().setData(saved))
        until("the download") { out.size() == bytes.size }
        assertArrayEquals(bytes, out.toByteArray())
        rule.show("sftp-managed")
    }

    /** New folder and Rename: their name dialogs settle only in a narrow window under Robolectric. */
    @Test
    @Config(qualifiers = "w320dp-h800dp-xxhdpi")
    fun makesAFolderAndRenamesIt() {
        openHostFiles()
        rule.waitForText("This folder is empty")
        menu("New folder")
        rule.onNode(hasSetTextAction()).performTextInput("made")
        tap("Create")
        until("the new folder") { File(sshd.home, "made").isDirectory }
        rule.waitForText("made")
        // Long-press selects the folder; the selection's menu renames it.
        rule.onNodeWithText("made").performTouchInput { longClick() }
        rule.onAllNodes(hasContentDescription("More")).onLast().performClick()
        rule.waitForText("Rename")
        rule.onNodeWithText("Rename").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("kept")
        rule.onAllNodes(hasText("Rename") and hasClickAction()).onLast().performClick()
        until("the rename") { File(sshd.home, "kept").isDirectory && !File(sshd.home, "made").exists() }
    }

    /** Answers the system picker the app just started with [data]. */
    private fun answerPicker(data: Intent) {
        rule.waitForIdle()
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, data)
        rule.waitForIdle()
    }

    @Test
    fun editsARemoteTextFile() {
        val file = File(sshd.home, "notes.txt").apply { writeText("one cat\ntwo cat\n") }
        openHostFiles()
        rule.waitForText("notes.txt")
        entryAction("notes.txt", "Edit in Keel")
        rule.waitForText("one cat", substring = true)
        val body = rule.onNode(hasContentDescription("Contents of notes.txt"))
        body.performTextInput("# ")
        rule.onNode(hasContentDescription("Find and replace")).performClick()
        rule.onNode(hasContentDescription("Find") and hasSetTextAction()).performTextInput("cat")
        tap("Replace")
        rule.onNode(hasContentDescription("Replace with") and hasSetTextAction()).performTextInput("dog")
        tap("All")
        rule.waitForText("# one dog", substring = true)
        // Undo takes the replacement back, redo brings it again.
        rule.onNode(hasContentDescription("Undo")).performClick()
        rule.waitForText("# one cat", substring = true)
        rule.onNode(hasContentDescription("Redo")).performClick()
        rule.waitForText("# one dog", substring = true)
        rule.onNode(hasContentDescription("Save")).performClick()
        until("the saved file") { runCatching { file.readText() }.getOrNull() == "# one dog\ntwo dog\n" }
        // Leaving with unsaved edits asks first.
        body.performTextInput("x")
        rule.onNode(hasContentDescription("Close") or hasContentDescription("Back")).performClick()
        rule.waitForText("Discard changes to notes.txt?")
        tap("Discard")
        rule.waitForText("notes.txt")
        assertEquals("# one dog\ntwo dog\n", file.readText())
    }

    @Test
    fun listsAnFtpHost() {
        val home = Files.createTempDirectory("keel-ftp").toFile()
        File(home, "pub").mkdirs()
        File(home, "readme.txt").writeText("hi")
        val factory = FtpServerFactory()
        factory.addListener("default", ListenerFactory().apply { serverAddress = "127.0.0.1"; port = 0 }.createListener())
        factory.userManager.save(BaseUser().apply { name = "u"; password = "pw"; homeDirectory = home.path; authorities = listOf(WritePermission()) })
        val server = factory.createServer().also { it.start() }
        closers += { server.stop(); home.deleteRecursively() }
        rule.createVault()
        val port = factory.listeners.getValue("default").port
        val host = Host(id = "ftp1", label = "ftpbox", address = "127.0.0.1", protocol = Protocol.FTP, ssh = SshSettings(port = port, username = "u", password = "pw"), ftp = FtpSettings(security = FtpSecurity.NONE))
        runBlocking { (rule.activity.application as KeelApp).container.vault.upsert(host) }
        rule.onNode(hasText("Files") and hasClickAction()).performClick()
        tap("ftpbox")
        until("the FTP listing") { rule.onAllNodes(hasText("readme.txt")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("pub").performClick()
        rule.waitForText("This folder is empty")
    }
}
