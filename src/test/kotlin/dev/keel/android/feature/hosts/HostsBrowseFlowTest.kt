/*
 * The Hosts list from the app's start: a group with an inherited username is created from the
 * top bar, opened (title, breadcrumbs, up) and given a host, whose editor shows the inherited
 * value; a subgroup is made, renamed and deleted; search and tag filter reach into groups; a host
 * is pinned and unpinned; multi-select copies, moves and deletes hosts, select all included. A
 * search finds a host whose groups are each other's parents and carry no colour.
 */
package dev.keel.android.feature.hosts

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import dev.keel.android.KeelTestRunner
import dev.keel.android.MainActivity
import dev.keel.android.createVault
import dev.keel.android.container
import dev.keel.android.waitForText
import dev.keel.core.model.Group
import dev.keel.core.model.Host
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(KeelTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class HostsBrowseFlowTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val groups get() = rule.container.vault.snapshot.value.groups

    @Test
    fun groupsSearchPinAndMultiSelect() {
        rule.createVault()
        runBlocking {
            rule.container.vault.upsertAll(listOf(
                Host(label = "alpha", address = "10.0.0.1", tags = listOf("web")),
                Host(label = "beta", address = "10.0.0.2"),
            ))
        }

        // A group with an inherited username, made from the top bar's menu.
        rule.tapIcon("More")
        rule.tap("New group")
        rule.type("Name", "Prod")
        rule.type("Username", "deploy")
        rule.tap("Save")
        rule.waitUntil(30_000) { groups.any { it.name == "Prod" } }
        val prod = groups.single()
        assertEquals("deploy", prod.ssh?.username)

        // Open it: its name is the title; a host added here lands in it and shows the inherited value.
        rule.waitAndTap("Prod")
        rule.waitForText("This group is empty")
        rule.tap("New host")
        rule.waitForText("deploy from Prod")
        rule.type("Address", "db.lan")
        rule.type("Tags", "db ")
        rule.tap("Save")
        val db = rule.waitForHosts { it.size == 3 }.single { it.address == "db.lan" }
        assertEquals(prod.id, db.groupId)
        rule.waitForText("deploy@db.lan")

        // A subgroup: the breadcrumbs show the way down, up goes back.
        rule.tapIcon("More")
        rule.tap("New group")
        rule.type("Name", "EU")
        rule.tap("Save")
        rule.waitAndTap("EU")
        rule.waitForText("Hosts › Prod")
        // Rename it from the group settings, then delete it.
        rule.tapIcon("Group settings")
        rule.type("Name", "Europe")
        rule.tap("Save")
        rule.waitUntil(30_000) { groups.any { it.name == "Europe" && it.parentId == prod.id } }
        rule.tapIcon("Group settings")
        rule.tap("Delete group")
        rule.inDialog("Delete")
        rule.waitUntil(30_000) { groups.none { it.name == "Europe" } }
        rule.waitForText("deploy@db.lan")
        rule.tapIcon("Back")
        rule.waitForText("alpha")

        // Search and the tag filter reach into groups.
        rule.tapIcon("Search hosts")
        rule.onNode(hasSetTextAction() and hasContentDescription("Search hosts")).performTextInput("db")
        rule.waitForText("1 match")
        rule.waitForText("db.lan")
        rule.tapIcon("Close search")
        rule.onNode(hasText("web") and isSelectable()).performClick()
        rule.waitForText("1 match")
        rule.onNode(hasText("web") and isSelectable()).performClick()
        rule.waitForText("beta")

        // Pin and unpin.
        rule.rowMenu("beta", "Pin to top")
        rule.waitForText("Pinned")
        assertEquals(true, rule.hosts.single { it.label == "beta" }.pinned)
        rule.rowMenu("beta", "Unpin")
        rule.waitUntil(30_000) { rule.hosts.single { it.label == "beta" }.pinned == null }

        // Multi-select: select one, then all; copy to Prod, move to Prod, delete.
        rule.rowMenu("alpha", "Select")
        rule.waitForText("1 selected")
        rule.tapIcon("More")
        rule.tap("Select all")
        rule.waitForText("2 selected")
        rule.tapIcon("More")
        rule.tap("Copy to…")
        rule.inDialog("Prod")
        rule.waitForHosts { it.count { h -> h.groupId == prod.id } == 3 }
        assertEquals(5, rule.hosts.size)

        rule.rowMenu("beta", "Select")
        rule.tapIcon("More")
        rule.tap("Move to…")
        rule.inDialog("Prod")
        rule.waitForHosts { it.none { h -> h.groupId == null && h.label == "beta" } }

        rule.rowMenu("alpha", "Select")
        rule.tapIcon("Delete selected")
        rule.inDialog("Delete")
        val left = rule.waitForHosts { it.size == 4 }
        assertTrue(left.none { it.groupId == null })
        assertNull(left.firstOrNull { it.label == "alpha" && it.groupId == null })
    }

    @Test
    fun searchFindsAHostUnderAParentCycle() {
        rule.createVault()
        // Two devices can make a and b each other's parent through sync; neither has a colour.
        runBlocking {
            rule.container.vault.upsertAll(listOf(
                Group(id = "a", name = "A", parentId = "b"),
                Group(id = "b", name = "B", parentId = "a"),
                Host(label = "cyc", address = "10.0.0.7", groupId = "a"),
            ))
        }

        // The list is worked out on the main dispatcher, which here is the test's own thread: run it
        // on a thread of its own, so a colour walk that never ends fails the timeout, not the run.
        val main = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
        Dispatchers.setMain(main.asCoroutineDispatcher())
        try {
            val vm = HostsViewModel(rule.container)
            vm.setQuery("cyc")
            val rows = runBlocking { withTimeout(10_000) { vm.state.first { it.hosts.isNotEmpty() }.hosts } }
            assertEquals(listOf("cyc"), rows.map { it.label })
        } finally {
            Dispatchers.resetMain()
            main.shutdownNow()
        }

        rule.tapIcon("Search hosts")
        rule.onNode(hasSetTextAction() and hasContentDescription("Search hosts")).performTextInput("cyc")
        rule.waitForText("1 match")
        rule.waitForText("10.0.0.7")
    }
}
