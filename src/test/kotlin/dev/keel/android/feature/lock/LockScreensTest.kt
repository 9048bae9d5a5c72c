/*
 * The lock screens from the app's start: a restarted app asks for the master password (a wrong one
 * is refused), Settings › Security changes it, Lock now and the Lock shortcut lock (declining a
 * pending connection prompt), auto-lock "Immediately" locks once Keel leaves the screen, "Forgot the
 * password?" starts over and a new vault made at once opens the tabs; a vault set up with the
 * screen lock opens with it after a restart, and screen-lock unlock turns off and on. The screen
 * lock runs through the device stand-ins.
 */
package dev.keel.android.feature.lock

import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.keel.android.KeelApp
import dev.keel.android.KeelTestRunner
import dev.keel.android.MainActivity
import dev.keel.android.createVault
import dev.keel.android.screenText
import dev.keel.android.device.StandInKeyStore
import dev.keel.android.feature.settings.SecurityViewModel
import dev.keel.android.device.StandInPrompt
import dev.keel.android.ui.Accel
import dev.keel.android.ui.AppCommand
import dev.keel.android.waitForText
import dev.keel.core.ssh.SecretRequest
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(KeelTestRunner::class)
@Config(
    qualifiers = "w411dp-h891dp",
    shadows = [StandInPrompt::class],
    instrumentedPackages = ["androidx.biometric"],
)
class LockScreensTest {
    /**
     * What the merged manifest's startup entry does on a device (this build merges no manifests):
     * ProcessLifecycleOwner starts watching activities before the first one opens.
     */
    @get:Rule(order = 0)
    val startup = object : ExternalResource() {
        override fun before() {
            StandInKeyStore.install()
            ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java)
                .invoke(null, ApplicationProvider.getApplicationContext<Context>())
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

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

    /** A new process over the same files: the window closes, KeelApp starts again, MainActivity opens. */
    private fun restart() {
        (scenario ?: rule.activityRule.scenario).close()
        app.container.appScope.cancel()
        app.onCreate()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun tab(name: String) = rule.onNode(isSelectable() and hasText(name)).performClick()
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun unlockWith(password: String) {
        field("Master password").performTextReplacement(password)
        click("Unlock")
    }

    private fun openSecurity() {
        tab("Settings")
        click("Security")
        try {
            rule.waitForText("Lock the vault")
        } catch (e: Throwable) {
            println("SCREEN\n" + rule.onRoot(useUnmergedTree = true).screenText().joinToString("\n"))
            throw e
        }
    }

    /** Waits for [text] stepping the clock by hand (see [manualClock]). */
    private fun stepUntil(text: String) = rule.waitUntil(30_000) {
        rule.mainClock.advanceTimeBy(200)
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Runs [block] with the test clock stepped by hand: Compose never idles while a dialog or menu is up. */
    private fun manualClock(block: () -> Unit) {
        rule.mainClock.autoAdvance = false
        try {
            block()
        } finally {
            rule.mainClock.autoAdvance = true
        }
    }

    /** What the Security screen's password dialog does on Save; waits for the saved message. */
    private fun savePassword(current: String?, next: String) {
        SecurityViewModel(app.container).setPassword(current, next)
        rule.waitForText("Master password saved")
        // Lets the snackbar time out: it would cover the rows above the tabs.
        rule.mainClock.advanceTimeBy(10_000)
    }

    private fun back() {
        (scenario ?: rule.activityRule.scenario).onActivity { it.onBackPressedDispatcher.onBackPressed() }
    }

    @Test
    fun passwordUnlockChangeLockAndStartOver() {
        rule.createVault("correct horse 1")

        restart()
        rule.waitForText("Keel is locked")
        unlockWith("wrong horse 1")
        rule.waitForText("That master password is not correct.")
        unlockWith("correct horse 1")
        rule.waitForText("Hosts")

        // Under Robolectric Compose never settles while a dialog holds text fields, so the
        // password dialog's Save is called as the dialog calls it, on the screen's view model.
        openSecurity()
        savePassword("correct horse 1", "battery staple 2")
        back()
        rule.onNodeWithContentDescription("Lock now").performClick()
        rule.waitForText("Keel is locked")

        unlockWith("correct horse 1")
        rule.waitForText("That master password is not correct.")
        unlockWith("battery staple 2")
        rule.waitForText("Hosts")

        // A question a connection is waiting on ends, declined, when the vault locks (here by the
        // Lock shortcut, saved as Ctrl+L).
        app.container.keymap.set(AppCommand.Lock, Accel.parse("Ctrl+L"))
        val asked = CoroutineScope(Dispatchers.Default).async {
            app.container.prompter.password(SecretRequest("Password", "for test", allowSave = false))
        }
        rule.waitUntil { app.container.prompter.queue.value.isNotEmpty() }
        (scenario ?: rule.activityRule.scenario).onActivity {
            val down = KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_L, 0, KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON)
            it.dispatchKeyEvent(down)
            it.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP))
        }
        assertNull(runBlocking { withTimeout(5_000) { asked.await() } })
        rule.waitForText("Keel is locked")
        unlockWith("battery staple 2")
        rule.waitForText("Hosts")

        // Auto-lock "Immediately": the vault locks as soon as Keel leaves the screen.
        openSecurity()
        manualClock {
            click("After 5 minutes")
            stepUntil("Immediately")
            click("Immediately")
            rule.mainClock.advanceTimeBy(500)
        }
        assertEquals(0, app.container.settings.settings.value.security.autoLockMinutes)
        background()
        rule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            app.container.vault.status.value.locked
        }
        foreground()
        rule.waitForText("Keel is locked")

        manualClock {
            click("Forgot the password?")
            stepUntil("Start over with a new vault")
            click("Start over with a new vault")
            stepUntil("The old vault was set aside")
            // Lets the snackbar time out: it would cover the Create vault button.
            rule.mainClock.advanceTimeBy(15_000)
        }
        rule.waitForText("Create vault")
        assertTrue(File(app.filesDir, "vault").list()!!.any { it.startsWith("set-aside-") })
        assertFalse(app.container.vault.status.value.initialized)

        // A new vault made right away on the same screen opens the tabs.
        // (The tabs, not the Security screen the old vault was left on.)
        rule.createVault("new horse 3")
        assertEquals(listOf("password"), app.container.vault.protectorKinds())
    }

    private fun background() {
        (scenario ?: rule.activityRule.scenario).moveToState(Lifecycle.State.CREATED)
        // ProcessLifecycleOwner reports the stop 700 ms after the last activity stops.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        Thread.sleep(300)
    }

    private fun foreground() {
        (scenario ?: rule.activityRule.scenario).moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
    }

    @Test
    fun screenLockSetupUnlockAndToggle() {
        StandInPrompt.screenLockReady(app)
        rule.waitForText("Create vault")
        click("Create vault")
        rule.waitForText("Hosts")
        assertEquals(1, StandInPrompt.prompts.size)
        assertEquals(listOf("keystore"), app.container.vault.protectorKinds())

        // A restart prompts for the screen lock at once and opens the tabs.
        restart()
        rule.waitForText("Hosts")
        assertEquals(2, StandInPrompt.prompts.size)

        // Add a master password, then screen-lock unlock goes off and on again.
        openSecurity()
        savePassword(null, "correct horse 1")
        back()
        openSecurity()
        rule.onNode(isToggleable() and hasText("Unlock with screen lock")).performClick()
        rule.waitForText("Screen-lock unlock is off")
        assertEquals(listOf("password"), app.container.vault.protectorKinds())
        rule.onNode(isToggleable() and hasText("Unlock with screen lock")).performClick()
        rule.waitForText("Screen-lock unlock is on")
        assertEquals(setOf("password", "keystore"), app.container.vault.protectorKinds().toSet())

        // A dismissed prompt leaves the unlock screen silent; "Use screen lock" then opens the vault.
        StandInPrompt.answer = StandInPrompt.Answer.Error(10, "Canceled")
        restart()
        rule.waitForText("Use screen lock")
        rule.onNodeWithText("That master password is not correct.").assertDoesNotExist()
        StandInPrompt.answer = StandInPrompt.Answer.Unlock
        click("Use screen lock")
        rule.waitForText("Hosts")
    }
}
