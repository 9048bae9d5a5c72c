/*
 * Device stand-in, installed for tests and runs only, never part of the app's own classes:
 * Robolectric has no "AndroidKeyStore" JCA provider, so this one plays it. Its KeyGenerator really
 * makes AES keys from the KeyGenParameterSpec the app passes and keeps them in memory under the
 * spec's alias; its KeyStore hands them back and deletes them. The keys are plain AES keys, so
 * AES-GCM runs through the normal Cipher API.
 */
package dev.keel.android.device

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/** The "AndroidKeyStore" provider stand-in: a KeyStore and an AES KeyGenerator over one in-memory store. */
class StandInKeyStore : Provider("AndroidKeyStore", "1.0", "In-memory AndroidKeyStore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    /** The keystore itself: secret keys by alias. */
    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    /** Generates an AES key of the spec's size and stores it under the spec's alias. */
    class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("Needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw IllegalStateException("Needs a KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun engineGenerateKey(): SecretKey {
            val s = checkNotNull(spec) { "Not initialised" }
            val bytes = ByteArray(if (s.keySize > 0) s.keySize / 8 else 32).also { SecureRandom().nextBytes(it) }
            val key = SecretKeySpec(bytes, "AES")
            keys[s.keystoreAlias] = key
            lastSpec = s
            return key
        }
    }

    companion object {
        private val keys = ConcurrentHashMap<String, SecretKey>()

        /** The spec of the last key generated, to check what the app asked for. */
        @Volatile
        var lastSpec: KeyGenParameterSpec? = null
            private set

        /** Installs the provider (once) and starts with an empty keystore. */
        fun install() {
            keys.clear()
            lastSpec = null
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(StandInKeyStore())
            KeyStore.getInstance("AndroidKeyStore").load(null)
        }
    }
}
