/*
 * Drives the screen-lock and master-password screen: each action sets busy, runs the lock call in
 * viewModelScope, reports the outcome through c.messenger and then rebuilds the state with read(),
 * whose defaults also clear busy and passwordError. Password saves skip the shared run helper so
 * that a WrongSecretException ends up in passwordError instead of a message.
 */
package dev.keel.android.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.keel.android.di.AppContainer
import dev.keel.android.security.BiometricCancelledException
import dev.keel.core.WrongSecretException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Backs the screen-lock and master-password screen.
 */
class SecurityViewModel(
    private val c: AppContainer,
) : ViewModel() {
    private val _state = MutableStateFlow(read())
    val state: StateFlow<SecurityUiState> = _state.asStateFlow()

    private fun read() =
        SecurityUiState(
            hasPassword = c.lock.hasPasswordProtector(),
            hasDevice = c.lock.hasDeviceProtector(),
            deviceAvailability = c.lock.deviceUnlockAvailability(),
            autoLockMinutes = c.settings.settings.value.security.autoLockMinutes,
        )

    /**
     * A null success shows nothing when the block succeeds, a cancelled biometric prompt is
     * dropped silently, and any other exception shows its message or a fallback line. Every path
     * ends in read(), so busy is cleared however the block finishes.
     */
    private fun run(
        success: String?,
        block: suspend () -> Unit,
    ) {
        _state.value = _state.value.copy(busy = true)
        viewModelScope.launch {
            try {
                block()
                if (success != null) c.messenger.show(success)
            } catch (_: BiometricCancelledException) {
                // The user backed out of the prompt. That is not an error.
            } catch (e: Exception) {
                c.messenger.show(e.message ?: "That didn't work.")
            }
            _state.value = read()
        }
    }

    fun setDevice(on: Boolean) =
        run(if (on) "Screen-lock unlock is on" else "Screen-lock unlock is off") {
            if (on) c.lock.enableDeviceUnlock() else c.lock.disableDeviceUnlock()
        }

    fun setPassword(
        current: String?,
        new: String,
    ) {
        _state.value = _state.value.copy(busy = true, passwordError = null)
        viewModelScope.launch {
            try {
                // With no password protector yet, current is ignored and the new password is set
                // outright.
                if (c.lock.hasPasswordProtector()) {
                    c.lock.changeMasterPassword(current.orEmpty(), new)
                } else {
                    c.lock.setMasterPassword(new)
                }
                c.messenger.show("Master password saved")
                // read() starts passwordSaves at 0, so the count is carried forward: 2 becomes 3
                // here, and stays 2 in both failure branches.
                _state.value = read().copy(passwordSaves = _state.value.passwordSaves + 1)
            } catch (e: WrongSecretException) {
                // Keep the reason in the state instead of showing a message.
                _state.value = read().copy(passwordError = e.message, passwordSaves = _state.value.passwordSaves)
            } catch (e: Exception) {
                c.messenger.show(e.message ?: "That didn't work.")
                _state.value = read().copy(passwordSaves = _state.value.passwordSaves)
            }
        }
    }

    fun clearPasswordError() {
        _state.value = _state.value.copy(passwordError = null)
    }

    fun removePassword() =
        run("Master password removed") {
            c.lock.removeMasterPassword()
        }

    /**
     * Runs synchronously without touching busy; settings are updated first so that read() sees the
     * new minutes.
     */
    fun setAutoLock(m: Int) {
        c.settings.update { it.copy(security = it.security.copy(autoLockMinutes = m)) }
        _state.value = read()
    }
}
