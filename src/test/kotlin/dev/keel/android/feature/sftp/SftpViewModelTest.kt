/*
 * The file browser's view model over the phone's own files (LocalFiles under Robolectric's
 * shared storage, with all-files access granted): browsing a folder, copy then paste into another
 * folder through the app's file clipboard (the clash question, undo), and cut then paste moving it.
 */
package dev.keel.android.feature.sftp

import android.app.AppOpsManager
import android.app.Application
import android.os.Environment
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import dev.keel.android.KeelTestRunner
import dev.keel.android.di.AppContainer
import dev.keel.android.diagnostics.CrashReports
import dev.keel.android.files.DeviceFiles
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.annotation.Config

@RunWith(KeelTestRunner::class)
@Config(application = Application::class)
class SftpViewModelTest {
    private lateinit var root: File
    private lateinit var container: AppContainer

    @Before
    fun setUp() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // All-files access: Environment.isExternalStorageManager reads the app-op for the first
        // external dir, which Robolectric lists only once one is added.
        ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED,
        )
        @Suppress("DEPRECATION")
        root = Environment.getExternalStorageDirectory()
        File(root, "docs/sub").mkdirs()
        File(root, "docs/a.txt").writeText("alpha")
        File(root, "docs/.hidden").writeText("h")
        File(root, "out").mkdirs()
        container = AppContainer(app, CrashReports(File(app.filesDir, "crashes"), "test"))
    }

    /** Runs the main looper until [done] holds (the file work runs on the IO threads). */
    private fun waitFor(what: String, vm: SftpViewModel? = null, done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > until) throw AssertionError("timed out waiting for $what: ${vm?.state?.value}")
            Thread.sleep(10)
        }
    }

    @Test
    fun browsesAFolderOnThePhone() {
        val vm = SftpViewModel(container, DeviceFiles.ALL, "$root/docs")
        waitFor("the listing", vm) { vm.state.value.path == "$root/docs" && !vm.state.value.loading }
        val s = vm.state.value
        assertEquals(null, s.error)
        // Folders first, hidden names left out.
        assertEquals(listOf("sub", "a.txt"), s.entries.map { it.name })
        assertEquals(EntryKind.Dir, s.entries[0].kind)
        assertEquals(5L, s.entries[1].size)

        vm.openEntry(s.entries[0])
        waitFor("the subfolder") { vm.state.value.path == "$root/docs/sub" }
        assertTrue(vm.state.value.canGoBack)
        assertTrue(vm.back())
        waitFor("back") { vm.state.value.path == "$root/docs" }
        assertTrue(vm.state.value.canGoForward)

        // New folder and rename (their name dialogs can't be driven under Robolectric: a text
        // field in a dialog window never lets Compose idle).
        vm.mkdir("made")
        waitFor("the new folder", vm) { vm.state.value.entries.any { it.name == "made" } }
        assertTrue(File(root, "docs/made").isDirectory)
        vm.rename(vm.state.value.entries.first { it.name == "a.txt" }, "b.txt")
        waitFor("the rename", vm) { vm.state.value.entries.any { it.name == "b.txt" } }
        assertEquals("alpha", File(root, "docs/b.txt").readText())
        assertFalse(File(root, "docs/a.txt").exists())
    }

    @Test
    fun copiesAndPastesIntoAnotherFolderAndUndoes() {
        val vm = SftpViewModel(container, DeviceFiles.ALL, "$root/docs")
        waitFor("the listing", vm) { vm.state.value.entries.isNotEmpty() }
        vm.copy(vm.state.value.entries.filter { it.name == "a.txt" })
        assertEquals(listOf("$root/docs/a.txt"), container.fileClipboard.clip.value!!.paths)

        vm.open("$root/out")
        waitFor("the other folder", vm) { vm.state.value.path == "$root/out" }
        vm.paste()
        val pasted = File(root, "out/a.txt")
        waitFor("the paste", vm) { vm.state.value.entries.any { it.name == "a.txt" } }
        assertArrayEquals("alpha".toByteArray(), pasted.readBytes())
        assertTrue(File(root, "docs/a.txt").exists())
        assertEquals("Undo paste", vm.state.value.undoLabel)

        // Pasting again asks about the clash; keeping both gives the copy a free name.
        vm.paste()
        waitFor("the question") { vm.state.value.copyAsk != null }
        assertEquals(listOf("a.txt"), vm.state.value.copyAsk!!.clashes)
        vm.answerCopy(CopyChoice.KEEP_BOTH)
        waitFor("the second paste") { vm.state.value.entries.size == 2 }
        assertEquals(2, File(root, "out").list()!!.size)

        vm.undoLast()
        waitFor("the undo") { vm.state.value.entries.size == 1 }
        vm.undoLast()
        waitFor("the second undo") { vm.state.value.entries.isEmpty() }
        assertFalse(pasted.exists())
    }

    @Test
    fun cutAndPasteMovesIt() {
        val vm = SftpViewModel(container, DeviceFiles.ALL, "$root/docs")
        waitFor("the listing", vm) { vm.state.value.entries.isNotEmpty() }
        vm.cut(vm.state.value.entries.filter { it.name == "a.txt" })
        vm.open("$root/out")
        waitFor("the other folder", vm) { vm.state.value.path == "$root/out" }
        vm.paste()
        waitFor("the move", vm) { vm.state.value.entries.any { it.name == "a.txt" } }
        assertEquals("alpha", File(root, "out/a.txt").readText())
        assertFalse(File(root, "docs/a.txt").exists())
        // A cut is used up by its paste.
        assertEquals(null, container.fileClipboard.clip.value)
    }
}
