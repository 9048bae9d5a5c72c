/*
 * The SSH jobs against real MINA SSHD servers on loopback: shell and exec with a password and a
 * trusted new host key, a key with a passphrase, keyboard-interactive, a jump host, SOCKS and
 * HTTP proxies, installing a public key, and the refusals (changed key, rejected or unattended
 * unknown key, wrong password).
 */
package dev.keel.core.ssh

import dev.keel.core.HostKeyException
import dev.keel.core.KeelException
import dev.keel.core.model.Host
import dev.keel.core.model.KnownHost
import dev.keel.core.model.ProxySettings
import dev.keel.core.model.ProxyType
import dev.keel.core.model.SshKey
import dev.keel.core.model.SshSettings
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.apache.sshd.common.config.keys.PublicKeyEntry
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyEncryptionContext
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/**
 * Every check runs a real connection through one SshConnector backed by an in-memory directory of
 * hosts, keys and known hosts. TestPrompter supplies the answers to each question and records them
 * all. JUnit 4 makes a new instance for each test, so this state starts out empty every time.
 */
class SshConnectorTest {
    /**
     * Every server started goes here so stop() can close it after the test.
     */
    private val servers = mutableListOf<TestSshd>()
    private val dir = MemoryDirectory()
    /**
     * Its asked list records every request the connector makes, in order, and the answer fields
     * set by each test decide the replies.
     */
    private val prompter = TestPrompter()
    private val connector = SshConnector(dir, prompter)

    /**
     * Passing null as the password starts a server that does not accept a password; keys and code
     * enable the other sign-in methods.
     */
    private fun server(password: String? = "secret", keys: List<java.security.PublicKey> = emptyList(), code: String? = null) =
        TestSshd(password, keys, code).also { servers += it }

    /**
     * Saves the server as a host under id in the directory, where ConnectTarget.Saved finds it.
     */
    private fun save(s: TestSshd, id: String, ssh: SshSettings = SshSettings()) = s.host(id, ssh).also { dir.hosts[id] = it }

    /**
     * Opens a fresh connection for each call and closes it once the command returns.
     */
    private fun exec(id: String, command: String = "echo ok", options: ConnectOptions = ConnectOptions()) = runBlocking {
        connector.connect(ConnectTarget.Saved(id), options).use { it.exec(command) }
    }

    /**
     * Returns the exception when it has the expected type; any other KeelException is thrown
     * again, so a wrong refusal shows its own error.
     */
    private inline fun <reified T : KeelException> refused(block: () -> Unit): T {
        try {
            block()
        } catch (e: KeelException) {
            if (e is T) return e
            throw e
        }
        fail("expected ${T::class.simpleName}")
        // fail already throws, but it is declared to return Unit, so this throw gives the function
        // a path that ends without returning a value.
        throw AssertionError()
    }

    @After
    fun stop() = servers.forEach { it.close() }

    @Test
    fun passwordShellExecAndNewHostKeyTrusted() = runBlocking {
        save(server(), "h", SshSettings(password = "secret"))
        val shell = connector.openTerminal(ConnectTarget.Saved("h"))
        // The shell has to expand $((6*7)) to 42, so "keel-42" appears only if the command ran,
        // not when the typed line is echoed back.
        shell.write("echo keel-\$((6*7))\n".toByteArray())
        withTimeout(10_000) {
            // Chunks are joined into a growing text so a match split across two chunks is still
            // found.
            shell.output.runningFold("") { acc, b -> acc + String(b) }.first { "keel-42" in it }
        }
        shell.close()
        // The new key was asked about once, saved, and trusted silently from then on.
        assertEquals(1, prompter.asked.count { it is HostKeyRequest && !it.changed })
        // The accepted key was saved, leaving exactly one known host.
        assertEquals(1, dir.known.size)
        val r = exec("h", "echo out; echo err >&2; exit 3")
        // Exec keeps stdout and stderr apart and returns the exit code, here 3.
        assertEquals(ExecResult("out\n", "err\n", 3), r)
        // The second connection saw the saved key, so the count of host key questions is still
        // one.
        assertEquals(1, prompter.asked.count { it is HostKeyRequest })
    }

    @Test
    fun postQuantumKeyExchangeWhenOffered() = runBlocking {
        // The server offers only sntrup761 (MINA 2.15's ML-KEM needs an older BouncyCastle).
        val kex = "sntrup761x25519-sha512"
        save(TestSshd("secret", kex = kex).also { servers += it }, "h", SshSettings(password = "secret"))
        connector.connect(ConnectTarget.Saved("h")).use {
            assertEquals(kex, it.algorithms?.kex)
            assertTrue(it.isPostQuantum)
            assertEquals("ok\n", it.exec("echo ok").stdout)
        }
    }

    @Test
    fun keyWithPassphrase() {
        val kp = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val text = ByteArrayOutputStream().also {
            // Writes the key pair as an OpenSSH private key encrypted under the passphrase "pp"
            // with 256-bit AES.
            OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(
                kp, "test", OpenSSHKeyEncryptionContext().apply { password = "pp"; cipherName = "AES"; cipherType = "256" }, it,
            )
        }.toString()
        // The label "work" is what the passphrase prompt shows, not the id.
        dir.keys["k"] = SshKey(id = "k", label = "work", privateKey = text)
        // A null password makes the key the only way to sign in.
        save(server(password = null, keys = listOf(kp.public)), "h", SshSettings(keyId = "k"))
        prompter.passphrase = "pp"
        assertEquals("ok\n", exec("h").stdout)
        // The unlock prompt was asked once, and its title names the key by its label.
        assertEquals(1, prompter.asked.count { it is SecretRequest && it.title == "Unlock key 'work'" })
    }

    @Test
    fun keyboardInteractive() {
        save(server(password = null, code = "4242"), "h")
        // The prompter answers the server's round with the code the server expects.
        prompter.codes = listOf("4242")
        assertEquals("ok\n", exec("h").stdout)
        val round = prompter.asked.filterIsInstance<KeyboardInteractiveRequest>().single()
        // The server sent exactly one round, holding one prompt.
        assertEquals(listOf(Prompt("Verification code", true)), round.prompts)
    }

    @Test
    fun hostKeyRefusals() {
        val a = server()
        val b = server()
        save(a, "a", SshSettings(password = "secret"))
        save(b, "b", SshSettings(password = "secret"))
        // Unknown and unattended: never asked.
        val unknown = refused<HostKeyException> { exec("a", options = ConnectOptions(interactive = false)) }
        assertEquals("HOST_KEY_UNKNOWN", unknown.code)
        // With interactive off, the unknown key fails the connection before any question is put to
        // the prompter.
        assertTrue(prompter.asked.isEmpty())
        // Unknown and turned down by the user.
        prompter.hostKey = HostKeyDecision.REJECT
        assertEquals("HOST_KEY_REJECTED", refused<HostKeyException> { exec("a") }.code)
        // b presents a key other than the one saved for it: asked as changed, refused.
        prompter.hostKey = HostKeyDecision.ACCEPT_AND_SAVE
        // Accepting here saves a's key as the single known host.
        exec("a")
        // Copies a's saved key to b's port, so the key b presents no longer matches its entry.
        dir.known += dir.known.single().copy(id = "", port = b.port)
        prompter.hostKey = HostKeyDecision.REJECT
        assertEquals("HOST_KEY_CHANGED", refused<HostKeyException> { exec("b") }.code)
        // The last host key question is marked as a changed key.
        assertTrue(prompter.asked.filterIsInstance<HostKeyRequest>().last().changed)
    }

    @Test
    fun wrongSavedPasswordThenPrompt() {
        save(server(), "h", SshSettings(password = "nope"))
        prompter.password = "secret"
        // The saved password fails, so the connector asks for another, which succeeds.
        assertEquals("ok\n", exec("h").stdout)
        val asked = prompter.asked.filterIsInstance<SecretRequest>().single()
        // The question is marked as a retry and offers both to replace the saved password and to
        // save the new one.
        assertTrue(asked.retry && asked.replaceSaved && asked.allowSave)
        // Three wrong answers: the sign-in fails and says what the server refused.
        prompter.password = "bad"
        val e = refused<KeelException> { exec("h") }
        assertEquals("AUTH_FAILED", e.code)
        // The message says the server rejected the attempt and names password as the method it
        // refused.
        assertTrue(e.message, "server rejected" in e.message && "password" in e.message)
    }

    @Test
    fun throughJumpHost() {
        val jump = server()
        val target = server()
        save(jump, "j", SshSettings(password = "secret"))
        save(target, "t", SshSettings(password = "secret", jumpHostIds = listOf("j")))
        assertEquals("ok\n", exec("t").stdout)
        // The jump server carried exactly one tunnel, the one to the target.
        assertEquals(1, jump.tunnels.get())
        // Both the jump host's key and the target's key were saved.
        assertEquals(2, dir.known.size)
    }

    @Test
    fun throughHttpProxy() {
        val s = server()
        // Listens on a free loopback port, and the single accept below serves the one connection
        // this test makes.
        val proxy = ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())
        // The daemon thread does not keep the JVM alive if the proxy is still waiting when the
        // test ends.
        thread(isDaemon = true) { proxy.accept().use(::httpConnect) }
        save(s, "h", SshSettings(password = "secret", proxy = ProxySettings(ProxyType.HTTP, "127.0.0.1", proxy.localPort)))
        assertEquals("ok\n", exec("h").stdout)
        proxy.close()
    }

    @Test
    fun pinnedPostQuantumKeyGoneOnlyWhenTheServerLacksIt() {
        val s = server()
        // Binds a free port and closes it at once, so nothing listens there and a connection to it
        // fails.
        val closed = ServerSocket(0).use { it.localPort }
        save(s, "s", SshSettings(password = "secret"))
        // This host is built directly rather than through save, because no server stands behind
        // its port.
        dir.hosts["off"] = Host(id = "off", label = "off", address = "127.0.0.1", ssh = SshSettings(port = closed, username = USER, password = "secret"))
        // Both ports get a pinned known host of that key type; the test expects only the running
        // server to be reported as lacking it.
        for (port in listOf(s.port, closed)) dir.known += KnownHost(host = "127.0.0.1", port = port, keyType = "ssh-mldsa44-ed25519", publicKey = "AAAA")
        val unattended = ConnectOptions(interactive = false)
        // The server is up but does not offer that key type, so the connection fails with
        // PQ_HOST_KEY_GONE.
        assertEquals("PQ_HOST_KEY_GONE", refused<KeelException> { exec("s", options = unattended) }.code)
        // An offline server says nothing about its keys: the network error is shown.
        assertEquals("CONNECT_FAILED", refused<KeelException> { exec("off", options = unattended) }.code)
    }

    @Test
    fun socks4SendsAHostNameForTheProxyToResolve() {
        val out = ByteArrayOutputStream()
        // The input is the proxy's reply, with 0x5A in the second byte granting the request, and
        // the host name is passed through unresolved.
        ProxyHandshake.socks4(ByteArrayInputStream(byteArrayOf(0, 0x5A, 0, 0, 0, 0, 0, 0)), out, "localhost", 22, "me")
        val expected = byteArrayOf(4, 1, 0, 22, 0, 0, 0, 1) + "me".toByteArray() + 0 + "localhost".toByteArray() + 0
        assertEquals(expected.toList(), out.toByteArray().toList())
    }

    @Test
    fun installsPublicKey() = runBlocking {
        save(server(), "h", SshSettings(password = "secret"))
        val kp = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val line = PublicKeyEntry.toString(kp.public) + " me@keel"
        connector.connect(ConnectTarget.Saved("h")).use { c ->
            assertTrue(c.pushKey(line).added)
            // Pushing the same line again reports it as not added.
            assertFalse(c.pushKey(line).added)
        }
        val file = servers[0].home.resolve(".ssh/authorized_keys")
        // The file holds the line once, so the second push wrote nothing.
        assertEquals(line + "\n", file.readText())
    }

    /** A one-connection HTTP CONNECT proxy: reads the request head, dials, answers 200, splices. */
    private fun httpConnect(client: Socket) {
        val input = client.getInputStream()
        val head = StringBuilder()
        // Reads one byte at a time until the blank line, so no byte after the request head is
        // taken from the tunnel's stream.
        while (!head.endsWith("\r\n\r\n")) head.append(input.read().toChar())
        // The request line looks like "CONNECT host:port HTTP/1.1", so the second field, split at
        // the colon, gives the target to dial.
        val (host, port) = head.lines()[0].split(" ")[1].split(":")
        Socket(host, port.toInt()).use { up ->
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            // Server-to-client bytes are copied on a separate thread while this thread copies
            // client to server; runCatching swallows the errors raised when either side closes.
            thread(isDaemon = true) { runCatching { up.getInputStream().copyTo(client.getOutputStream()) } }
            runCatching { input.copyTo(up.getOutputStream()) }
        }
    }
}
