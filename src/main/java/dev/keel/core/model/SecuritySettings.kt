package dev.keel.core.model

import kotlinx.serialization.Serializable

/** Auto-lock, clipboard clearing and biometric unlock preferences. */
@Serializable
data class SecuritySettings(
    val autoLockMinutes: Int = 5,
    val clearClipboardSeconds: Int = 30,
    val biometricUnlock: Boolean = false,
)
