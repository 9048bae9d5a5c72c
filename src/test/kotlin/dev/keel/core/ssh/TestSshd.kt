/*
 * Test SSH servers and answers: an Apache MINA SSHD server on 127.0.0.1 (port 0) with password,
 * public-key and keyboard-interactive sign-in, /bin/sh for shells and exec (HOME in a temp
 * folder; exec can be refused), SFTP over the real file system starting in HOME, and TCP
 * forwarding allowed; a prompter that answers from fields and records each
 * question; and a directory holding one host per server.
 */
package dev.keel.core.ssh

import dev.keel.core.model.Host
import dev.keel.core.model.SshSettings
import java.io.File
import java.nio.file.Files
import java.security.PublicKey
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.session.Session
import org.apache.sshd.common.util.net.SshdSocketAddress
import org.apache.sshd.common.kex.BuiltinDHFactories
import org.apache.sshd.server.ServerBuilder
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.keyboard.InteractiveChallenge
import org.apache.sshd.server.auth.keyboard.KeyboardInteractiveAuthenticator
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator
import org.apache.sshd.server.command.CommandFactory
import org.apache.sshd.server.forward.StaticDecisionForwardingFilter
import org.apache.sshd.server.forward.TcpForwardingFilter
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.session.ServerSession
import org.apache.sshd.server.shell.ProcessShellFactory
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.sftp.server.SftpSubsystem
import org.apache.sshd.sftp.server.SftpSubsystemFactory

const val USER = "alice"

/** One SSH server; sign-in kinds are on when their credential is given. */
class TestSshd(
    password: String? = null,
    keys: List<PublicKey> = emptyList(),
    /** Keyboard-interactive only, asking "Verification code:" and expecting this answer. */
    code: String? = null,
    /** When set, the only key exchange offered. */
    kex: String? = null,
    /** When false, exec requests are refused (SFTP and shells still work). */
    exec: Boolean = true,
) : AutoCloseable {
    val home: File = Files.createTempDirectory("keel-sshd").toFile()
    /** direct-tcpip channels opened through this server (jump hosts, local and SOCKS forwards). */
    val tunnels = AtomicInteger()
    private val env = listOf("/usr/bin/env", "HOME=${home.path}", "/bin/sh")

    val server: SshServer = SshServer.setUpDefaultServer().apply {
        host = "127.0.0.1"
        port = 0
        keyPairProvider = SimpleGeneratorHostKeyProvider()
        if (kex != null) keyExchangeFactories = listOf(ServerBuilder.DH2KEX.apply(BuiltinDHFactories.fromFactoryName(kex)))
        passwordAuthenticator = password?.let { pw -> PasswordAuthenticator { u, p, _ -> u == USER && p == pw } }
        publickeyAuthenticator = PublickeyAuthenticator { u, k, _ -> u == USER && keys.any { KeyUtils.compareKeys(it, k) } }
        keyboardInteractiveAuthenticator = code?.let { kiCode ->
            object : KeyboardInteractiveAuthenticator {
                override fun generateChallenge(s: ServerSession, u: String, l: String, m: String) =
                    InteractiveChallenge().apply {
                        interactionName = "Keel test"
                        addPrompt("Verification code: ", true)
                    }
                override fun authenticate(s: ServerSession, u: String, r: List<String>) = r == listOf(kiCode)
            }
        }
        shellFactory = ProcessShellFactory("sh", env)
        if (exec) commandFactory = CommandFactory { ch, cmd -> ProcessShellFactory(cmd, env + listOf("-c", cmd)).createShell(ch) }
        // MINA starts SFTP in the JVM's working folder; each subsystem starts in home instead,
        // and hears the listeners a test added to the factory.
        subsystemFactories = listOf(object : SftpSubsystemFactory() {
            override fun createSubsystem(channel: ChannelSession) = object : SftpSubsystem(channel, this) {
                init { defaultDir = home.toPath() }
            }.also { sub -> registeredListeners.forEach(sub::addSftpEventListener) }
        })
        forwardingFilter = object : StaticDecisionForwardingFilter(true) {
            override fun canConnect(type: TcpForwardingFilter.Type, address: SshdSocketAddress, session: Session) =
                tunnels.incrementAndGet() > 0
        }
        start()
    }

    val port: Int get() = server.port

    /** A saved host pointing at this server. */
    fun host(id: String, ssh: SshSettings = SshSettings()) =
        Host(id = id, label = id, address = "127.0.0.1", ssh = ssh.copy(port = port, username = ssh.username ?: USER))

    override fun close() {
        server.stop(true)
        home.deleteRecursively()
    }
}

/** Answers every question from its fields and records the requests. */
class TestPrompter(
    var hostKey: HostKeyDecision = HostKeyDecision.ACCEPT_AND_SAVE,
    var password: String? = null,
    var passphrase: String? = null,
    var codes: List<String>? = null,
) : AuthPrompter {
    val asked: MutableList<Any> = Collections.synchronizedList(mutableListOf())

    override suspend fun confirmHostKey(req: HostKeyRequest) = hostKey.also { asked += req }
    override suspend fun password(req: SecretRequest) = password?.let { SecretAnswer(it) }.also { asked += req }
    override suspend fun passphrase(req: SecretRequest) = passphrase?.let { SecretAnswer(it) }.also { asked += req }
    override suspend fun keyboardInteractive(req: KeyboardInteractiveRequest) =
        codes?.let { KeyboardInteractiveAnswer(it) }.also { asked += req }
}
