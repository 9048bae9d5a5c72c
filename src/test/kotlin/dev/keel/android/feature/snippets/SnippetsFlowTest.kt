/*
 * The Snippets tab from the app's start: create, find (search, folder chip), edit and delete a
 * snippet, add the starter packs; and run a snippet on a saved SSH host (a MINA SSHD on
 * 127.0.0.1), reading the host's output in the results sheet.
 */
package dev.keel.android.feature.snippets

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import dev.keel.android.AppRule
import dev.keel.android.KeelTestRunner
import dev.keel.android.MainActivity
import dev.keel.android.container
import dev.keel.android.createVault
import dev.keel.android.waitForText
import dev.keel.core.model.Snippet
import dev.keel.core.model.SshSettings
import dev.keel.core.ssh.TestSshd
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Opens a bottom tab by its label. */
fun AppRule.tab(label: String) = onNode(hasText(label) and hasClickAction()).performClick()

/** Types into the text field labelled [label]. */
fun AppRule.type(label: String, text: String) =
    onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

/**
 * Taps the first control showing exactly [text]: its label's nearest clickable ancestor gets the
 * click action, so a snackbar drawn over it doesn't catch the tap.
 */
fun AppRule.tap(text: String) {
    waitUntil(30_000) { onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    var node: SemanticsNode? = onAllNodes(hasText(text), useUnmergedTree = true)[0].fetchSemanticsNode()
    while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
    runOnIdle { node!!.config[SemanticsActions.OnClick].action!!.invoke() }
}

/** Waits until no node shows [text]. */
fun AppRule.waitForNoText(text: String) =
    waitUntil(30_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

@RunWith(KeelTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SnippetsFlowTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val vault get() = rule.container.vault
    private fun saved() = vault.snapshot.value.snippets

    @Test
    fun createFindEditDeleteAndAddStarterPacks() {
        rule.createVault()
        rule.tab("Snippets")
        rule.tap("New snippet")
        rule.type("Name", "uptime check")
        rule.type("Script", "uptime")
        rule.type("Folder", "ops")
        rule.onNodeWithText("Save").performClick()
        rule.waitForNoText("Script")
        rule.tap("New snippet")
        rule.type("Name", "list files")
        rule.type("Script", "ls")
        rule.onNodeWithText("Save").performClick()
        rule.waitForNoText("Script")
        assertEquals(setOf("uptime check" to "ops", "list files" to null), saved().map { it.label to it.folder }.toSet())

        // The folder chip keeps the ops snippet only; a search keeps the one that matches.
        rule.onNode(hasText("ops") and hasClickAction()).performClick()
        rule.waitForNoText("list files")
        rule.onNode(hasText("ops") and hasClickAction()).performClick()
        rule.onNodeWithContentDescription("Search snippets").performClick()
        rule.onNode(hasSetTextAction() and hasText("Search")).performTextInput("list")
        rule.waitForNoText("uptime check")
        rule.onNodeWithContentDescription("Search snippets").performClick()

        // Edit the script, then delete the snippet.
        rule.tap("list files")
        rule.onNode(hasSetTextAction() and hasText("ls")).performTextReplacement("ls -la")
        rule.onNodeWithText("Save").performClick()
        rule.waitForNoText("Script")
        assertTrue(saved().any { it.script == "ls -la" })
        rule.tap("list files")
        rule.tap("Delete snippet")
        rule.onNode(hasText("Delete") and hasClickAction()).performClick()
        rule.waitUntil(10_000) { saved().none { it.label == "list files" } }

        // Starter packs: the sheet offers both packs (7 snippets); adding them saves them all.
        rule.onNodeWithContentDescription("Add starter snippets").performClick()
        rule.waitForText("Starter snippets")
        rule.tap("Add all (7)")
        rule.waitUntil(10_000) { saved().size == 8 }
    }

    @Test
    fun runOnAHostShowsItsOutput() = TestSshd(password = "pw").use { sshd ->
        rule.createVault()
        runBlocking {
            vault.upsert(sshd.host("box").copy(vaultId = "personal", ssh = SshSettings(port = sshd.port, username = "alice", password = "pw")))
            vault.upsert(Snippet(id = "s1", vaultId = "personal", label = "answer", script = "echo answer-\$((6*7))"))
        }
        rule.tab("Snippets")
        rule.onNode(hasContentDescription("Run answer")).performClick()
        rule.tap("Run on host")
        rule.tap("box")
        rule.tap("Run on 1 host")
        rule.waitForText("Trust and save")
        rule.tap("Trust and save")
        rule.waitForText("answer-42")
        assertTrue(rule.onAllNodes(hasText("Run results")).fetchSemanticsNodes().isNotEmpty())
    }
}
