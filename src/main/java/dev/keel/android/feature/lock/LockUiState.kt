package dev.keel.android.feature.lock

import dev.keel.android.security.BiometricGate

/** The lock/onboarding screen's state. */
data class LockUiState(
    val hasPassword: Boolean = true,
    val hasDevice: Boolean = false,
    val deviceAvailability: BiometricGate.Availability = BiometricGate.Availability.Ready,
    val busy: Boolean = false,
    val error: String? = null,
)
