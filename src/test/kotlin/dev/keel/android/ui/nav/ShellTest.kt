/*
 * The app shell from the app's start: the six main tabs switch, a saved shortcut fires through
 * MainActivity, a snackbar's action runs, the crash report shows after a recorded crash; an open
 * session shows the sessions bar, keeps the keep-alive service running, and the sessions screen
 * opens from the bar, the Next-session key and the OPEN_SESSIONS intent; on a wide window a host
 * opens in the detail pane and the New-window key opens another window.
 */
package dev.keel.android.ui.nav

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import com.termux.view.TerminalView
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.keel.android.KeelApp
import dev.keel.android.KeelTestRunner
import dev.keel.android.KeelWindowActivity
import dev.keel.android.MainActivity
import dev.keel.android.createVault
import dev.keel.android.service.KeelSessionService
import dev.keel.android.sessions.OpenTarget
import dev.keel.android.screenText
import dev.keel.android.ui.Accel
import dev.keel.android.ui.AppCommand
import dev.keel.android.waitForText
import dev.keel.core.model.Host
import dev.keel.core.model.SshSettings
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(KeelTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ShellTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val app: KeelApp get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Closes a window the test opened, so the next test's process lifecycle starts from none, and
     * ends the app's work (a pending auto-lock would otherwise fire in a later test) and its
     * process-wide crash handler (which ends the process on any later uncaught exception).
     */
    @After
    fun closeWindow() {
        scenario?.close()
        app.container.appScope.cancel()
        Thread.setDefaultUncaughtExceptionHandler(null)
    }

    private fun window() = scenario ?: rule.activityRule.scenario
    private fun tab(name: String) = rule.onNode(isSelectable() and hasText(name))
    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /** Presses [key] with Ctrl held (and Shift if [shift]) on the window, as a hardware keyboard does. */
    private fun ctrl(key: Int) = window().onActivity {
        val down = KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, key, 0, KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON)
        it.dispatchKeyEvent(down)
        it.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP))
    }

    @Test
    fun tabsShortcutSnackbarAndCrashReport() {
        rule.createVault()
        for (name in listOf("Files", "Keychain", "Snippets", "Ports", "Settings", "Hosts")) {
            tab(name).performClick()
            tab(name).assertIsSelected()
            println("---- $name\n" + rule.onRoot(useUnmergedTree = true).screenText().joinToString("\n"))
        }

        // A chord saved in the keymap (as the Shortcuts screen saves it) switches the tab.
        app.container.keymap.set(AppCommand.Settings, Accel.parse("Ctrl+K"))
        ctrl(KeyEvent.KEYCODE_K)
        rule.waitForIdle()
        tab("Settings").assertIsSelected()

        var undone = false
        app.container.messenger.show("Host deleted", "Undo") { undone = true }
        rule.waitForText("Host deleted")
        click("Undo")
        rule.waitUntil { undone }

        // A crash recorded in one run is offered as a report on the next start.
        app.container.crashes.record("main", IllegalStateException("boom"))
        window().close()
        app.container.appScope.cancel()
        app.onCreate()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("Keel closed unexpectedly")
        rule.waitForText("boom", substring = true)
        click("Dismiss")
        rule.waitForText("Keel is locked")
        assertFalse(File(app.filesDir, "last-crash.txt").exists())
    }

    @Test
    fun sessionsScreenAndKeepAliveService() {
        rule.createVault()
        val closed = ServerSocket(0).use { it.localPort }
        val host = Host(label = "Loopback", address = "127.0.0.1", ssh = SshSettings(port = closed))
        window().onActivity { app.container.sessions.open(OpenTarget.AdHoc(host)) }
        rule.waitForText("1 session open")

        // Live work with Keel on screen starts the keep-alive service.
        rule.waitUntil {
            shadowOf(app).peekNextStartedService()?.component?.className == KeelSessionService::class.java.name
        }

        // The terminal screen never settles under the test clock: frames are stepped by hand.
        rule.mainClock.autoAdvance = false
        // The terminal screen never lets Compose idle: from here the clock is stepped by hand, and
        // the sessions screen is seen by its terminal view.
        rule.mainClock.autoAdvance = false
        click("1 session open")
        assertTrue(showsTerminal())
        window().onActivity { it.onBackPressedDispatcher.onBackPressed() }
        assertFalse(showsTerminal())

        // Ctrl+Tab (next session) opens the sessions screen.
        ctrl(KeyEvent.KEYCODE_TAB)
        assertTrue(showsTerminal())

        // The notification's tap (OPEN_SESSIONS) opens the sessions screen in a new window.
        window().close()
        scenario = ActivityScenario.launch(
            Intent(app, MainActivity::class.java).setAction(MainActivity.ACTION_OPEN_SESSIONS),
        )
        assertTrue(showsTerminal())
        // Ends the session and its terminal's input thread.
        window().onActivity { app.container.sessions.closeAll() }
        assertFalse(showsTerminal())
    }

    /** Steps a second of frames, then says whether the window shows a terminal view. */
    private fun showsTerminal(): Boolean {
        repeat(10) { rule.mainClock.advanceTimeBy(100) }
        var found = false
        fun walk(v: View) {
            if (v is TerminalView) found = true
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        window().onActivity { walk(it.window.decorView) }
        return found
    }

    @Test
    @Config(qualifiers = "w1000dp-h800dp")
    fun wideWindowDetailPaneAndNewWindow() {
        rule.createVault()
        click("New host")
        println("---- wide\n" + rule.onRoot(useUnmergedTree = true).screenText().joinToString("\n"))
        tab("Hosts").assertIsSelected()

        app.container.keymap.set(AppCommand.NewWindow, Accel.parse("Ctrl+N"))
        ctrl(KeyEvent.KEYCODE_N)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(KeelWindowActivity::class.java.name, started.component?.className)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_MULTIPLE_TASK != 0)
    }
}
