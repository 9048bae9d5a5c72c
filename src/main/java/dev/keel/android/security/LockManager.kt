/*
 * Ties the vault to the saved security settings and to the app's process lifecycle. The setup and
 * unlock methods choose password or keystore wrappers for the vault, then write
 * biometricUnlock so the preference matches the protectors the vault holds. startAutoLock must
 * be called once for auto-lock to happen at all: its observer schedules a delayed lock when the
 * app goes to the background and cancels it when the app returns. deviceUnlockBroken is set when a
 * keystore unlock reports an invalidated key, and is cleared by a successful password unlock or by
 * startOver.
 */
package dev.keel.android.security

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import dev.keel.android.data.SettingsRepository
import dev.keel.core.KeelException
import dev.keel.core.WrongSecretException
import dev.keel.core.vault.PasswordKeyWrapper
import dev.keel.core.vault.VaultStore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Coordinates the core [VaultStore] with the persisted security preferences ([SettingsRepository])
 * and with process lifecycle for auto-lock.
 */
class LockManager(
    private val context: Context,
    private val vault: VaultStore,
    private val settings: SettingsRepository,
    private val scope: CoroutineScope,
) {
    /**
     * The pending background lock. At most one is live, because each onStop cancels the previous
     * job before launching a new one.
     */
    private var lockJob: Job? = null

    private val _deviceUnlockBroken = MutableStateFlow(false)
    /** True once the device-unlock key was reported as invalidated. */
    val deviceUnlockBroken: StateFlow<Boolean> = _deviceUnlockBroken.asStateFlow()

    /** Call once at startup. Locks the vault after the configured time in the background. */
    fun startAutoLock() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStop(owner: LifecycleOwner) {
                // Read when the app goes to the background, so a changed setting takes effect from
                // the next time. For example, 5 minutes gives a delay of 300,000 ms, and 0 locks
                // the vault almost at once.
                val minutes = settings.settings.value.security.autoLockMinutes
                if (minutes < 0) return // negative: no auto-lock
                lockJob?.cancel()
                lockJob = scope.launch {
                    delay(minutes * 60_000L)
                    vault.lock()
                }
            }

            override fun onStart(owner: LifecycleOwner) {
                // Coming back to the foreground before the delay ends cancels the lock, so the
                // vault stays unlocked.
                lockJob?.cancel()
                lockJob = null
            }
        })
    }

    fun deviceUnlockAvailability(): BiometricGate.Availability = BiometricGate.availability(context)

    /** True if a keystore (device-unlock) protector is currently wrapped on the vault. */
    fun hasDeviceProtector(): Boolean = vault.protectorKinds().contains("keystore")

    /** True if a master-password protector is currently wrapped on the vault. */
    fun hasPasswordProtector(): Boolean = vault.protectorKinds().contains("password")

    /**
     * First-launch setup. Either a master password, device unlock only, or both.
     * - password only          → setup(password)
     * - password + device      → setup(password), then add a keystore protector
     * - device only            → setup with a keystore protector
     */
    suspend fun setup(password: String?, deviceUnlock: Boolean) {
        // Some way to unlock must exist; a null password with deviceUnlock false throws
        // IllegalArgumentException.
        require(password != null || deviceUnlock)
        if (password == null) {
            // No master password: back the vault with a keystore key.
            vault.setup(KeystoreKeyWrapper(false))
        } else {
            vault.setup(PasswordKeyWrapper(password))
            if (deviceUnlock) {
                try {
                    // The flag is true here because a password protector was just added;
                    // unlockWithDevice and enableDeviceUnlock pass hasPasswordProtector() in the
                    // same position.
                    vault.addProtector(KeystoreKeyWrapper(true))
                } catch (_: BiometricCancelledException) {
                    // They backed out of the prompt — vault is password-protected; keep going.
                }
            }
        }
        // Taken from the vault's protector kinds rather than from deviceUnlock, so a cancelled
        // prompt records false.
        settings.update { it.copy(security = it.security.copy(biometricUnlock = hasDeviceProtector())) }
    }

    /**
     * Verifies [password] and unlocks. If the device-unlock key had been reported invalidated and a
     * keystore protector is still present, drops it and turns off the device-unlock preference.
     */
    suspend fun unlockWithPassword(password: String) {
        vault.unlock(PasswordKeyWrapper(password))
        // The keystore slot is dropped only after an invalidation was reported. A failed removal
        // is swallowed so the unlock still succeeds, and the preference is turned off either way.
        if (_deviceUnlockBroken.value && hasDeviceProtector()) {
            runCatching { vault.removeProtector("keystore") }
            settings.update { it.copy(security = it.security.copy(biometricUnlock = false)) }
        }
        // Reached only if vault.unlock did not throw, and cleared even when no slot was removed.
        _deviceUnlockBroken.value = false
    }

    /** Unlocks with the keystore key. Rethrows if it fails. */
    suspend fun unlockWithDevice() {
        try {
            vault.unlock(KeystoreKeyWrapper(hasPasswordProtector()))
        } catch (e: KeystoreKeyInvalidatedException) {
            // The keystore key can no longer be used.
            _deviceUnlockBroken.value = true
            // Rethrown so the caller sees the failure; the broken flag stays true until a password
            // unlock or startOver clears it.
            throw e
        } catch (e: WrongSecretException) {
            // The vault wraps what the prompt throws; a dismissed prompt stays a dismissal, so the
            // unlock screen can stay silent about it.
            throw (e.cause as? BiometricCancelledException) ?: e
        }
    }

    /**
     * Enables screen-lock/biometric unlock on an already-unlocked vault by adding a keystore protector.
     */
    suspend fun enableDeviceUnlock() {
        vault.addProtector(KeystoreKeyWrapper(hasPasswordProtector()))
        settings.update { it.copy(security = it.security.copy(biometricUnlock = true)) }
    }

    /** Removes screen-lock/biometric unlock (requires a password remains as a fallback). */
    suspend fun disableDeviceUnlock() {
        // Throws IllegalStateException when no password protector exists, so the vault always
        // keeps at least one protector.
        check(hasPasswordProtector()) { "Set a master password first, so the vault keeps a way to unlock." }
        vault.removeProtector("keystore")
        // The key is deleted only after the vault's slot is gone, and this runs on the IO
        // dispatcher.
        withContext(Dispatchers.IO) { KeystoreKeyWrapper.deleteKey() }
        settings.update { it.copy(security = it.security.copy(biometricUnlock = false)) }
    }

    /** Changes the master password (verifies [current]). */
    @Throws(KeelException::class)
    suspend fun changeMasterPassword(current: String, new: String) {
        vault.changePassword(current, new)
    }

    /** Adds a master password protector on an already-unlocked vault. */
    suspend fun setMasterPassword(password: String) {
        // The settings are not touched here, because the stored preference only tracks device
        // unlock.
        vault.addProtector(PasswordKeyWrapper(password))
    }

    /** Removes the master password (requires a screen-lock/biometric slot remains as a fallback). */
    suspend fun removeMasterPassword() {
        // This mirrors disableDeviceUnlock: the password slot is removed only while a keystore
        // slot remains.
        check(hasDeviceProtector()) { "Turn on screen-lock unlock first, so the vault keeps a way to unlock." }
        vault.removeProtector("password")
    }

    fun lockNow() {
        vault.lock()
    }

    /**
     * Wipes the vault and returns to first run, resetting the device-unlock state and preference.
     * Returns the file produced by [VaultStore.startOver].
     */
    suspend fun startOver(): File {
        val backup = vault.startOver()
        // The flag and the preference are both reset so that a fresh setup starts with no
        // device-unlock state.
        _deviceUnlockBroken.value = false
        settings.update { it.copy(security = it.security.copy(biometricUnlock = false)) }
        return backup
    }
}
