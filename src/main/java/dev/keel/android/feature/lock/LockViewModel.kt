/*
 * Exposes the lock screen's state as a StateFlow, built once at construction from the lock's
 * protector and availability queries. Every user action goes through run, which marks the state
 * busy and clears any old error, launches the suspending lock call in viewModelScope, then clears
 * busy and turns failures into the error field.
 */
package dev.keel.android.feature.lock

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.keel.android.di.AppContainer
import dev.keel.android.security.BiometricCancelledException
import dev.keel.core.WrongSecretException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Drives vault setup and unlocking — first-run creation (with a password, a Screen-lock, or
 *  both) and the unlock screen. It only orchestrates [AppContainer.lock]. */
class LockViewModel(private val c: AppContainer) : ViewModel() {
    /**
     * read() runs only here, so later actions change busy and error but leave hasPassword,
     * hasDevice and deviceAvailability as first read.
     */
    private val _state = MutableStateFlow(read())
    val state: StateFlow<LockUiState> = _state.asStateFlow()

    private fun read() = LockUiState(
        hasPassword = c.lock.hasPasswordProtector(),
        hasDevice = c.lock.hasDeviceProtector(),
        deviceAvailability = c.lock.deviceUnlockAvailability(),
    )

    /** Runs a lock op, managing busy/error. A cancelled prompt is silent; a wrong password shows
     *  its reason; anything else shows its message or a generic fallback. */
    private fun run(block: suspend () -> Unit) {
        // Set synchronously before the coroutine starts, so the state shows busy at once and no
        // stale error remains while the call runs.
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                block()
                _state.update { it.copy(busy = false) }
            } catch (_: BiometricCancelledException) {
                _state.update { it.copy(busy = false) }
            } catch (e: WrongSecretException) {
                _state.update { it.copy(busy = false, error = e.message) }
            } catch (e: Exception) {
                // A failure whose message is null still shows text, via the fallback.
                _state.update { it.copy(busy = false, error = e.message ?: "Couldn't unlock.") }
            }
        }
    }

    fun unlockPassword(pw: String) = run { c.lock.unlockWithPassword(pw) }

    /** The forgot-password escape hatch: set the unreadable vault aside and start fresh. The name
     *  of the set-aside vault is shown via the messenger. */
    fun startOver() = run {
        val moved = c.lock.startOver()
        // Reached only if startOver returned without throwing, so the message always names a vault
        // that was actually moved.
        c.messenger.show("The old vault was set aside, unopened, in Keel's private storage (${moved.name}).")
    }

    fun unlockDevice() = run { c.lock.unlockWithDevice() }

    /** First-run vault creation. [password] null = no password gate; [device] = fold in a Screen-lock
     *  (an interactive auth). */
    fun setup(password: String?, device: Boolean) = run {
        c.lock.setup(password, device)
        // The vault was created but a requested Screen-lock didn't attach — say so.
        if (password != null && device && !c.lock.hasDeviceProtector()) {
            c.messenger.show(
                "Vault created with your master password. Screen-lock unlock wasn't turned on; " +
                    "turn it on in Settings › Security.",
            )
        }
    }
}
