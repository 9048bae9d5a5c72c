/*
 * The SFTP jobs against a real MINA SSHD server on loopback, reached as the app reaches it
 * (SshConnector → SshConnection.openSftp → SftpSession): browse and change, upload and download
 * with progress, checksum, cancel and resume, folder trees both ways, copy and move with their
 * conflict rules and undo, syncing two folders, editing a text file and a quick look, compress and extract through
 * the server's shell (and on the phone where exec is refused), and find.
 */
package dev.keel.core.sftp

import dev.keel.core.KeelException
import dev.keel.core.model.SshSettings
import dev.keel.core.ssh.ConnectTarget
import dev.keel.core.ssh.ExecResult
import dev.keel.core.ssh.MemoryDirectory
import dev.keel.core.ssh.SshConnection
import dev.keel.core.ssh.SshConnector
import dev.keel.core.ssh.TestPrompter
import dev.keel.core.ssh.TestSshd
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.nio.file.Files
import kotlin.random.Random
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SftpSessionTest {
    @get:Rule val tmp = TemporaryFolder()

    private val open = mutableListOf<AutoCloseable>()
    private lateinit var sshd: TestSshd
    private lateinit var conn: SshConnection
    private lateinit var sftp: SftpSession

    /** The server's folder, as paths on both ends (the server serves this machine's files). */
    private val home: File get() = sshd.home.canonicalFile

    /** As the app hands exec to the archive code (execOnConnection). */
    private val exec: suspend (String, ((Boolean, String) -> Unit)?) -> ExecResult =
        { cmd, out -> conn.exec(cmd, timeoutMs = 60_000L, onOutput = out) }

    private fun connect(execAllowed: Boolean = true) = runBlocking {
        sshd = TestSshd("secret", exec = execAllowed).also { open += it }
        val dir = MemoryDirectory().apply { hosts["h"] = sshd.host("h", SshSettings(password = "secret")) }
        conn = SshConnector(dir, TestPrompter()).connect(ConnectTarget.Saved("h")).also { open += it }
        sftp = conn.openSftp().also { open += it }
    }

    @After
    fun close() = open.reversed().forEach { runCatching { it.close() } }

    private fun put(rel: String, text: String) = File(home, rel).apply { parentFile.mkdirs(); writeText(text) }

    private fun source(name: String, bytes: ByteArray, stream: () -> InputStream = { ByteArrayInputStream(bytes) }) =
        object : TransferSource {
            override val name = name
            override val size = bytes.size.toLong()
            override fun open() = stream()
        }

    private fun sink(out: ByteArrayOutputStream) = object : TransferSink {
        override fun open() = out
    }

    private fun contents(root: File): Map<String, String> =
        root.walkTopDown().filter { it.isFile }.associate { it.relativeTo(root).invariantSeparatorsPath to it.readText() }

    private inline fun refused(code: String, block: () -> Unit) {
        try {
            block()
        } catch (e: KeelException) {
            assertEquals(e.message, code, e.code)
            return
        }
        fail("expected $code")
    }

    @Test
    fun browseAndChangeFiles() = runBlocking {
        connect()
        val h = sftp.home()
        assertEquals(home.path, h)
        put("b.txt", "bee")
        sftp.mkdir("$h/src")
        sftp.createFile("$h/A.txt")
        assertEquals(listOf("src", "A.txt", "b.txt"), sftp.list(h).map { it.name })
        assertEquals(3L, sftp.stat("$h/b.txt")!!.size)
        assertNull(sftp.stat("$h/none"))
        // A missing folder is told by its code (the browser then steps back to the parent).
        refused("SFTP_NO_SUCH_FILE") { sftp.list("$h/none") }

        refused("SFTP_FILE_ALREADY_EXISTS") { sftp.rename("$h/b.txt", "$h/A.txt") }
        sftp.rename("$h/b.txt", "$h/A.txt", overwrite = true)
        assertEquals("bee", File(home, "A.txt").readText())
        sftp.chmod("$h/A.txt", 0x81E0) // file type bits dropped: 0o740
        assertEquals(0x1E0, sftp.stat("$h/A.txt")!!.mode and 0x1FF)
        assertTrue(sftp.setTimes("$h/A.txt", 1_500_000_000_000L))
        assertEquals(1_500_000_000_000L, File(home, "A.txt").lastModified())
        Files.createSymbolicLink(File(home, "ln").toPath(), File(home, "src").toPath())
        val ln = sftp.lstat("$h/ln")!!
        assertEquals(Triple(FileType.SYMLINK, File(home, "src").path, FileType.DIR), Triple(ln.type, ln.linkTarget, ln.targetType))

        put("src/deep/x", "x")
        refused("SFTP_DIR_NOT_EMPTY") { sftp.delete("$h/src") }
        sftp.delete("$h/ln")
        sftp.delete("$h/src", recursive = true)
        assertEquals(listOf("A.txt"), home.list()!!.toList())
    }

    @Test
    fun uploadAndDownloadWithProgressAndChecksum() = runBlocking {
        connect()
        val h = sftp.home()
        put("a.txt", "old")
        val fresh = "new!".toByteArray()
        assertEquals(TransferState.ERROR, sftp.upload(source("a.txt", fresh), h).await().state)
        assertEquals(1, sftp.upload(source("a.txt", fresh), h, conflict = ConflictPolicy.Skip).await().skipped)
        sftp.upload(source("a.txt", fresh), h, conflict = ConflictPolicy.Rename).await()
        assertEquals("new!", File(home, "a (1).txt").readText())

        // 9 MiB: the server's sha256sum is asked and agrees.
        val big = Random(1).nextBytes(9 * 1024 * 1024)
        val up = sftp.upload(source("big.bin", big), h)
        val seen = up.progress.first { it.bytes in 1 until big.size }
        assertEquals(big.size.toLong(), seen.total)
        val done = up.await()
        assertEquals(TransferState.DONE to big.size.toLong(), done.state to done.bytes)
        assertEquals("Checksum matches the original", done.message)
        assertTrue(big.contentEquals(File(home, "big.bin").readBytes()))

        val got = ByteArrayOutputStream()
        val down = sftp.download("$h/big.bin", sink(got)).await()
        assertEquals(TransferState.DONE, down.state)
        assertEquals(big.size.toLong() to big.size.toLong(), down.bytes to down.total)
        assertTrue(big.contentEquals(got.toByteArray()))
    }

    @Test
    fun cancelRemovesThePartAndAnAppendResumesACutFile() = runBlocking {
        connect()
        val h = sftp.home()
        // A source that never ends: only a cancel stops it.
        val endless = object : InputStream() {
            override fun read() = 7
            override fun read(b: ByteArray, off: Int, len: Int) = len.also { b.fill(7, off, off + len) }
        }
        val t = sftp.upload(source("endless.bin", ByteArray(1)) { endless }, h)
        t.progress.first { it.bytes > 0 }
        t.cancel()
        assertEquals(TransferState.CANCELLED, t.await().state)
        assertFalse(File(home, "endless.bin").exists())

        // A cut file goes on from where it stopped.
        put("cut.txt", "hello ")
        sftp.openOutput("$h/cut.txt", append = true).use { it.write("world".toByteArray()) }
        assertEquals("hello world", sftp.openInput("$h/cut.txt").use { String(it.readBytes()) })
    }

    @Test
    fun folderTreesUpAndDown() = runBlocking {
        connect()
        val h = sftp.home()
        val local = tmp.newFolder("tree")
        for ((rel, text) in listOf("a.txt" to "A", "sub/b.txt" to "BB", "sub/deeper/c.txt" to "CCC")) {
            File(local, rel).apply { parentFile.mkdirs(); writeText(text) }
        }
        val up = sftp.uploadTree(JavaLocalFs(), local.path, h).await()
        assertEquals(TransferState.DONE, up.state)
        assertEquals(Triple(6L, 3, 3), Triple(up.total, up.totalFiles, up.files))
        assertEquals(contents(local), contents(File(home, "tree")))
        // Again onto the folder now there: merged, each clash skipped.
        val again = sftp.uploadTree(JavaLocalFs(), local.path, h, ConflictPolicy.Skip).await()
        assertEquals(TransferState.DONE to 3, again.state to again.skipped)

        val back = tmp.newFolder("back")
        val down = sftp.downloadTree("$h/tree", JavaLocalFs(), back.path).await()
        assertEquals(TransferState.DONE, down.state)
        assertEquals(Triple(6L, 3, 6L), Triple(down.total, down.files, down.bytes))
        assertEquals(contents(local), contents(File(back, "tree")))
    }

    @Test
    fun copyAndMoveBetweenFoldersWithTheirRulesAndUndo() = runBlocking {
        connect()
        val h = sftp.home()
        put("src/a.txt", "A")
        put("src/d/x", "X")
        put("dst/a.txt", "old")
        put("dst/d/y", "Y")
        // Copy keeps both: the server's cp makes "a copy"-style names on a clash.
        val copied = Archives.copyInto(sftp, "$h/src/a.txt", "$h/dst", exec, tmp.newFolder("w1"))
        assertTrue(copied, copied != "$h/dst/a.txt" && File(copied).readText() == "A")
        sftp.delete(copied) // its undo
        // Without exec, the copy streams through the phone.
        val streamed = Archives.copyInto(sftp, "$h/src/d", "$h/dst", null, tmp.newFolder("w2"))
        assertEquals("X", File(streamed, "x").readText())
        sftp.delete(streamed, recursive = true)

        // Moving with "keep both" numbers the clash; undone by renaming back.
        val moved = Archives.moveInto(sftp, "$h/src/a.txt", "$h/dst")
        assertEquals("$h/dst/a (1).txt", moved)
        sftp.rename(moved, "$h/src/a.txt")
        assertEquals("A", File(home, "src/a.txt").readText())
        // Moving with "replace": a file replaces a file, a folder merges into a folder.
        val r = Moves.moveReplacing(sftp, listOf("$h/src/a.txt", "$h/src/d"), "$h/dst")
        assertEquals(2 to 1, r.moved to r.replaced)
        assertEquals(mapOf("a.txt" to "A", "d/x" to "X", "d/y" to "Y"), contents(File(home, "dst")))
        assertEquals(emptyList<String>(), File(home, "src").list()!!.toList())
    }

    @Test
    fun syncTwoRemoteFoldersWithTheServersCp() = runBlocking {
        connect()
        val h = sftp.home()
        put("a/new.txt", "n")
        put("a/d/in.txt", "i")
        put("b/extra.txt", "e")
        val plan = FolderSync.plan(sftp, "$h/a", sftp, "$h/b", FolderSync.Mode.MIRROR, hidden = false)
        val done = FolderSync.run(sftp, "$h/a", sftp, "$h/b", plan.actions, false, tmp.newFolder("t"), exec)
        assertEquals(2 to 1, done.copied to done.deleted)
        assertEquals(contents(File(home, "a")), contents(File(home, "b")))
        assertTrue(FolderSync.plan(sftp, "$h/a", sftp, "$h/b", FolderSync.Mode.MIRROR, hidden = false).actions.isEmpty())
    }

    @Test
    fun compressAndExtractOnTheServer() = runBlocking {
        connect()
        val h = sftp.home()
        put("w/notes.txt", "hello")
        put("w/sub/deep.txt", "deep")
        val work = tmp.newFolder("work")
        for (format in Archives.Format.entries) {
            var pct = 0f
            val made = Archives.compress(sftp, listOf("$h/w/notes.txt", "$h/w/sub"), format, exec, work) { pct = it }
            assertEquals("$h/w/w.${format.ext}", made)
            val out = Archives.extract(sftp, made, Archives.ExtractMode.FOLDER, exec, work)
            assertEquals("$h/w/w", out)
            assertEquals(mapOf("notes.txt" to "hello", "sub/deep.txt" to "deep"), contents(File(out)))
            sftp.delete(out, recursive = true)
            sftp.delete(made)
        }
        assertTrue(work.list()!!.isEmpty())
    }

    @Test
    fun compressAndExtractOnThePhoneWhenExecIsRefused() = runBlocking {
        connect(execAllowed = false)
        val h = sftp.home()
        put("w/notes.txt", "hello")
        put("w/sub/deep.txt", "deep")
        val work = tmp.newFolder("work")
        // The app hands no exec where the server refuses it: the archive is built on the phone.
        var pct = 0f
        val made = Archives.compress(sftp, listOf("$h/w/notes.txt", "$h/w/sub"), Archives.Format.ZIP, null, work) { pct = maxOf(pct, it) }
        assertEquals("$h/w/w.zip", made)
        // The upload band (0.8 to 0.99) moves with the bytes sent.
        assertTrue("$pct", pct > 0.8f)
        val out = Archives.extract(sftp, made, Archives.ExtractMode.FOLDER, null, work)
        assertEquals(mapOf("notes.txt" to "hello", "sub/deep.txt" to "deep"), contents(File(out)))
    }

    @Test
    fun editATextFileAndQuickLookAtABigOne() = runBlocking {
        connect()
        val h = sftp.home()
        put("n.txt", "one\r\ntwo\r\n")
        val text = TextFiles.read(sftp, "$h/n.txt")
        assertEquals("one\ntwo\n", text.text)
        TextFiles.write(sftp, "$h/n.txt", TextFiles.encode("one\nthree\n", text))
        assertEquals("one\r\nthree\r\n", File(home, "n.txt").readText())
        assertEquals(listOf("n.txt"), home.list()!!.toList())
        // A BOM before bytes that aren't UTF-8 (read as Latin-1) is written back with them.
        val bomLatin = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte(), 0xE9.toByte(), 0x0A)
        File(home, "bom.txt").writeBytes(bomLatin)
        val latin = TextFiles.read(sftp, "$h/bom.txt")
        TextFiles.write(sftp, "$h/bom.txt", TextFiles.encode(latin.text, latin))
        assertEquals(bomLatin.toList(), File(home, "bom.txt").readBytes().toList())
        // Quick look reads only the head of a long file: the download is stopped at the cap.
        put("long.txt", "x".repeat(1_000_000))
        val look = Preview.of(sftp, sftp.stat("$h/long.txt")!!) as Preview.Result.Text
        assertTrue(look.truncated)
    }

    @Test
    fun findWalksTheRemoteTree() = runBlocking {
        connect()
        val h = sftp.home()
        put("report.pdf", "12345")
        put("x/old report.PDF", "1")
        put("x/notes.txt", "n")
        val pdfs = Search.walk(sftp, h, Search.Query(name = "*.pdf", minBytes = 2))
        assertEquals(listOf("$h/report.pdf"), pdfs.hits.map { it.path })
    }
}
