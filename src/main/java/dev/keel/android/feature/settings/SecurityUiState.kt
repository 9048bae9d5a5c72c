package dev.keel.android.feature.settings

import dev.keel.android.security.BiometricGate

/** What the screen-lock and master-password screen holds. */
data class SecurityUiState(
    /** A master password is set. */
    val hasPassword: Boolean = true,
    /** Screen-lock unlock has been set up on this device. */
    val hasDevice: Boolean = false,
    val deviceAvailability: BiometricGate.Availability = BiometricGate.Availability.Ready,
    val autoLockMinutes: Int = 5,
    val busy: Boolean = false,
    /** The last wrong-secret message from a password change. */
    val passwordError: String? = null,
    /** Bumped on each successful password save. */
    val passwordSaves: Int = 0,
)
