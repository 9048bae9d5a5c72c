/*
 * The app as Android starts it: KeelApp from the manifest, then MainActivity. A first run shows the
 * setup screen; creating the vault there opens the main tabs. Prints each screen's text and writes
 * it as a PNG (target/screenshots/), so `mvn -B test -Dtest=AppStartTest` shows the app.
 */
package dev.keel.android

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(KeelTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstRunCreatesTheVaultAndOpensTheTabs() {
        rule.show("setup")
        rule.createVault()
        rule.show("hosts")
    }
}
