/*
 * The shared dialog: its confirm and dismiss buttons, under the names its callers pass, run the
 * callbacks they were given; a disabled confirm runs nothing. An editor with unsaved edits asks
 * before it closes.
 */
package dev.keel.android.ui.components

import android.app.Application
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.keel.android.KeelTestRunner
import dev.keel.android.ui.theme.KeelTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The plain Application stands in for the app's own application class, so only the composables
 * under test are set up.
 */
@RunWith(KeelTestRunner::class)
@Config(application = Application::class)
class KeelDialogTest {
    /**
     * Each test gets its own compose host with no activity of the app, and setContent is called
     * once per test.
     */
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun confirmAndDismissRunTheirCallbacks() {
        // Counters rather than flags: a count of exactly 1 shows each click ran its callback once
        // and not twice.
        var confirmed = 0
        var dismissed = 0
        rule.setContent {
            KeelTheme {
                KeelDialog(
                    title = "Forget this server?",
                    onDismiss = { dismissed++ },
                    confirmLabel = "Forget",
                    onConfirm = { confirmed++ },
                    dismissLabel = "Keep",
                    destructive = true,
                ) { Text("Its key is removed.") }
            }
        }
        // Both buttons are found by the labels the caller passed, so the test fails if those
        // labels are not what the dialog shows.
        rule.onNodeWithText("Forget").performClick()
        rule.onNodeWithText("Keep").performClick()
        // Lets the clicks' callbacks and recompositions settle before the counters are read.
        rule.waitForIdle()
        assertEquals(1, confirmed)
        assertEquals(1, dismissed)
    }

    @Test
    fun disabledConfirmRunsNothing() {
        var confirmed = 0
        rule.setContent {
            KeelTheme {
                KeelDialog(
                    title = "Set a master password",
                    onDismiss = {},
                    confirmLabel = "Save",
                    onConfirm = { confirmed++ },
                    confirmEnabled = false,
                    content = { Text("Use at least 8 characters.") },
                )
            }
        }
        // The content slot still shows while confirm is disabled.
        rule.onNodeWithText("Use at least 8 characters.").assertExists()
        // The click still reaches the button node, so a count that stays 0 means the button
        // ignores it rather than being absent.
        rule.onNodeWithText("Save").performClick()
        rule.waitForIdle()
        assertEquals(0, confirmed)
    }

    @Test
    fun dirtyEditorAsksBeforeClosing() {
        var closed = 0
        rule.setContent {
            KeelTheme {
                // dirty = true is what makes Close ask first instead of calling onClose straight
                // away.
                EditorHeader(title = "Edit host", onClose = { closed++ }, saveLabel = "Save", onSave = {}, dirty = true)
            }
        }
        rule.onNodeWithContentDescription("Close").performClick()
        rule.waitForIdle()
        // The first Close only raises the prompt; onClose has not run yet.
        assertEquals(0, closed)
        rule.onNodeWithText("Discard changes").performClick()
        rule.waitForIdle()
        // Confirming the prompt calls onClose exactly once.
        assertEquals(1, closed)
    }
}
