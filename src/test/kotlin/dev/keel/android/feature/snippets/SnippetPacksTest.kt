/*
 * The starter snippet packs: the shipped asset parses, adding every pack gives each of its
 * snippets once (the ones that change things are typed, not run), and adding again changes
 * nothing; a snippet still carrying a retired script is updated in place.
 */
package dev.keel.android.feature.snippets

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import dev.keel.android.KeelTestRunner
import dev.keel.core.model.Snippet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(KeelTestRunner::class)
@Config(application = Application::class)
class SnippetPacksTest {
    @Test
    fun shippedPacksAddOnceAndMarkChangingSnippets() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val packs = context.assets.open("snippet-packs.json").bufferedReader().use { parseSnippetPacks(it.readText()) }
        assertTrue(packs.size >= 2)
        val changes = packChanges(packs, emptyList())
        assertEquals(packs.sumOf { it.snippets.size }, changes.add.size)
        val restart = changes.add.first { it.label == "Restart a service" }
        assertEquals(false, restart.autoRun)
        assertEquals("Services", restart.folder)
        // Saved with ids, as the vault would.
        val saved = changes.add.mapIndexed { i, s -> s.copy(id = "s$i") }
        assertEquals(0, packChanges(packs, saved).count)
        assertEquals(0, missingCount(packs[0], saved))
    }

    @Test
    fun retiredScriptIsUpdated() {
        val pack = SnippetPack(
            id = "p", folder = "Ops", title = "Ops", description = "",
            snippets = listOf(PackSnippet("Disk", "df -h", "Disk use.")),
            retired = mapOf("Disk" to listOf("df")),
        )
        val old = Snippet(id = "x", label = "Disk", script = "df", folder = "Ops")
        val c = packChanges(listOf(pack), listOf(old))
        assertEquals(listOf("x" to "df -h"), c.update.map { it.id to it.script })
        assertTrue(c.add.isEmpty())
    }
}
