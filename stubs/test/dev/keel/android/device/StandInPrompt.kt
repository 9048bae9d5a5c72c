/*
 * Device stand-in, installed for tests and runs only, never part of the app's own classes:
 * Robolectric has no biometric or screen-lock hardware. This Robolectric shadow of androidx's
 * BiometricPrompt answers each prompt with the outcome set in [StandInPrompt.answer] (success by
 * default), through the executor the app gave, handing back the CryptoObject it was asked to
 * authorise. [StandInPrompt.screenLockReady] makes BiometricManager report a screen lock that is set
 * up. Use it with @Config(shadows = [StandInPrompt::class], instrumentedPackages = ["androidx.biometric"]).
 */
package dev.keel.android.device

import android.app.KeyguardManager
import android.content.Context
import android.hardware.biometrics.BiometricManager as FrameworkBiometricManager
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.Executor
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** The shadow standing in for the system unlock prompt. */
@Implements(value = BiometricPrompt::class, isInAndroidSdk = false)
class StandInPrompt {
    private var executor: Executor? = null
    private var callback: BiometricPrompt.AuthenticationCallback? = null

    /** How the next prompts end. */
    sealed interface Answer {
        /** The user confirms with the screen lock. */
        data object Unlock : Answer

        /** The prompt ends with [code] and [message] (a cancel code reads as a dismissal). */
        data class Error(val code: Int, val message: String) : Answer
    }

    @Implementation
    protected fun __constructor__(
        activity: FragmentActivity,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback,
    ) {
        this.executor = executor
        this.callback = callback
    }

    @Implementation
    protected fun authenticate(info: BiometricPrompt.PromptInfo, crypto: BiometricPrompt.CryptoObject) {
        prompts += info
        val cb = checkNotNull(callback)
        when (val a = answer) {
            Answer.Unlock -> checkNotNull(executor).execute { cb.onAuthenticationSucceeded(result(crypto)) }
            is Answer.Error -> checkNotNull(executor).execute { cb.onAuthenticationError(a.code, a.message) }
        }
    }

    @Implementation
    protected fun cancelAuthentication() = Unit

    companion object {
        /** The outcome of every prompt until changed. */
        @Volatile
        @JvmStatic
        var answer: Answer = Answer.Unlock

        /** Every prompt shown, oldest first. */
        @JvmStatic
        val prompts: MutableList<BiometricPrompt.PromptInfo> = mutableListOf()

        @Resetter
        @JvmStatic
        fun reset() {
            answer = Answer.Unlock
            prompts.clear()
        }

        /** A device whose screen lock is set up, as BiometricManager and KeyguardManager see it. */
        fun screenLockReady(context: Context) {
            shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
            Shadow.extract<ShadowBiometricManager>(context.getSystemService(FrameworkBiometricManager::class.java)).apply {
                setCanAuthenticate(true)
                setAuthenticatorType(BiometricManager.Authenticators.DEVICE_CREDENTIAL)
            }
        }

        // The result's constructor is package-private in androidx.biometric.
        private fun result(crypto: BiometricPrompt.CryptoObject): BiometricPrompt.AuthenticationResult =
            BiometricPrompt.AuthenticationResult::class.java
                .getDeclaredConstructor(BiometricPrompt.CryptoObject::class.java, Int::class.javaPrimitiveType)
                .apply { isAccessible = true }
                .newInstance(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL)
    }
}
