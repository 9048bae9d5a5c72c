/*
 * The sign-in pieces AuthFlow builds on sshj: a keyboard-interactive method that hands each
 * challenge round to one callback with all its prompts at once, the test for a round that only
 * asks for the account password, and the key provider for a key pair (with its OpenSSH
 * certificate, when the key has one).
 */
package dev.keel.core.ssh

import java.security.KeyPair
import java.security.PublicKey
import java.util.Base64
import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.common.KeyType
import net.schmizz.sshj.common.Message
import net.schmizz.sshj.common.SSHPacket
import net.schmizz.sshj.userauth.UserAuthException
import net.schmizz.sshj.userauth.keyprovider.KeyProvider
import net.schmizz.sshj.userauth.method.AbstractAuthMethod

/**
 * `keyboard-interactive` with whole rounds: [answer] gets the round's name, instruction and
 * prompts, and returns one answer per prompt, or null to cancel, which ends this attempt and
 * sets [cancelled].
 */
internal class BatchedKeyboardInteractive(
    private val answer: (name: String, instruction: String, prompts: List<Prompt>) -> List<String>?,
) : AbstractAuthMethod("keyboard-interactive") {
    /** True once the user dismissed a round. */
    @Volatile
    var cancelled = false
        private set

    // Language tag and submethods, both left empty.
    override fun buildReq(): SSHPacket = super.buildReq().putString("").putString("")

    override fun handle(cmd: Message, buf: SSHPacket) {
        if (cmd != Message.USERAUTH_60) return super.handle(cmd, buf)
        val prompts: List<Prompt>
        val name: String
        val instruction: String
        try {
            name = buf.readString()
            instruction = buf.readString()
            buf.readString() // language tag
            val count = buf.readUInt32AsInt()
            prompts = List(count) { Prompt(buf.readString(), buf.readBoolean()) }
        } catch (e: Buffer.BufferException) {
            throw UserAuthException(e)
        }
        val replies = answer(name, instruction, prompts)
        if (replies == null) {
            cancelled = true
            throw UserAuthException("keyboard-interactive canceled")
        }
        val response = SSHPacket(Message.USERAUTH_INFO_RESPONSE).putUInt32(prompts.size.toLong())
        prompts.indices.forEach { response.putSensitiveString(replies.getOrElse(it) { "" }.toCharArray()) }
        params.transport.write(response)
    }

    // Each round is answered once; retries come from AuthFlow's own loop.
    override fun shouldRetry(): Boolean = false
}

/**
 * Whether a keyboard-interactive prompt only asks for the account password, as PAM's
 * "Password:" or "user@host's password:", and not for a code, a new password or anything else.
 */
internal fun isPlainPasswordPrompt(text: String): Boolean =
    Regex("^(\\S+'s )?password( for \\S+)?:?$").matches(text.trim().lowercase())

/**
 * A key provider over [pair]. With an OpenSSH [certificate] line (`type blob [comment]`), the
 * certificate is offered as the public key, so the server checks it against its CA.
 */
internal fun keyProvider(pair: KeyPair, certificate: String?): KeyProvider {
    val public: PublicKey = certificate?.trim()?.split(Regex("\\s+"))?.getOrNull(1)
        ?.let { Buffer.PlainBuffer(Base64.getDecoder().decode(it)).readPublicKey() }
        ?: pair.public
    return object : KeyProvider {
        override fun getPrivate() = pair.private
        override fun getPublic() = public
        override fun getType(): KeyType = KeyType.fromKey(public)
    }
}
