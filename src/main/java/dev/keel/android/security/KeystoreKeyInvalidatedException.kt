package dev.keel.android.security

import dev.keel.core.KeelException

/**
 * The Keystore key behind screen-lock unlock is permanently gone because the device's fingerprints, face or screen lock changed.
 */
public class KeystoreKeyInvalidatedException : KeelException(
	"KEY_INVALIDATED",
	"Screen-lock unlock was turned off because the device's fingerprints, face or screen lock changed. Unlock with your master password, then turn it back on in Settings › Security.",
)
