/*
 * SSH quick connect and the password prompt from the app's start: `user@127.0.0.1:port` typed on
 * the Hosts tab connects, the host key is trusted and the password typed into the prompt overlay
 * signs in. (Narrow window: wider ones hang Robolectric when a dialog holds a text field.)
 */
package dev.keel.android.terminal

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import dev.keel.android.KeelTestRunner
import dev.keel.android.MainActivity
import dev.keel.android.container
import dev.keel.android.createVault
import dev.keel.android.feature.hosts.quickConnect
import dev.keel.android.sessions.SessionState
import dev.keel.android.waitForText
import dev.keel.core.ssh.TestSshd
import dev.keel.core.ssh.USER
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(KeelTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h800dp-xxhdpi")
class PasswordPromptTest {
    @get:Rule(order = 0) val rule = createAndroidComposeRule<MainActivity>()
    private val sshd = TestSshd(password = "secret")
    @get:Rule(order = 1) val failures = rule.showOnFailure(sshd::close)

    @Test
    fun quickConnectSignsInWithThePasswordTypedInThePrompt() {
        rule.createVault()
        rule.quickConnect("$USER@127.0.0.1:${sshd.port}")
        rule.waitForText("Trust and save")
        rule.onNodeWithText("Trust and save").performClick()
        rule.waitForText("Sign in")
        rule.onNode(hasSetTextAction() and hasText("Password")).performTextInput("secret")
        rule.onNodeWithText("Sign in").performClick()
        rule.waitFor("signed in") {
            rule.container.sessions.sessions.value.any { it.state.value == SessionState.Connected }
        }
    }
}
