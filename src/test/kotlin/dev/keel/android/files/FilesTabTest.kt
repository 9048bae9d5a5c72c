/*
 * The Files tab from the app's start: browsing this phone's files (all-files access granted),
 * serving a folder over HTTP on this phone and fetching a file from it, and picking a folder
 * through the system picker, then forgetting it, and a quick look at a picked folder's text file.
 */
package dev.keel.android.files

import android.app.AppOpsManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import dev.keel.android.KeelTestRunner
import dev.keel.android.answerPicker
import dev.keel.android.MainActivity
import dev.keel.android.container
import dev.keel.android.createVault
import dev.keel.android.device.StandInDocuments
import dev.keel.android.device.StandInDocumentsQuery
import dev.keel.android.waitForText
import java.io.File
import java.net.ConnectException
import java.net.Socket
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

@RunWith(KeelTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class FilesTabTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun files() = rule.onNode(hasText("Files") and hasClickAction()).performClick()

    /** One GET over a raw socket: the status line and the body. */
    private fun get(port: Int, path: String): Pair<String, String> = Socket("127.0.0.1", port).use { s ->
        s.getOutputStream().write("GET $path HTTP/1.1\r\nHost: localhost:$port\r\n\r\n".toByteArray())
        val all = s.getInputStream().readBytes().toString(Charsets.UTF_8)
        all.substringBefore("\r\n") to all.substringAfter("\r\n\r\n")
    }

    @Test
    fun browsesThisPhoneAndServesAFolder() {
        val app = rule.activity.application
        // All-files access: Environment.isExternalStorageManager reads the app-op for the first
        // external dir, which Robolectric lists only once one is added.
        ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED,
        )
        @Suppress("DEPRECATION")
        val root = Environment.getExternalStorageDirectory()
        File(root, "docs").mkdirs()
        File(root, "docs/a.txt").writeText("alpha")
        File(root, "docs/b.txt").writeText("beta")
        rule.createVault()
        files()
        rule.waitForText("Allowed. Tap to browse.")
        rule.onNodeWithText("All of this phone\u2019s files").performClick()
        rule.waitForText("docs")
        rule.onNodeWithText("docs").performClick()
        rule.waitForText("b.txt")
        rule.onNodeWithText("a.txt").assertExists()

        // Serve this folder, fetch a file from it over HTTP, then stop.
        rule.onNode(hasContentDescription("More")).performClick()
        rule.waitForText("Serve this folder")
        rule.onNodeWithText("Serve this folder").performScrollTo().performClick()
        val served = rule.container.served
        rule.waitForText("Serving docs at", substring = true)
        val port = served.list.value.single().url.substringAfterLast(':').trimEnd('/').toInt()
        assertEquals("HTTP/1.1 200 OK" to "alpha", get(port, "/a.txt"))
        assertTrue(get(port, "/").second.contains("b.txt"))
        rule.onNode(hasContentDescription("More")).performClick()
        rule.waitForText("Stop serving this folder")
        rule.onNodeWithText("Stop serving this folder").performScrollTo().performClick()
        rule.waitForText("Stopped serving docs.")
        assertTrue(runCatching { get(port, "/a.txt") }.exceptionOrNull() is ConnectException)
    }

    /** From the start, opens the Files tab and answers "Pick a folder" with [tree]; returns the picker's intent. */
    private fun pickFolder(tree: Uri): Intent {
        rule.createVault()
        files()
        rule.waitForText("Pick a folder")
        rule.onNodeWithText("Pick a folder").performClick()
        return rule.answerPicker(tree)
    }

    @Test
    fun picksAFolderThenForgetsIt() {
        val started = pickFolder(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic"))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.action)
        rule.waitForText("Music")
        assertEquals(listOf("Music"), PickedFolders(rule.activity).roots().map { it.name })
        rule.onNode(hasContentDescription("Stop using Music", substring = true)).performClick()
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("Music")).fetchSemanticsNodes().isEmpty() }
        assertTrue(PickedFolders(rule.activity).roots().isEmpty())
    }

    @Test
    @Config(shadows = [StandInDocumentsQuery::class])
    fun quickLooksAtAPickedFoldersFile() {
        val folder = Files.createTempDirectory("keel-picked").toFile().resolve("Notes").apply { mkdirs() }
        File(folder, "todo.txt").writeText("buy rope")
        pickFolder(StandInDocuments.install(folder))
        rule.waitForText("Notes")
        rule.onNodeWithText("Notes").performClick()
        rule.waitForText("todo.txt")
        rule.onNodeWithText("todo.txt").performClick()
        rule.waitForText("Quick look")
        rule.onNodeWithText("Quick look").performClick()
        rule.waitForText("buy rope", substring = true)
        folder.parentFile.deleteRecursively()
    }
}
