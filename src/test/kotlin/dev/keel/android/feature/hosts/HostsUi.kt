/*
 * Test helpers for the Hosts tab flows: typing into a labelled field,
 * tapping a text or an icon (scrolled into view first), picking from a dropdown or a dialog,
 * opening a host row's menu, and waiting on the vault.
 */
package dev.keel.android.feature.hosts

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import dev.keel.android.AppRule
import dev.keel.android.container
import dev.keel.core.model.Host

/** The vault's live hosts now. */
val AppRule.hosts: List<Host> get() = container.vault.snapshot.value.hosts

/** Replaces the text of the field labelled [label] (the [index]th of that label). */
fun AppRule.type(label: String, text: String, index: Int = 0) {
    waitUntil(30_000) { onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes().size > index }
    val field = onAllNodes(hasSetTextAction() and hasText(label))[index]
    runCatching { field.performScrollTo() }
    field.performTextReplacement(text)
    waitForIdle()
}

/** Waits (up to 30 s) until exactly one node matches [m], scrolls it into view and taps it. */
fun AppRule.tapOne(m: SemanticsMatcher) {
    waitUntil(30_000) { onAllNodes(m).fetchSemanticsNodes().size == 1 }
    val node = onNode(m)
    runCatching { node.performScrollTo() }
    node.performClick()
    waitForIdle()
}

/** Taps the node showing [text]. */
fun AppRule.tap(text: String) = tapOne(hasText(text))

/** Taps the icon or field described as [desc]. */
fun AppRule.tapIcon(desc: String) = tapOne(hasContentDescription(desc))

/** Opens the dropdown labelled [label] and picks [option]. */
fun AppRule.pick(label: String, option: String) {
    tap(label)
    onNode(hasText(option) and hasAnyAncestor(isPopup())).performClick()
    waitForIdle()
}

/** Taps [text] inside the open dialog. */
fun AppRule.inDialog(text: String) {
    onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    waitForIdle()
}

/** Opens the menu of the host row [label] and taps [item]. */
fun AppRule.rowMenu(label: String, item: String) {
    tapIcon("Actions for $label")
    onNode(hasText(item) and hasAnyAncestor(isPopup())).performClick()
    waitForIdle()
}

/** Types into the quick-connect field and presses Go; [settle] waits for the next screen to settle. */
fun AppRule.quickConnect(text: String, settle: Boolean = true) {
    val m = hasSetTextAction() and hasContentDescription("Quick connect, user at host colon port")
    waitUntil(30_000) { onAllNodes(m).fetchSemanticsNodes().size == 1 }
    onNode(m).performTextInput(text)
    onNode(m).performImeAction()
    if (settle) waitForIdle()
}

/** Waits (up to 30 s) until [ok] holds for the vault's hosts, then returns them. */
fun AppRule.waitForHosts(ok: (List<Host>) -> Boolean): List<Host> {
    waitUntil(30_000) { ok(hosts) }
    return hosts
}

/** Taps the one node showing [text] that is not a text field (a list row once an editor has closed). */
fun AppRule.waitAndTap(text: String) = tapOne(hasText(text) and !hasSetTextAction())

/** Waits (up to 30 s) until nothing shows [text] (a snackbar over the field to tap next). */
fun AppRule.waitGone(text: String) = waitUntil(30_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
