/*
 * The file jobs on this device's files (LocalFiles over a temp folder): upload and download with
 * each conflict policy, moves onto clashing names and moving back, compress and extract (zip and
 * tar.gz, built locally), batch rename with its roll-back, compare + sync of two folders, and find.
 */
package dev.keel.core.sftp

import dev.keel.core.KeelException
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class LocalFilesJobsTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Creates the parent folders for each relative path, so one call can lay out a nested tree.
     */
    private fun tree(name: String, vararg files: Pair<String, String>): File {
        val root = tmp.newFolder(name)
        for ((rel, text) in files) File(root, rel).apply { parentFile.mkdirs(); writeText(text) }
        return root
    }

    /**
     * An in-memory upload source whose size is the text's length, which equals its byte count for
     * the ASCII text used here.
     */
    private fun source(name: String, text: String) = object : TransferSource {
        override val name = name
        override val size = text.length.toLong()
        override fun open() = ByteArrayInputStream(text.toByteArray())
    }

    /**
     * Maps each file's path relative to the root, with forward slashes, to its text, so trees
     * compare the same on any platform; empty folders do not appear.
     */
    private fun contents(root: File): Map<String, String> =
        root.walkTopDown().filter { it.isFile }.associate { it.relativeTo(root).invariantSeparatorsPath to it.readText() }

    @Test
    fun uploadAndDownloadFollowTheConflictPolicy() = runBlocking {
        val root = tree("up", "a.txt" to "old")
        val files = LocalFiles(root)
        val dir = root.path

        val failed = files.upload(source("a.txt", "new!"), dir).await()
        // With no conflict policy given, uploading onto an existing name ends in ERROR, and "old"
        // stays in place.
        assertEquals(TransferState.ERROR, failed.state)
        val skipped = files.upload(source("a.txt", "new!"), dir, conflict = ConflictPolicy.Skip).await()
        // Skip still finishes as DONE and counts the one file it left alone.
        assertEquals(TransferState.DONE to 1, skipped.state to skipped.skipped)
        files.upload(source("a.txt", "new!"), dir, conflict = ConflictPolicy.Rename).await()
        // Rename keeps both files: "a.txt" is taken, so the upload becomes "a (1).txt".
        assertEquals("new!", File(root, "a (1).txt").readText())
        val over = files.upload(source("a.txt", "new!"), dir, conflict = ConflictPolicy.Overwrite).await()
        // Overwrite writes over "a.txt", and the byte count 4 is the length of "new!".
        assertEquals(4L to "new!", over.bytes to File(root, "a.txt").readText())

        val got = ByteArrayOutputStream()
        // The sink hands back an in-memory stream, so the downloaded bytes can be read from it
        // directly.
        val down = files.download("$dir/a (1).txt", object : TransferSink {
            override fun open() = got
        }).await()
        assertEquals(TransferState.DONE, down.state)
        // bytes and total are both 4, so the download reports its full size and completes.
        assertEquals(4L to 4L, down.bytes to down.total)
        assertEquals("new!", got.toString())
    }

    @Test
    fun movesReplaceOrNumberClashesAndMoveBack() = runBlocking {
        val root = tree("mv", "src/a.txt" to "A", "src/d/x" to "X", "dst/a.txt" to "old", "dst/d/y" to "Y")
        val files = LocalFiles(root)
        val src = File(root, "src").path
        val dst = File(root, "dst").path

        // A file onto a file is replaced, a folder onto a folder merged.
        val r = Moves.moveReplacing(files, listOf("$src/a.txt", "$src/d"), dst)
        // Two paths are moved, but only a.txt counts as replaced; the folder d is merged, not
        // replaced.
        assertEquals(2 to 1, r.moved to r.replaced)
        // After the merge, dst/d holds x from the source and keeps its own y.
        assertEquals(mapOf("a.txt" to "A", "d/x" to "X", "d/y" to "Y"), contents(File(dst)))
        // The source folder d is gone once its contents are merged.
        assertFalse(File(src, "d").exists())

        // moveInto keeps both: the clash gets a number, and the move is undone by renaming back.
        File(src, "a.txt").writeText("B")
        val moved = Archives.moveInto(files, "$src/a.txt", dst)
        // dst already holds a.txt, so the moved file is numbered "a (1).txt".
        assertEquals("$dst/a (1).txt", moved)
        files.rename(moved, "$src/a.txt")
        assertEquals("B", File(src, "a.txt").readText())
        try {
            // The target dst/d lies inside dst, so the move must be refused.
            Archives.moveInto(files, dst, "$dst/d")
            fail("a folder moved into itself")
        } catch (e: KeelException) {
            assertTrue(e.message!!.contains("itself"))
        }
    }

    @Test
    fun renameOverAFileKeepsItWhenTheRenameFails() = runBlocking {
        val root = tree("over", "a.txt" to "new", "b.txt" to "mine")
        val files = LocalFiles(root)
        // A missing source fails the rename, and the file it would have replaced is still there.
        try {
            // The source gone.txt does not exist, so this rename with overwrite must fail.
            files.rename("$root/gone.txt", "$root/b.txt", overwrite = true)
            fail("a missing file was renamed")
        } catch (e: KeelException) {
            // FAILED is the code the failed rename reports.
            assertEquals("FAILED", e.code)
        }
        // The file that would have been replaced is still there, with its old text.
        assertEquals(mapOf("a.txt" to "new", "b.txt" to "mine"), contents(root))
        // With the source there, the rename replaces the file.
        files.rename("$root/a.txt", "$root/b.txt", overwrite = true)
        // With overwrite, a.txt takes b.txt's place and a.txt no longer exists.
        assertEquals(mapOf("b.txt" to "new"), contents(root))
    }

    @Test
    fun compressThenExtractZipAndTarGzLocally() = runBlocking {
        val root = tree("arc", "w/notes.txt" to "hello", "w/sub/deep.txt" to "deep", "w/other.md" to "# x")
        val files = LocalFiles(root)
        val w = File(root, "w").path
        val work = tmp.newFolder("work")
        // Every format goes through one compress and extract round trip, with cleanup at the end.
        for (format in Archives.Format.entries) {
            val made = Archives.compress(files, listOf("$w/notes.txt", "$w/sub"), format, null, work, null)
            // The archive takes its name from the folder holding the selection, w, and is written
            // beside the selection.
            assertEquals("$w/w.${format.ext}", made)
            // FOLDER mode extracts into a new folder named after the archive without its
            // extension, here $w/w.
            val out = Archives.extract(files, made, Archives.ExtractMode.FOLDER, null, work)
            assertEquals("$w/w", out)
            // Only the two selected entries are in the archive; other.md was not picked.
            assertEquals(mapOf("notes.txt" to "hello", "sub/deep.txt" to "deep"), contents(File(out)))
            // Both outputs are deleted so the next format starts with the same names free.
            files.delete(out, recursive = true)
            files.delete(made)
        }
        // HERE lifts a lone top entry out; when its name is taken, a numbered folder is made.
        val one = Archives.compress(files, listOf("$w/sub"), Archives.Format.TAR_GZ, null, work, null)
        // The archive's lone top entry is sub, which already exists in w, so extraction makes "sub
        // (1)" instead.
        assertEquals("$w/sub (1)", Archives.extract(files, one, Archives.ExtractMode.HERE, null, work))
        // The numbered folder holds the archive's entry, so the file ends up at sub
        // (1)/sub/deep.txt.
        assertEquals("deep", File(w, "sub (1)/sub/deep.txt").readText())
        // Compress and extract leave nothing behind in the scratch folder.
        assertTrue(work.list()!!.isEmpty())
    }

    @Test
    fun batchRenameAppliesStepsSwapsAndRefusesClashes() = runBlocking {
        val root = tree("ren", "IMG_1.jpg" to "1", "IMG_2.jpg" to "2", "keep.txt" to "k")
        val files = LocalFiles(root)
        val names = listOf("IMG_1.jpg", "IMG_2.jpg")
        val items = names.map { BatchRename.Item(it, false, 0L, root.path) }
        val steps = listOf(
            BatchRename.Step.Replace("img_", "Trip"),
            BatchRename.Step.Remove(chars = "0123456789"),
            BatchRename.Step.Number(pad = 2),
        )
        // Traced for IMG_1.jpg: Replace matches "IMG_" in either case to give "Trip1.jpg", Remove
        // drops the digit to give "Trip.jpg", and Number adds " 01", padded to two places, to give
        // "Trip 01.jpg".
        val fresh = BatchRename.applySteps(items, steps).map { it.name }
        assertEquals(listOf("Trip 01.jpg", "Trip 02.jpg"), fresh)
        // The third list holds the names already present; keep.txt is held by a file outside the
        // batch, so the row aiming at it is TAKEN while b.jpg is OK.
        val rows = BatchRename.planRows(names, listOf(BatchRename.NewName("keep.txt"), BatchRename.NewName("b.jpg")), listOf("keep.txt"))
        assertEquals(listOf(BatchRename.Status.TAKEN, BatchRename.Status.OK), rows.map { it.status })

        // A swap goes through a spare name.
        BatchRename.run(files, root.path, listOf("IMG_1.jpg" to "IMG_2.jpg", "IMG_2.jpg" to "IMG_1.jpg"))
        // The swap completed, so IMG_1.jpg now holds the text that was in IMG_2.jpg.
        assertEquals("2", File(root, "IMG_1.jpg").readText())
        // A target held by something not being renamed refuses the whole batch.
        try {
            BatchRename.run(files, root.path, listOf("IMG_1.jpg" to "a.jpg", "IMG_2.jpg" to "keep.txt"))
            fail("rename onto keep.txt went through")
        } catch (e: KeelException) {
            assertTrue(e.message, e.message!!.contains("Nothing was renamed"))
        }
        // Even IMG_1.jpg, whose target a.jpg was free, keeps its name, so a refused batch renames
        // nothing.
        assertEquals(setOf("IMG_1.jpg", "IMG_2.jpg", "keep.txt"), root.list()!!.toSet())
    }

    @Test
    fun compareThenSyncTwoFolders() = runBlocking {
        val a = tree("a", "same.txt" to "s", "new.txt" to "n", "d/in.txt" to "i", ".hidden" to "h")
        val b = tree("b", "same.txt" to "s", "extra.txt" to "e")
        // Both copies of same.txt get one shared time a minute back, so their size and time match
        // and the plan counts them as the same.
        val t = System.currentTimeMillis() - 60_000
        File(a, "same.txt").setLastModified(t)
        File(b, "same.txt").setLastModified(t)
        // Rooted at the common parent, one LocalFiles reaches both folders.
        val files = LocalFiles(a.parentFile)
        // MIRROR makes b match a, including deletes; with hidden off, .hidden gets no action.
        val plan = FolderSync.plan(files, a.path, files, b.path, FolderSync.Mode.MIRROR, hidden = false)
        assertEquals(1, plan.same)
        assertEquals(
            setOf("new.txt" to FolderSync.Op.COPY, "d" to FolderSync.Op.COPY, "extra.txt" to FolderSync.Op.DELETE),
            plan.actions.map { it.rel to it.op }.toSet(),
        )
        val done = FolderSync.run(files, a.path, files, b.path, plan.actions, false, tmp.newFolder("t"))
        // The two copies are new.txt and d; the one delete is extra.txt.
        assertEquals(2 to 1, done.copied to done.deleted)
        // .hidden was never copied, and extra.txt is gone.
        assertEquals(mapOf("same.txt" to "s", "new.txt" to "n", "d/in.txt" to "i"), contents(b))
        val again = FolderSync.plan(files, a.path, files, b.path, FolderSync.Mode.MIRROR, hidden = false)
        // A second plan finds nothing to do, so the first run left the folders matching.
        assertTrue(again.actions.isEmpty())
    }

    @Test
    fun findWalksTheTreeByPatternKindAndSize() = runBlocking {
        // report.pdf holds 5 bytes and old report.PDF holds 1, so a size limit of 2 can tell them
        // apart.
        val root = tree("find", "report.pdf" to "12345", "x/old report.PDF" to "1", "x/notes.txt" to "n", ".git/r.pdf" to "")
        val files = LocalFiles(root)
        val pdfs = Search.walk(files, root.path, Search.Query(name = "*.pdf"))
        // The pattern matches without regard to case, and the r.pdf under .git is not among the
        // hits.
        assertEquals(setOf("report.pdf", "old report.PDF"), pdfs.hits.map { it.name }.toSet())
        assertFalse(pdfs.truncated)
        val big = Search.walk(files, root.path, Search.Query(name = "*.pdf", minBytes = 2))
        // minBytes 2 drops the one-byte old report.PDF.
        assertEquals(listOf("report.pdf"), big.hits.map { it.name })
        val words = Search.walk(files, root.path, Search.Query(name = "report"))
        // A plain word with no wildcard matches part of a name, and report.pdf comes first.
        assertEquals("report.pdf", words.hits.first().name)
        val dirs = Search.walk(files, root.path, Search.Query(kind = Search.Kind.DIR))
        // A DIR search returns only x; .git is not among the hits.
        assertEquals(listOf("x"), dirs.hits.map { it.name })
    }
}
