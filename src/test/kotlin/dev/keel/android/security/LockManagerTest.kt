/*
 * The vault lock through LockManager, as the lock screens drive it: setup with a master password or
 * with the screen lock, unlock after a restart, wrong secrets refused, lock, change the password and
 * start over. The screen lock runs through the device stand-ins (keystore and prompt).
 */
package dev.keel.android.security

import android.app.Application
import android.os.Looper
import android.security.keystore.KeyProperties
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import dev.keel.android.KeelTestRunner
import dev.keel.android.data.SettingsRepository
import dev.keel.android.device.StandInKeyStore
import dev.keel.android.device.StandInPrompt
import dev.keel.core.WrongSecretException
import dev.keel.core.vault.VaultStore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Robolectric swaps the biometric prompt for StandInPrompt, and instrumenting androidx.biometric
 * lets that shadow apply to the library's classes.
 */
@RunWith(KeelTestRunner::class)
@Config(
    application = Application::class,
    shadows = [StandInPrompt::class],
    instrumentedPackages = ["androidx.biometric"],
)
class LockManagerTest {
    /**
     * Each test gets a fresh folder for the vault and settings files, so no state carries over
     * between tests.
     */
    @get:Rule val tmp = TemporaryFolder()

    private val context: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var vault: VaultStore
    private lateinit var settings: SettingsRepository
    private lateinit var lock: LockManager

    @Before
    fun start() {
        StandInKeyStore.install()
        restart()
    }

    /** A new process: the same files, new objects. */
    private fun restart() {
        // Settings and the lock share this scope; the SupervisorJob keeps one failed child from
        // cancelling the other.
        val scope = CoroutineScope(SupervisorJob())
        vault = VaultStore(File(tmp.root, "vault"))
        settings = SettingsRepository(File(tmp.root, "settings.json"), scope)
        lock = LockManager(context, vault, settings, scope)
    }

    /** Runs a lock call off the main thread while the main looper serves the prompt. */
    private fun <T> call(block: suspend () -> T): T {
        // The lock call runs on an IO thread while this thread idles the main looper every 2 ms.
        // If this thread blocked in runBlocking straight away, a prompt waiting on the main looper
        // would never be served.
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        // The job is already complete here, so await returns at once, either with the result or by
        // rethrowing the block's exception, which refused then inspects.
        return runBlocking { job.await() }
    }

    /**
     * The AssertionError from fail is also caught, but it is rethrown because it is not E. A block
     * that throws nothing therefore still fails the test, and so does one that throws any other
     * type.
     */
    private inline fun <reified E : Throwable> refused(block: () -> Unit) {
        try {
            block()
            fail("expected ${E::class.simpleName}")
        } catch (e: Throwable) {
            if (e !is E) throw e
        }
    }

    /**
     * Read fresh on each use, so after restart it reflects the new VaultStore.
     */
    private val locked get() = vault.status.value.locked

    @Test
    fun passwordVaultUnlocksAfterRestartAndLocks() {
        // A password-only setup leaves the vault unlocked, with a password protector and no device
        // protector.
        call { lock.setup("correct horse", deviceUnlock = false) }
        assertFalse(locked)
        assertTrue(lock.hasPasswordProtector())
        assertFalse(lock.hasDeviceProtector())

        // The new objects over the same files start locked. A wrong password throws and the vault
        // stays locked.
        restart()
        assertTrue(locked)
        refused<WrongSecretException> { call { lock.unlockWithPassword("wrong horse") } }
        assertTrue(locked)
        call { lock.unlockWithPassword("correct horse") }
        assertFalse(locked)

        lock.lockNow()
        assertTrue(locked)
    }

    @Test
    fun screenLockVaultUnlocksThroughThePrompt() {
        // The gate needs a live FragmentActivity to show the prompt on, and screenLockReady makes
        // the availability check report Ready.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        BiometricGate.attach(activity)
        StandInPrompt.screenLockReady(context)
        assertEquals(BiometricGate.Availability.Ready, lock.deviceUnlockAvailability())
        // A null password with deviceUnlock gives a device protector only and switches
        // biometricUnlock on in the settings.
        call { lock.setup(null, deviceUnlock = true) }
        assertTrue(lock.hasDeviceProtector())
        assertFalse(lock.hasPasswordProtector())
        assertTrue(settings.settings.value.security.biometricUnlock)
        // The key asks for the authenticator the prompt offers: the screen lock.
        assertEquals(KeyProperties.AUTH_DEVICE_CREDENTIAL, StandInKeyStore.lastSpec!!.userAuthenticationType)
        assertEquals(BiometricManager.Authenticators.DEVICE_CREDENTIAL, StandInPrompt.prompts.last().allowedAuthenticators)

        restart()
        // A lockout error surfaces as WrongSecretException and a user cancel as
        // BiometricCancelledException; neither one unlocks the vault.
        StandInPrompt.answer = StandInPrompt.Answer.Error(BiometricPrompt.ERROR_LOCKOUT, "Too many attempts")
        refused<WrongSecretException> { call { lock.unlockWithDevice() } }
        StandInPrompt.answer = StandInPrompt.Answer.Error(BiometricPrompt.ERROR_USER_CANCELED, "Cancelled")
        refused<BiometricCancelledException> { call { lock.unlockWithDevice() } }
        assertTrue(locked)
        StandInPrompt.answer = StandInPrompt.Answer.Unlock
        call { lock.unlockWithDevice() }
        assertFalse(locked)
    }

    @Test
    fun changedPasswordIsTheOneThatUnlocks() {
        call { lock.setup("first password", deviceUnlock = false) }
        // A wrong current password is refused, so the first password still stands for the next
        // call.
        refused<WrongSecretException> { call { lock.changeMasterPassword("not the first", "second password") } }
        call { lock.changeMasterPassword("first password", "second password") }
        lock.lockNow()
        refused<WrongSecretException> { call { lock.unlockWithPassword("first password") } }
        call { lock.unlockWithPassword("second password") }
        assertFalse(locked)
    }

    @Test
    fun startOverSetsTheVaultAsideAndAllowsANewOne() {
        call { lock.setup("old password", deviceUnlock = false) }
        lock.lockNow()
        // startOver returns the folder the old vault was moved into. It leaves the store
        // uninitialized with biometric unlock off, so setup can run again.
        val aside = call { lock.startOver() }
        assertTrue(aside.isDirectory)
        assertFalse(vault.status.value.initialized)
        assertFalse(settings.settings.value.security.biometricUnlock)
        call { lock.setup("new password", deviceUnlock = false) }
        assertFalse(locked)
    }
}
