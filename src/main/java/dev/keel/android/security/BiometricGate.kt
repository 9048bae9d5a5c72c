/*
 * Wraps the system unlock prompt in a coroutine, so a caller can suspend until the device screen
 * lock authorises a Cipher. An unlock screen registers its activity with attach and removes it
 * with detach, and prompt reads that shared weak reference on the main thread. availability and
 * canSetUp query BiometricManager with the same authenticator set that the prompt uses. Below
 * Android 11 both report the feature as unavailable, and authenticate throws. Every outcome
 * becomes one of three results: the returned cipher, a BiometricCancelledException for dismissals,
 * or a BiometricFailedException for anything else.
 */
package dev.keel.android.security

import android.content.Context
import android.os.Build
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.lang.ref.WeakReference
import javax.crypto.Cipher
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Runs the system unlock prompt, bound to a [Cipher].
 *
 * [BiometricPrompt] hands the [Cipher] back already authorised, and the caller decrypts with it.
 */
object BiometricGate {
	/**
	 * What "unlock by screen lock" means on a given phone, as [BiometricGate.availability] reports it.
	 */
	enum class Availability {
		/** The allowed authenticator is set up. Offer the toggle. */
		Ready,

		/** Nothing is enrolled for the allowed authenticator. */
		NoneEnrolled,

		/** The device has no hardware for it. */
		NoHardware,

		/** The system cannot authenticate for any other reason, or the Android version is too old. */
		Unavailable,
	}

	// The activity that hosts the prompt; held weakly so a finished activity isn't kept alive.
	private var activityRef: WeakReference<FragmentActivity>? = null

	/** The unlock screen calls this to host the system prompt. */
	fun attach(activity: FragmentActivity) {
		// Each call replaces the earlier reference, so the most recent attach owns the prompt.
		activityRef = WeakReference(activity)
	}

	/** The unlock screen calls this when it leaves. The `===` guard stops one activity leaving from clobbering the reference a newer one already set. */
	fun detach(activity: FragmentActivity) {
		if (activityRef?.get() === activity) activityRef = null
	}

	/**
	 * True below Android 11 (API 30).
	 */
	val legacyOnly: Boolean get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.R

	/** Whether the offer should be shown and fulfillable at all. */
	fun canSetUp(context: Context): Boolean = !legacyOnly && availability(context) == Availability.Ready

	/** What the system can do for this phone, as a question Keel can act on. */
	fun availability(context: Context): Availability {
		// Checked first, so BiometricManager is never queried below API 30.
		if (legacyOnly) return Availability.Unavailable
		// The query uses the same authenticator set as the prompt, so Ready means the prompt built
		// later can actually run.
		val result = BiometricManager.from(context).canAuthenticate(allowedAuthenticators())
		return when (result) {
			BiometricManager.BIOMETRIC_SUCCESS -> Availability.Ready
			BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> Availability.NoHardware
			// Any other result code, such as hardware that is temporarily unavailable, maps to
			// Unavailable.
			BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> Availability.NoneEnrolled
			else -> Availability.Unavailable
		}
	}

	/**
	 * Prompts for the device's unlock, cipher-bound, and returns the authorised cipher on success.
	 *
	 * The prompt comes from the [FragmentActivity] that registered through [attach].
	 */
	suspend fun authenticate(
		cipher: Cipher,
		title: String,
		subtitle: String?,
	): Cipher {
		// Mirrors the legacyOnly check in availability, so callers see the same cutoff in both
		// places.
		if (legacyOnly) throw BiometricFailedException(NO_FINGERPRINT)
		return prompt(cipher, title, subtitle)
	}

	// The screen lock (PIN, pattern or password) is the authenticator the prompt allows.
	fun allowedAuthenticators(): Int = BiometricManager.Authenticators.DEVICE_CREDENTIAL

	private suspend fun prompt(
		cipher: Cipher,
		title: String,
		subtitle: String?,
	): Cipher = withContext(Dispatchers.Main) {
		// The reference is read after the switch to the main thread; if no activity is attached or
		// it has been collected, this fails before any prompt is shown.
		val activity = activityRef?.get() ?: throw BiometricFailedException("Open Keel to unlock.")
		suspendCancellableCoroutine { cont ->
			val prompt = BiometricPrompt(
				activity,
				ContextCompat.getMainExecutor(activity),
				object : BiometricPrompt.AuthenticationCallback() {
					override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
						// This is the cipher wrapped in the CryptoObject at the authenticate call,
						// returned authorised; a missing crypto object becomes a failure rather
						// than a null result.
						val authorised = result.cryptoObject?.cipher
						if (authorised != null) {
							cont.resume(authorised)
						} else {
							cont.resumeWithException(BiometricFailedException("The system did not return an unlocked key. Try again."))
						}
					}

					override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
						// Ensures the continuation is resumed at most once, for example when
						// coroutine cancellation calls cancelAuthentication and the system then
						// reports an error.
						if (!cont.isActive) return
						// Only these three codes count as cancellation; lockout or hardware errors
						// become BiometricFailedException, carrying the system's own message.
						val cancelled = errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
							errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
							errorCode == BiometricPrompt.ERROR_CANCELED
						if (cancelled) {
							cont.resumeWithException(BiometricCancelledException())
						} else {
							cont.resumeWithException(BiometricFailedException(errString.toString()))
						}
					}
				},
			)
			val info = BiometricPrompt.PromptInfo
				.Builder()
				.setTitle(title)
				.apply {
					// Without a subtitle, the prompt shows only the title.
					if (subtitle != null) setSubtitle(subtitle)
				}.setAllowedAuthenticators(allowedAuthenticators())
				.setConfirmationRequired(false)
				.build()
			prompt.authenticate(info, BiometricPrompt.CryptoObject(cipher))
			// If the awaiting coroutine is cancelled, the visible prompt is dismissed too, instead
			// of being left open.
			cont.invokeOnCancellation { prompt.cancelAuthentication() }
		}
	}

	/**
	 * Thrown by [authenticate] below Android 11, where this vault's key can't be released by the phone's unlock.
	 */
	const val NO_FINGERPRINT: String =
		"Keel no longer unlocks with a fingerprint or face, and before Android 11 the phone has no " +
			"other way to release this vault's key. Unlock with the master password. If this vault has " +
			"none, it can't be opened on this phone: start over and bring your hosts back from your " +
			"sync folder or another device."
}
