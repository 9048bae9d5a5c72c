/*
 * Encrypts the vault data key with a newly generated, authentication-bound AES-256-GCM Keystore
 * key and later decrypts it from a small JSON envelope. In wrap, the key is created first,
 * replacing any entry under the alias. The encrypting cipher then goes through BiometricGate, and
 * doFinal runs on the IO dispatcher. Unwrap reads the alias, IV and ciphertext, loads the key,
 * initializes decryption, authenticates and decrypts. A damaged envelope or failed tag becomes
 * WrongSecretException, and a missing or invalidated key becomes KeystoreKeyInvalidatedException.
 */
package dev.keel.android.security

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import dev.keel.core.WrongSecretException
import dev.keel.core.vault.KeyWrapper
import java.security.KeyStore
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * A [KeyWrapper] that protects the vault key with an AES-GCM key in the
 * Android Keystore. The key requires user authentication, so every wrap and
 * unwrap goes through [BiometricGate].
 *
 * The wrapped envelope stores a version, the Keystore key alias, the GCM IV,
 * the AES-GCM ciphertext of the vault DEK and whether the key is invalidated
 * by new biometric enrollment. An invalidated or missing key surfaces as
 * [KeystoreKeyInvalidatedException].
 */
class KeystoreKeyWrapper(
    private val invalidateOnEnrollment: Boolean,
    private val alias: String = ALIAS,
) : KeyWrapper {

    override val kind: String = KIND

    override suspend fun wrap(dek: ByteArray): JsonObject {
        // Each wrap deletes and regenerates the key under the same alias, so envelopes made
        // earlier with that alias can no longer be decrypted.
        val key = withContext(Dispatchers.IO) { createKey() }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is supplied for encryption, so the provider picks one; it is read back from the
        // authenticated cipher and stored as "iv".
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val gated = BiometricGate.authenticate(
            cipher,
            "Turn on screen-lock unlock",
            "Confirm it's you to protect the vault with this device",
        )
        val ciphertext = withContext(Dispatchers.IO) { gated.doFinal(dek) }
        return buildJsonObject {
            // unwrap never reads "v" or "strict"; they are recorded only.
            put("v", 1)
            put("alias", alias)
            put("iv", gated.iv.encodeBase64())
            put("ct", ciphertext.encodeBase64())
            put("strict", invalidateOnEnrollment)
        }
    }

    override suspend fun unwrap(data: JsonObject): ByteArray {
        // A missing alias falls back to this wrapper's alias.
        val useAlias = data["alias"]?.jsonPrimitive?.content ?: alias
        // Missing "iv" or "ct" fields are treated as a damaged envelope, and the user is pointed
        // to the master password.
        val iv = data["iv"]?.jsonPrimitive?.content?.decodeBase64()
            ?: throw WrongSecretException("The screen-lock protector is damaged. Unlock with your master password.")
        val ciphertext = data["ct"]?.jsonPrimitive?.content?.decodeBase64()
            ?: throw WrongSecretException("The screen-lock protector is damaged. Unlock with your master password.")
        // loadKey returns null both when no entry exists and when the keystore throws, so both
        // cases are reported as an invalidated key.
        val key = withContext(Dispatchers.IO) { loadKey(useAlias) }
            ?: throw KeystoreKeyInvalidatedException()
        val cipher = Cipher.getInstance(TRANSFORMATION)
        try {
            // The GCM tag is 128 bits, and the IV must be the one saved by wrap.
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        } catch (e: KeyPermanentlyInvalidatedException) {
            // The key has been permanently invalidated; throw away the stale entry.
            deleteKey(useAlias)
            // Because the entry was just deleted, later unwraps with this alias fail at loadKey
            // instead of reaching init again.
            throw KeystoreKeyInvalidatedException()
        }
        // No subtitle is shown here, unlike the prompt used when wrapping.
        val gated = BiometricGate.authenticate(cipher, "Unlock Keel", null)
        return try {
            withContext(Dispatchers.IO) { gated.doFinal(ciphertext) }
        } catch (e: AEADBadTagException) {
            // A tag mismatch means the ciphertext, IV and key do not belong together; the original
            // exception is kept as the cause.
            throw WrongSecretException(
                "The screen-lock protector could not open the vault. Unlock with your master password.",
                e,
            )
        }
    }

    private fun createKey(): SecretKey {
        // The check runs before deleteKey, so older devices keep any existing entry.
        // setUserAuthenticationParameters needs API 30.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            throw UnsupportedOperationException(
                "Unlocking with the screen lock needs Android 11 or newer. Use a master password.",
            )
        }
        deleteKey(alias)
        val builder = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(invalidateOnEnrollment)
        // Timeout 0: every use of the key needs a fresh screen-lock authentication, the one
        // authenticator BiometricGate's prompt allows.
        builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_DEVICE_CREDENTIAL)
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        keyGenerator.init(builder.build())
        // Generating through the AndroidKeyStore provider stores the key under the alias, where
        // loadKey finds it later.
        return keyGenerator.generateKey()
    }

    companion object {
        const val KIND = "keystore"

        /** Default Keystore alias. */
        const val ALIAS = "keel.vault.unlock.v1"

        private const val KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"

        /**
         * A KeyStore must be loaded before use, and each call builds and loads a new instance.
         */
        private fun keyStore(): KeyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }

        fun loadKey(alias: String = ALIAS): SecretKey? = try {
            // The safe cast yields null when the entry is not a secret key.
            keyStore().getKey(alias, null) as? SecretKey
        } catch (e: Exception) {
            null
        }

        fun deleteKey(alias: String = ALIAS) {
            try {
                keyStore().deleteEntry(alias)
            } catch (e: Exception) {
                // Best effort; failures are ignored.
            }
        }

        /**
         * NO_WRAP keeps the text free of line breaks and matches the flag used for decoding.
         */
        private fun ByteArray.encodeBase64(): String = Base64.encodeToString(this, Base64.NO_WRAP)

        private fun String.decodeBase64(): ByteArray = Base64.decode(this, Base64.NO_WRAP)
    }
}
