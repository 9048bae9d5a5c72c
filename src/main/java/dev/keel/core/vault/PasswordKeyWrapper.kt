package dev.keel.core.vault

import dev.keel.core.KeelException
import dev.keel.core.WrongSecretException
import dev.keel.core.model.keelJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The password [KeyWrapper]: run scrypt over the user's password with a random salt, then seal the
 * `data_key` under the derived `wrap_key`. Opening re-derives it with the stored salt and cost; any
 * wrong password yields [WrongSecretException].
 */
public class PasswordKeyWrapper(
    private val password: String,
    private val cost: ScryptCost = ScryptCost.STRONG,
) : KeyWrapper {
    override val kind: String get() = KIND

    internal val passwordLength: Int get() = password.length

    @Serializable
    private data class Data(val kdf: StoredKdf, val wrapped: Envelope)

    override suspend fun wrap(dek: ByteArray): JsonObject {
        val salt = Crypto.randomBytes(16)
        val wrapKey = Crypto.scrypt(password, salt, cost.n, cost.r, cost.p)
        try {
            val kdf = StoredKdf(salt = Crypto.b64(salt), N = cost.n, r = cost.r, p = cost.p)
            val envelope = Crypto.encrypt(wrapKey, dek, DEK_AAD)
            return keelJson.encodeToJsonElement(Data.serializer(), Data(kdf, envelope)) as JsonObject
        } finally {
            wrapKey.fill(0)
        }
    }

    override suspend fun unwrap(data: JsonObject): ByteArray {
        val parsed = try {
            keelJson.decodeFromJsonElement(Data.serializer(), data)
        } catch (e: Exception) {
            throw KeelException("VAULT_CORRUPT", "The vault header is damaged (password slot unreadable).", e)
        }
        val wrapKey = Crypto.scrypt(password, Crypto.unb64(parsed.kdf.salt), parsed.kdf.N, parsed.kdf.r, parsed.kdf.p)
        try {
            val dek = Crypto.decrypt(wrapKey, parsed.wrapped, DEK_AAD)
            if (dek.size != 32) throw WrongSecretException() // an unwrapped data key must be 32 bytes
            return dek
        } catch (_: DecryptException) {
            throw WrongSecretException()
        } finally {
            wrapKey.fill(0)
        }
    }

    public companion object {
        public const val KIND: String = "password"
        internal const val DEK_AAD: String = "keel/dek/v1"
    }
}
