/*
 * The app shell from the app's start: the six main tabs switch, a saved shortcut fires through
 * MainActivity, Dark and Light in Settings › Appearance recolour the window, a snackbar's action
 * runs, a LAN address asks for local-network access and goes on once Android grants it, the crash
 * report shows after a recorded crash; a live SSH session shows the sessions bar,
 * starts the keep-alive service with its notification, and the sessions screen opens from the bar,
 * the Next-session key and the notification's tap (OPEN_SESSIONS); on a wide window a host opens
 * in the detail pane and the New-window key opens another window.
 */
package dev.keel.android.ui.nav

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.termux.view.TerminalView
import dev.keel.android.KeelApp
import dev.keel.android.KeelTestRunner
import dev.keel.android.KeelWindowActivity
import dev.keel.android.MainActivity
import dev.keel.android.createVault
import dev.keel.android.net.LocalNetworkAccess
import dev.keel.android.screenText
import dev.keel.android.service.KeelSessionService
import dev.keel.android.sessions.OpenTarget
import dev.keel.android.sessions.SessionState
import dev.keel.android.ui.Accel
import dev.keel.android.ui.AppCommand
import dev.keel.android.waitForText
import dev.keel.core.model.SshSettings
import dev.keel.core.ssh.TestSshd
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(KeelTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ShellTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val app: KeelApp get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null
    private val sshd = TestSshd(password = "secret")
    private var service: ServiceController<KeelSessionService>? = null
    private var targetSdk: Int? = null

    /**
     * Closes a window the test opened, so the next test's process lifecycle starts from none, and
     * ends the app's work (a pending auto-lock would otherwise fire in a later test) and its
     * process-wide crash handler (which ends the process on any later uncaught exception).
     */
    @After
    fun closeWindow() {
        scenario?.close()
        // The service's running flag is process-wide: it ends with the service.
        service?.destroy()
        sshd.close()
        // The application info may outlive the test.
        targetSdk?.let { app.applicationInfo.targetSdkVersion = it }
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

    /** A grid of the window's pixels, as drawn. */
    private fun pixels(): List<Int> {
        var grid = emptyList<Int>()
        window().onActivity { a ->
            val root = a.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            grid = (0 until 400).map { i -> bitmap.getPixel((i % 20) * bitmap.width / 20, (i / 20) * bitmap.height / 20) }
        }
        return grid
    }

    /** How bright (0..1) the window is as drawn, averaged over [pixels]. */
    private fun brightness(): Double = pixels().map { p -> (Color.red(p) + Color.green(p) + Color.blue(p)) / 765.0 }.average()

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun tabsShortcutThemeSnackbarAndCrashReport() {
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

        // Settings › Appearance: Dark and Light recolour what the window draws.
        rule.onNode(isSelectable() and hasText("Dark")).performClick()
        rule.waitUntil { rule.waitForIdle(); brightness() < 0.3 }
        assertEquals("dark", app.container.settings.settings.value.theme)
        rule.onNode(isSelectable() and hasText("Light")).performClick()
        rule.waitUntil { rule.waitForIdle(); brightness() > 0.7 }
        // System colours: the window's background takes the wallpaper scheme's surface.
        rule.onNodeWithText("Use system colors").performScrollTo().performClick()
        val surface = dynamicLightColorScheme(rule.activity).surface.toArgb()
        rule.waitUntil { rule.waitForIdle(); surface in pixels() }
        assertTrue(app.container.settings.settings.value.useSystemColors)

        var undone = false
        app.container.messenger.show("Host deleted", "Undo") { undone = true }
        rule.waitForText("Host deleted")
        click("Undo")
        rule.waitUntil { undone }

        // On Android 17 (app and device), a LAN address asks for local-network access: Continue
        // asks Android, and its grant lets the connection go on.
        val lan = app.container.localNetwork
        lan.sdkInt = LocalNetworkAccess.ANDROID_17
        targetSdk = app.applicationInfo.targetSdkVersion
        app.applicationInfo.targetSdkVersion = LocalNetworkAccess.ANDROID_17
        val checked = CoroutineScope(Dispatchers.Default).async { runCatching { lan.check("192.168.1.20", 22, true, false) } }
        rule.waitForText("Allow local network access")
        click("Continue")
        window().onActivity { a ->
            val asked = shadowOf(a).lastRequestedPermission
            assertEquals(listOf(LocalNetworkAccess.PERMISSION), asked.requestedPermissions.toList())
            shadowOf(app).grantPermissions(LocalNetworkAccess.PERMISSION)
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        assertTrue(runBlocking { withTimeout(10_000) { checked.await() } }.isSuccess)

        // A crash recorded in one run is offered as a report on the next start.
        app.container.crashes.record("main", IllegalStateException("boom"))
        window().close()
        app.container.appScope.cancel()
        app.onCreate()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("Keel closed unexpectedly")
        rule.waitForText("boom", substring = true)
        assertEquals("Keel 1.0 (1)", File(app.filesDir, "last-crash.txt").readLines().first())
        click("Dismiss")
        rule.waitForText("Keel is locked")
        assertFalse(File(app.filesDir, "last-crash.txt").exists())
    }

    @Test
    fun sessionsScreenAndKeepAliveService() {
        rule.createVault()
        val host = sshd.host("loopback", SshSettings(password = "secret"))
        window().onActivity { app.container.sessions.open(OpenTarget.AdHoc(host)) }
        rule.waitForText("Trust 127.0.0.1:${sshd.port}?")
        click("Connect once")
        rule.waitUntil(30_000) { app.container.sessions.sessions.value.single().state.value == SessionState.Connected }
        rule.waitForText("1 session open")

        // The live session with Keel on screen starts the keep-alive service, whose notification
        // names the work.
        rule.waitUntil {
            shadowOf(app).peekNextStartedService()?.component?.className == KeelSessionService::class.java.name
        }
        service = Robolectric.buildService(KeelSessionService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        val shown = { shadowOf(service!!.get() as Service).lastForegroundNotification!! }
        rule.waitUntil { rule.waitForIdle(); shown().extras.getCharSequence(Notification.EXTRA_TEXT) == "1 session" }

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

        // The notification's tap (its OPEN_SESSIONS intent, resolved by the manifest) opens the
        // sessions screen in a new window.
        val tap = shadowOf(shown().contentIntent).savedIntent
        window().close()
        scenario = ActivityScenario.launch(tap)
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
