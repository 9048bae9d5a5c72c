/*
 * The file browser from the app's start: the vault created on the setup screen, a host saved that
 * points at a real SSH server (Apache MINA SSHD with SFTP on 127.0.0.1), opened from the Files tab;
 * then browsing, managing, moving files up and down, and editing a remote text file; sorting, hidden
 * files, stars, compress and extract, permissions, find, compare and sync; two panes side by side
 * on a wide window (one host or two servers, files sent, moved and dragged across); and the keys.
 */
package dev.keel.android.feature.sftp

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.robolectric.Shadows.shadowOf
import dev.keel.android.AppRule
import dev.keel.android.KeelTestRunner
import dev.keel.android.answerPicker
import dev.keel.android.MainActivity
import dev.keel.android.container
import dev.keel.android.createVault
import dev.keel.android.device.StandInDocuments
import dev.keel.android.device.StandInDocumentsQuery
import dev.keel.android.show
import dev.keel.android.waitForText
import dev.keel.core.model.SshSettings
import dev.keel.core.ssh.TestSshd
import dev.keel.core.model.FtpSecurity
import dev.keel.core.model.FtpSettings
import dev.keel.core.model.Host
import dev.keel.core.model.Protocol
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.apache.sshd.server.session.ServerSession
import org.apache.sshd.sftp.server.Handle
import org.apache.sshd.sftp.server.SftpEventListener
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performMultiModalInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.withKeyDown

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
        runBlocking { rule.container.vault.upsert(sshd.host("box", SshSettings(password = "pw"))) }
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

    /** Chooses [name] with a long press, then picks [action] in the selection's menu. */
    private fun chosenAction(name: String, action: String) {
        rule.onNodeWithText(name).performTouchInput { longClick() }
        rule.onAllNodes(hasContentDescription("More")).onLast().performClick()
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
        try { rule.waitUntil(30_000) { rule.waitForIdle(); done() } } catch (e: Throwable) { runCatching { rule.show("failed") }; throw AssertionError("no $what", e) }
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

    /** A folder opened from far down the list, and Up, each start at their first entry. */
    @Test
    fun anOpenedFolderStartsAtItsFirstEntry() {
        for (i in 10..49) File(sshd.home, "d$i").mkdirs()
        for (i in 10..49) File(sshd.home, "d40/f$i.txt").writeText("$i")
        openHostFiles()
        rule.waitForText("d10")
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToIndex(39)
        rule.onNodeWithText("d40").performClick()
        rule.waitForText("f10.txt")
        rule.onNode(hasContentDescription("Up a folder")).performClick()
        rule.waitForText("d10")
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
        // Home again once "made" is a row there (the folder's own title shows "made" until then).
        until("home listed") { rule.onAllNodes(hasContentDescription("Actions for made")).fetchSemanticsNodes().isNotEmpty() }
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
        rule.answerPicker(picked)
        until("the upload") { File(sshd.home, "up.bin").length() == bytes.size.toLong() }
        assertArrayEquals(bytes, File(sshd.home, "up.bin").readBytes())

        // Download it back into a document the user creates.
        rule.waitForText("up.bin")
        val saved = Uri.parse("content://picker/docs/saved.bin")
        val out = ByteArrayOutputStream()
        shadowOf(rule.activity.contentResolver).registerOutputStream(saved, out)
        entryAction("up.bin", "Download")
        rule.answerPicker(saved)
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
        chosenAction("made", "Rename")
        rule.onNode(hasSetTextAction()).performTextReplacement("kept")
        rule.onAllNodes(hasText("Rename") and hasClickAction()).onLast().performClick()
        until("the rename") { File(sshd.home, "kept").isDirectory && !File(sshd.home, "made").exists() }
    }

    /** [dir]'s files by path under it, with their bytes. */
    private fun tree(dir: File) = dir.walk().filter { it.isFile }.associate { it.relativeTo(dir).path to it.readBytes().toList() }

    /** A local folder picked in the system's tree picker goes up; a remote folder and a file come down into another. */
    @Test
    @Config(shadows = [StandInDocumentsQuery::class])
    fun uploadsAFolderAndDownloadsAChoiceIntoAPickedFolder() {
        val local = Files.createTempDirectory("keel-tree").toFile().resolve("trip")
        File(local, "days").mkdirs()
        File(local, "plan.txt").writeText("go north")
        File(local, "days/one.bin").writeBytes(ByteArray(70_000) { (it * 3).toByte() })
        File(sshd.home, "note.txt").writeText("note")
        closers += { local.parentFile.deleteRecursively() }
        openHostFiles()
        rule.waitForText("note.txt")
        menu("Upload a folder")
        rule.answerPicker(StandInDocuments.install(local))
        rule.waitForText("Uploaded trip (2 files)", substring = true)
        assertEquals(tree(local), tree(File(sshd.home, "trip")))

        // Choose the uploaded folder and the file, then download both into a picked folder.
        val got = local.resolveSibling("got").apply { mkdirs() }
        rule.waitForText("trip")
        rule.onNodeWithText("trip").performTouchInput { longClick() }
        rule.onNodeWithText("note.txt").performClick()
        rule.onAllNodes(hasContentDescription("More")).onLast().performClick()
        tap("Download")
        rule.answerPicker(StandInDocuments.install(got))
        rule.waitForText("Downloaded 3 files", substring = true)
        assertEquals(tree(local).mapKeys { "trip/${it.key}" } + ("note.txt" to "note".toByteArray().toList()), tree(got))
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
        runBlocking { rule.container.vault.upsert(host) }
        rule.onNode(hasText("Files") and hasClickAction()).performClick()
        tap("ftpbox")
        until("the FTP listing") { rule.onAllNodes(hasText("readme.txt")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("pub").performClick()
        rule.waitForText("This folder is empty")
    }

    /** Where [text]'s node starts down the window. */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /** The "ui" preferences the browser keeps its settings in. */
    private fun uiPrefs() = rule.activity.getSharedPreferences("ui", android.content.Context.MODE_PRIVATE)

    @Test
    fun sortsShowsHiddenStarsAndPacksFiles() {
        File(sshd.home, "a-small.txt").writeText("small")
        File(sshd.home, "b-big.bin").writeBytes(ByteArray(3000) { it.toByte() })
        File(sshd.home, ".secret").writeText("s")
        File(sshd.home, "docs").mkdirs()
        File(sshd.home, "docs/notes.txt").writeText("n")
        openHostFiles()
        rule.waitForText("b-big.bin")
        assertTrue(top("a-small.txt") < top("b-big.bin"))
        assertTrue(rule.onAllNodes(hasText(".secret")).fetchSemanticsNodes().isEmpty())
        // Size sorts largest first (folders stay first) and is kept for next time.
        menu("Sort by Size")
        until("the size order") { top("b-big.bin") < top("a-small.txt") && top("docs") < top("b-big.bin") }
        assertEquals("Size", uiPrefs().getString("sftp_sort_key", null))
        menu("Show hidden files")
        rule.waitForText(".secret")
        assertTrue(rule.container.settings.settings.value.sftp.showHidden)

        // Star a folder; the folder tree lists it and opens it from there.
        rule.onNodeWithText("docs").performClick()
        rule.waitForText("notes.txt")
        menu("Star this folder")
        val docs = File(sshd.home, "docs").path
        assertEquals(docs, uiPrefs().getString("sftp_stars:box:order", null))
        rule.onNode(hasContentDescription("Up a folder")).performClick()
        rule.waitForText("b-big.bin")
        menu("Show the folder tree")
        // The tree scrolls to the folder shown; the starred places sit at its top.
        until("the starred folder in the tree") {
            rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToIndex(1)
            rule.onAllNodes(hasText("docs")).fetchSemanticsNodes().size == 2
        }
        rule.onAllNodes(hasText("docs")).onFirst().performClick()
        rule.waitForText("notes.txt")
        menu("Unstar this folder")
        assertEquals("", uiPrefs().getString("sftp_stars:box:order", null))
        menu("Hide the folder tree")
        rule.onNode(hasContentDescription("Up a folder")).performClick()
        rule.waitForText("b-big.bin")

        // Compress two files into a zip on the server, then extract it into a folder.
        rule.onNodeWithText("a-small.txt").performTouchInput { longClick() }
        rule.onNodeWithText("b-big.bin").performClick()
        rule.onAllNodes(hasContentDescription("More")).onLast().performClick()
        rule.waitForText("Compress")
        rule.onNodeWithText("Compress").performClick()
        tap(".zip")
        val zip = File(sshd.home, sshd.home.name + ".zip")
        until("the zip") { zip.isFile }
        rule.waitForText(zip.name)
        entryAction(zip.name, "Extract into a folder")
        val out = File(sshd.home, sshd.home.name)
        until("the extracted files") { File(out, "b-big.bin").length() == 3000L }
        assertEquals("small", File(out, "a-small.txt").readText())
        rule.show("sftp-tools")
    }

    /** Showing hidden files lists them again in every expanded folder of the tree, not only in the current one. */
    @Test
    fun theTreeShowsHiddenFoldersInEveryExpandedFolder() {
        File(sshd.home, "docs/.drafts").mkdirs()
        File(sshd.home, "docs/plans").mkdirs()
        openHostFiles()
        rule.waitForText("docs")
        menu("Show the folder tree")
        until("the home folder in the tree") {
            rule.onAllNodes(hasContentDescription("Expand " + sshd.home.name)).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNode(hasContentDescription("Expand " + sshd.home.name)).performClick()
        until("docs in the tree") { rule.onAllNodes(hasContentDescription("Expand docs")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasContentDescription("Expand docs")).performClick()
        rule.waitForText("plans")
        assertTrue(rule.onAllNodes(hasText(".drafts")).fetchSemanticsNodes().isEmpty())
        menu("Show hidden files")
        rule.waitForText(".drafts")
    }

    /** Permissions, find, compare and sync ask in dialogs with text fields: a narrow window. */
    @Test
    @Config(qualifiers = "w320dp-h800dp-xxhdpi")
    fun changesModeFindsComparesAndSyncs() {
        val work = File(sshd.home, "work")
        File(work, "a/b").mkdirs()
        File(work, "a/b/deep.txt").writeText("deep")
        val script = File(work, "run.sh").apply { writeText("echo hi\n") }
        Files.setPosixFilePermissions(script.toPath(), PosixFilePermissions.fromString("rw-r--r--"))
        val mirror = File(sshd.home, "mirror").apply { mkdirs() }
        File(mirror, "old.txt").writeText("old")
        openHostFiles()
        rule.waitForText("work")
        rule.onNodeWithText("work").performClick()
        rule.waitForText("run.sh")

        // Permissions of the chosen file, in octal.
        chosenAction("run.sh", "Permissions…")
        rule.onNode(hasSetTextAction()).performTextReplacement("755")
        tap("Change")
        until("the new mode") { PosixFilePermissions.toString(Files.getPosixFilePermissions(script.toPath())) == "rwxr-xr-x" }

        // Find a file deep down; its hit opens the folder it is in.
        menu("Find files")
        rule.onNode(hasSetTextAction() and hasText("Name")).performTextInput("deep")
        tap("Find")
        rule.waitForText("1 found.", substring = true)
        rule.onNode(hasText("deep.txt") and hasClickAction()).performClick()
        until("the found file's folder") { rule.onAllNodes(hasText("Looked in", substring = true)).fetchSemanticsNodes().isEmpty() }
        rule.waitForText("deep.txt")
        rule.onNode(hasContentDescription("Up a folder")).performClick()
        until("the folder above") { rule.onAllNodes(hasText("deep.txt")).fetchSemanticsNodes().isEmpty() }
        rule.onNode(hasContentDescription("Up a folder")).performClick()
        rule.waitForText("run.sh")

        // Compare with another folder: marks on the rows, what is only there in the banner.
        menu("Compare folders")
        rule.onNode(hasSetTextAction()).performTextReplacement(mirror.path)
        tap("Compare")
        rule.waitForText("Only there: old.txt", substring = true)
        assertEquals(2, rule.onAllNodes(hasText("Only here")).fetchSemanticsNodes().size)
        tap("Done")
        until("the marks to go") { rule.onAllNodes(hasText("Only here")).fetchSemanticsNodes().isEmpty() }

        // Sync this folder into the other one: see what would change, then run it.
        menu("Sync folders")
        rule.onNode(hasSetTextAction() and hasText("To this folder on box")).performTextInput(mirror.path)
        tap("Show what would change")
        rule.waitForText("Copy 2")
        tap("Copy 2")
        until("the synced files") {
            runCatching { File(mirror, "a/b/deep.txt").readText() + File(mirror, "run.sh").readText() }.getOrNull() == "deepecho hi\n"
        }
        assertTrue(File(mirror, "old.txt").exists())
    }

    /** A compare still running when the target is changed is dropped: its plan never shows for the new target. */
    @Test
    @Config(qualifiers = "w320dp-h800dp-xxhdpi")
    fun syncDropsTheCompareOfAnEarlierTarget() {
        val work = File(sshd.home, "work").apply { mkdirs() }
        File(work, "notes.txt").writeText("notes")
        val first = File(sshd.home, "first").apply { mkdirs() }
        val second = File(sshd.home, "second").apply { mkdirs() }
        File(work, "notes.txt").copyTo(File(second, "notes.txt")).setLastModified(File(work, "notes.txt").lastModified())
        // The first target's listing waits on the server until it is let go.
        val listing = CountDownLatch(1)
        val gate = CountDownLatch(1)
        closers += { gate.countDown() }
        (sshd.server.subsystemFactories.single() as SftpSubsystemFactory).addSftpEventListener(object : SftpEventListener {
            override fun opening(session: ServerSession, remoteHandle: String, localHandle: Handle) {
                if (localHandle.file.fileName.toString() == "first") {
                    listing.countDown()
                    gate.await(30, TimeUnit.SECONDS)
                }
            }
        })
        openHostFiles()
        rule.waitForText("work")
        rule.onNodeWithText("work").performClick()
        rule.waitForText("notes.txt")

        menu("Sync folders")
        val to = rule.onNode(hasSetTextAction() and hasText("To this folder on box"))
        to.performTextInput(first.path)
        tap("Show what would change")
        until("the first compare") { listing.count == 0L }
        // The target changes while the first compare still runs; then that compare ends.
        to.performTextReplacement(second.path)
        gate.countDown()
        tap("Show what would change")
        rule.waitForText("Nothing to do", substring = true)
        assertTrue(rule.onAllNodes(hasText("Copy 1")).fetchSemanticsNodes().isEmpty())
    }

    /** The node matching [m] in the left or right pane (the last one there, in tree order). */
    private fun inPane(m: SemanticsMatcher, right: Boolean): SemanticsNodeInteraction {
        val half = rule.activity.window.decorView.width / 2
        val i = rule.onAllNodes(m).fetchSemanticsNodes().indexOfLast { (it.boundsInRoot.left >= half) == right }
        assertTrue("no $m in the ${if (right) "right" else "left"} pane", i >= 0)
        return rule.onAllNodes(m)[i]
    }

    /** Opens [pane]'s top bar menu and picks [item]. */
    private fun paneMenu(right: Boolean, item: String) {
        inPane(hasContentDescription("More"), right).performClick()
        rule.waitForText(item, substring = true)
        rule.onNode(hasText(item, substring = true)).performClick()
    }

    @Test
    @Config(qualifiers = "w1000dp-h800dp")
    fun twoPanesSendCompareAndSync() {
        File(sshd.home, "src").mkdirs()
        File(sshd.home, "src/a.txt").writeText("alpha")
        File(sshd.home, "src/b.txt").writeText("beta")
        File(sshd.home, "dst").mkdirs()
        openHostFiles()
        rule.waitForText("Open files")
        rule.onNode(hasText("box") and hasClickAction()).performClick()
        until("the second pane") { rule.onAllNodes(hasText("dst")).fetchSemanticsNodes().size == 2 }
        inPane(hasText("src"), right = false).performClick()
        // The left pane lists src before the right one is touched (its "dst" row goes meanwhile).
        rule.waitForText("b.txt")
        until("dst only in the right pane") { rule.onAllNodes(hasText("dst")).fetchSemanticsNodes().size == 1 }
        inPane(hasText("dst"), right = true).performClick()
        rule.waitForText("This folder is empty")

        // Send a chosen file to the other pane's folder.
        rule.onNodeWithText("a.txt").performTouchInput { longClick() }
        inPane(hasContentDescription("More"), right = false).performClick()
        tap("Send to the other pane")
        until("the sent file") { File(sshd.home, "dst/a.txt").isFile }
        until("the file in the right pane") { rule.onAllNodes(hasText("a.txt")).fetchSemanticsNodes().size == 2 }

        // Compare the two panes, then stop.
        paneMenu(right = false, "Compare folders")
        rule.waitForText("Only here")
        rule.waitForText("Same")
        paneMenu(right = false, "Stop comparing")
        until("the marks to go") { rule.onAllNodes(hasText("Only here")).fetchSemanticsNodes().isEmpty() }

        // Sync the left folder into the right one.
        paneMenu(right = false, "Sync folders")
        tap("Show what would change")
        rule.waitForText("Copy 1")
        tap("Copy 1")
        // The two panes are two connections, so the bytes pass through the phone, whose network
        // Robolectric reports as counting data: the dialog asks first.
        rule.waitForText("Yes, use this connection")
        tap("Yes, use this connection")
        until("the synced file") { runCatching { File(sshd.home, "dst/b.txt").readText() }.getOrNull() == "beta" }
        until("the other pane reloaded") { rule.onAllNodes(hasText("b.txt")).fetchSemanticsNodes().size == 2 }
        rule.show("sftp-two-panes")
    }

    /** Opens the right pane on a second server, saved as "far", and returns that server. */
    private fun openFarPane(): TestSshd {
        val far = TestSshd(password = "pw").also { s -> closers += { s.close() } }
        File(far.home, "there.txt").writeText("far")
        openHostFiles()
        runBlocking { rule.container.vault.upsert(far.host("far", SshSettings(password = "pw"))) }
        rule.waitForText("far")
        rule.onNode(hasText("far") and hasClickAction()).performClick()
        rule.waitForText("Trust and save")
        rule.onNodeWithText("Trust and save").performClick()
        rule.waitForText("there.txt")
        return far
    }

    /** Each pane lists its own server; a file sent across is copied, one cut and pasted across moves. */
    @Test
    @Config(qualifiers = "w1000dp-h800dp")
    fun twoPanesOnTwoHostsCopyAndMoveAcross() {
        File(sshd.home, "a.txt").writeText("alpha")
        File(sshd.home, "b.txt").writeText("beta")
        val far = openFarPane()
        rule.waitForText("a.txt")
        assertEquals(1, rule.onAllNodes(hasText("a.txt")).fetchSemanticsNodes().size)
        inPane(hasText("there.txt"), right = true)
        rule.onNodeWithText("a.txt").performTouchInput { longClick() }
        inPane(hasContentDescription("More"), right = false).performClick()
        tap("Send to the other pane")
        // The bytes pass through the phone, on a network Robolectric reports as counting data.
        rule.waitForText("Use mobile data?")
        tap("Go on")
        until("the sent file") { runCatching { File(far.home, "a.txt").readText() }.getOrNull() == "alpha" }
        entryAction("b.txt", "Cut")
        paneMenu(right = true, "Paste")
        rule.waitForText("Use mobile data?")
        tap("Go on")
        until("the moved file") { File(far.home, "b.txt").isFile && !File(sshd.home, "b.txt").exists() }
        assertEquals("beta", File(far.home, "b.txt").readText())
    }

    /** A file dragged with the mouse from one pane lands in the folder the other pane shows. */
    @Test
    @Config(qualifiers = "w1000dp-h800dp")
    fun dragsAFileIntoTheOtherPane() {
        File(sshd.home, "a.txt").writeText("alpha")
        val far = openFarPane()
        rule.waitForText("a.txt")
        val from = inPane(hasText("a.txt"), right = false).fetchSemanticsNode().boundsInRoot.center
        val there = inPane(hasText("there.txt"), right = true).fetchSemanticsNode().boundsInRoot
        rule.onRoot().performMouseInput {
            moveTo(from); press(); moveTo(from + Offset(40f, 0f)); moveTo(Offset(there.center.x, there.bottom + 200f))
        }
        rule.onNode(hasContentDescription("Copy a.txt to the other pane")).assertExists()
        rule.onRoot().performMouseInput { release() }
        rule.waitForText("Use mobile data?")
        tap("Go on")
        until("the dropped file") { runCatching { File(far.home, "a.txt").readText() }.getOrNull() == "alpha" }
    }

    /** The browser's keys: open, up, rename, copy and paste, delete; Ctrl with the wheel zooms. */
    @Test
    @Config(qualifiers = "w320dp-h800dp-xxhdpi")
    @OptIn(ExperimentalTestApi::class)
    fun drivesTheBrowserFromTheKeyboardAndWheel() {
        File(sshd.home, "docs").mkdirs()
        File(sshd.home, "a.txt").writeText("alpha")
        openHostFiles()
        rule.waitForText("a.txt")
        val keys = { k: Key, ctrl: Boolean -> rule.onNode(isFocused()).performKeyInput { if (ctrl) withKeyDown(Key.CtrlLeft) { pressKey(k) } else pressKey(k) } }
        keys(Key.DirectionDown, false)
        keys(Key.Enter, false)
        rule.waitForText("This folder is empty")
        keys(Key.Backspace, false)
        rule.waitForText("a.txt")
        keys(Key.MoveEnd, false)
        keys(Key.F2, false)
        rule.onNode(hasSetTextAction()).performTextReplacement("b.txt")
        rule.onAllNodes(hasText("Rename") and hasClickAction()).onLast().performClick()
        rule.waitForText("b.txt")
        keys(Key.MoveEnd, false)
        keys(Key.C, true)
        keys(Key.MoveHome, false)
        keys(Key.Enter, false)
        rule.waitForText("This folder is empty")
        keys(Key.V, true)
        rule.waitForText("b.txt")
        assertEquals("alpha", File(sshd.home, "docs/b.txt").readText())
        keys(Key.DirectionDown, false)
        keys(Key.Delete, false)
        rule.waitForText("Delete b.txt?")
        rule.onAllNodes(hasText("Delete") and hasClickAction()).onLast().performClick()
        until("the delete") { File(sshd.home, "docs").list()!!.isEmpty() }
        rule.onRoot().performMultiModalInput { key { keyDown(Key.CtrlLeft) }; mouse { moveTo(center); scroll(-1f) }; key { keyUp(Key.CtrlLeft) } }
        until("the zoomed view") { uiPrefs().getString("sftp.view", null) != null }
    }
}
