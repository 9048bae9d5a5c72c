/*
 * Snackbar messages: a Messenger message with an action shows that action in the snackbar, and
 * tapping it runs the message's callback.
 */
package dev.keel.android.ui.nav

import android.app.Application
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.keel.android.KeelTestRunner
import dev.keel.android.ui.Messenger
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(KeelTestRunner::class)
@Config(application = Application::class)
class SnackbarMessageCollectorTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun snackbarActionRunsItsCallback() {
        // A fresh Messenger, not the app container's, so only this test's message reaches the
        // host.
        val messenger = Messenger()
        var undone = false
        rule.setContent {
            val host = remember { SnackbarHostState() }
            // Collection lasts as long as the composition; each message goes through
            // SnackbarMessageCollector into host.
            LaunchedEffect(Unit) { messenger.all.collect(SnackbarMessageCollector(host)) }
            SnackbarHost(host)
        }
        // Lets the effect start collecting before show is called.
        rule.waitForIdle()
        messenger.show("Host deleted", "Undo") { undone = true }
        rule.onNodeWithText("Host deleted").assertExists()
        // Tapping the action, not the message text, is what should run the callback.
        rule.onNodeWithText("Undo").performClick()
        rule.waitForIdle()
        assertTrue(undone)
    }
}
