/*
 * Test helper: shows what a Compose window holds, as text (each visible text with its bounds) and
 * as a PNG under target/screenshots/ (the window's root view drawn into a bitmap;
 * captureToImage() hangs under Robolectric); and the steps the app's flow tests share.
 */
package dev.keel.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import dev.keel.android.di.AppContainer
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Every text, field and content description under this node, one "kind "text" @ bounds" line each. */
fun SemanticsNodeInteraction.screenText(): List<String> {
    val out = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        val b = node.boundsInRoot
        val at = "@ [${b.left.toInt()},${b.top.toInt()}-${b.right.toInt()},${b.bottom.toInt()}]"
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += "text \"$it\" $at" }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "edit \"$it\" $at" }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "desc \"$it\" $at" }
        node.children.forEach(::walk)
    }
    walk(fetchSemanticsNode())
    return out
}

/** Draws the window showing this node into target/screenshots/[name].png and returns the file. */
fun SemanticsNodeInteraction.savePng(name: String): File {
    val root = (fetchSemanticsNode().root as ViewRootForTest).view.rootView
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    val dir = File(System.getProperty("screenshots.dir", "target/screenshots")).apply { mkdirs() }
    val f = File(dir, "$name.png")
    f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return f.absoluteFile
}

/** The app's window in a test: MainActivity under a compose rule. */
typealias AppRule = AndroidComposeTestRule<*, MainActivity>

/** Waits (up to 30 s) until some node shows [text]. */
fun AppRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(30_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/** Prints the window's text and writes it as target/screenshots/[name].png. */
fun AppRule.show(name: String) {
    waitForIdle()
    val root = onRoot(useUnmergedTree = true)
    println("---- $name ----\n" + root.screenText().joinToString("\n"))
    println("---- ${root.savePng(name)}")
}

/**
 * First run, as a user does it: on the setup screen choose the master password alone, type
 * [password] twice and create the vault; returns once the main tabs show.
 */
fun AppRule.createVault(password: String = "correct horse 1") {
    waitForText("Create vault")
    onNodeWithText("Master password").performClick()
    onNodeWithText("Screen lock").performClick()
    onNode(hasSetTextAction() and hasText("Master password")).performTextInput(password)
    onNode(hasSetTextAction() and hasText("Repeat password")).performTextInput(password)
    onNodeWithText("Create vault").performClick()
    waitForText("Hosts")
}

/** The app's container. */
val AppRule.container: AppContainer get() = (activity.application as KeelApp).container

/** Lets shown messages time out, so no snackbar lies over what is tapped next. */
fun AppRule.settle() = repeat(3) { mainClock.advanceTimeBy(5_000); waitForIdle() }

/**
 * Taps the control showing [text] once it shows (work that ends off the main thread, such as a save
 * that then closes its screen, runs meanwhile); with a dialog open, the one in the dialog (the last root).
 */
fun AppRule.click(text: String) {
    settle()
    waitUntil(30_000) { ShadowLooper.idleMainLooper(); onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(hasText(text) and hasClickAction()).onLast().apply { runCatching { performScrollTo() } }.performClick()
}

/** The text field labelled [label]. */
fun AppRule.field(label: String) = onNode(hasSetTextAction() and hasText(label))

/** Prints every window's text (the screen and any dialog or menu over it). */
fun AppRule.dump() = onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach { i ->
    println("---- window $i ----\n" + onAllNodes(isRoot())[i].screenText().joinToString("\n"))
}

/** Runs [flow]; on a failure, prints what was on screen first. */
fun AppRule.flow(flow: () -> Unit) = try { flow() } catch (e: Throwable) { runCatching { dump() }; throw e }

/** Answers the system picker the app just started with [uri]; returns the picker's intent. */
fun AppRule.answerPicker(uri: Uri): Intent {
    waitForIdle()
    val started = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    waitForIdle()
    return started.intent
}

/** Presses the system back button. */
fun AppRule.back() {
    runOnIdle { activity.onBackPressedDispatcher.onBackPressed() }
    waitForIdle()
}
