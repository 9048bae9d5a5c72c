/*
 * FTP and FTPS through FtpConnector and FtpSession against Apache FtpServer on 127.0.0.1 with a temp
 * home: browse (list over MLSD, make folder, rename, delete), a file up and down with its bytes and
 * progress checked, resume of both after a cut, and an explicit-TLS sign-in whose certificate is
 * reviewed through the prompter.
 */
package dev.keel.core.ftp

import dev.keel.core.model.FtpSecurity
import dev.keel.core.model.FtpSettings
import dev.keel.core.model.Group
import dev.keel.core.model.Host
import dev.keel.core.model.Identity
import dev.keel.core.model.KnownHost
import dev.keel.core.model.Protocol
import dev.keel.core.model.Snippet
import dev.keel.core.model.SshKey
import dev.keel.core.model.SshSettings
import dev.keel.core.sftp.ConflictPolicy
import dev.keel.core.sftp.FileType
import dev.keel.core.sftp.TransferSink
import dev.keel.core.sftp.TransferSource
import dev.keel.core.sftp.TransferState
import dev.keel.core.ssh.AuthPrompter
import dev.keel.core.ssh.CertificateRequest
import dev.keel.core.ssh.ConnectTarget
import dev.keel.core.ssh.ConnectionDirectory
import dev.keel.core.ssh.HostKeyDecision
import dev.keel.core.ssh.HostKeyRequest
import dev.keel.core.ssh.KeyboardInteractiveAnswer
import dev.keel.core.ssh.KeyboardInteractiveRequest
import dev.keel.core.ssh.ResolvedTarget
import dev.keel.core.ssh.SecretAnswer
import dev.keel.core.ssh.SecretRequest
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.ssl.SslConfigurationFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FtpSessionTest {
    @get:Rule val tmp = TemporaryFolder()
    private var server: FtpServer? = null
    private val certificates = ArrayList<CertificateRequest>()

    @After fun stop() { server?.stop() }

    /** Starts FtpServer with user u/pw on a temp home; with [tls], explicit FTPS on a fresh key. */
    private fun start(home: File, tls: Boolean = false): Int {
        val factory = FtpServerFactory()
        val listener = ListenerFactory().apply {
            serverAddress = "127.0.0.1"
            port = 0
            if (tls) {
                val ks = File(tmp.root, "ks.jks")
                ProcessBuilder(
                    "keytool", "-genkeypair", "-alias", "ftp", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=127.0.0.1", "-validity", "2", "-keystore", ks.path,
                    "-storepass", "secret", "-keypass", "secret",
                ).inheritIO().start().waitFor()
                sslConfiguration = SslConfigurationFactory().apply {
                    keystoreFile = ks
                    keystorePassword = "secret"
                }.createSslConfiguration()
                isImplicitSsl = false
            }
        }
        factory.addListener("default", listener.createListener())
        factory.userManager.save(BaseUser().apply {
            name = "u"
            password = "pw"
            homeDirectory = home.path
            authorities = listOf(WritePermission())
        })
        server = factory.createServer().also { it.start() }
        return factory.listeners.getValue("default").port
    }

    private val directory = object : ConnectionDirectory {
        override fun knownHosts(host: String, port: Int) = emptyList<KnownHost>()
        override fun groups() = emptyList<Group>()
        override fun host(id: String): Host? = null
        override fun identity(id: String): Identity? = null
        override fun key(id: String): SshKey? = null
        override suspend fun saveKnownHost(entry: KnownHost) {}
        override suspend fun savePassword(target: ResolvedTarget, password: String) {}
        override suspend fun savePassphrase(key: SshKey, passphrase: String) {}
        override fun snippet(id: String): Snippet? = null
    }

    private val prompter = object : AuthPrompter {
        override suspend fun confirmHostKey(req: HostKeyRequest) = HostKeyDecision.REJECT
        override suspend fun decideCertificate(req: CertificateRequest): HostKeyDecision {
            certificates += req
            return HostKeyDecision.ACCEPT_ONCE
        }
        override suspend fun password(req: SecretRequest): SecretAnswer? = null
        override suspend fun passphrase(req: SecretRequest): SecretAnswer? = null
        override suspend fun keyboardInteractive(req: KeyboardInteractiveRequest): KeyboardInteractiveAnswer? = null
    }

    private suspend fun open(port: Int, security: FtpSecurity): FtpSession =
        FtpConnector(directory, prompter).open(ConnectTarget.AdHoc(Host(
            label = "t", address = "127.0.0.1", protocol = Protocol.FTP,
            ssh = SshSettings(port = port, username = "u", password = "pw"),
            ftp = FtpSettings(security = security),
        )))

    private fun source(name: String, bytes: ByteArray) = object : TransferSource {
        override val name = name
        override val size = bytes.size.toLong()
        override fun open() = ByteArrayInputStream(bytes)
    }

    @Test
    fun browseAndMoveAFileUpAndDown() = runBlocking {
        val home = tmp.newFolder("home")
        val s = open(start(home), FtpSecurity.NONE)
        try {
            assertEquals("/", s.home())
            s.mkdir("/docs")
            val data = Random(1).nextBytes(300_000)
            val up = s.upload(source("a.bin", data), "/docs").await()
            assertEquals(TransferState.DONE, up.state)
            assertEquals(data.size.toLong() to data.size.toLong(), up.bytes to up.total)
            assertArrayEquals(data, File(home, "docs/a.bin").readBytes())

            val again = s.upload(source("a.bin", data), "/docs", conflict = ConflictPolicy.Rename).await()
            assertEquals(TransferState.DONE, again.state)
            val listed = s.list("/docs").associateBy { it.name }
            assertEquals(setOf("a.bin", "a (1).bin"), listed.keys)
            assertEquals(FileType.FILE to 300_000L, listed.getValue("a.bin").let { it.type to it.size })
            assertTrue(listed.getValue("a.bin").mtime > 0)
            assertEquals(FileType.FILE to 300_000L, s.stat("/docs/a.bin")!!.let { it.type to it.size })

            s.rename("/docs/a (1).bin", "/b.bin")
            s.delete("/docs/a.bin")
            assertEquals(listOf("b.bin", "docs"), s.list("/").map { it.name }.sorted())

            val got = File(tmp.root, "got.bin")
            val down = s.download("/b.bin", object : TransferSink {
                override fun open() = FileOutputStream(got)
            }).await()
            assertEquals(TransferState.DONE, down.state)
            assertArrayEquals(data, got.readBytes())
            s.delete("/docs", recursive = true)
            assertEquals(null, s.stat("/docs"))
        } finally {
            s.close()
        }
    }

    @Test
    fun resumeContinuesAfterACut() = runBlocking {
        val home = tmp.newFolder("home")
        val s = open(start(home), FtpSecurity.NONE)
        try {
            val data = Random(2).nextBytes(200_000)
            // An upload cut after 70,000 bytes: only the rest is sent and appended (the part
            // already there is left as it is, zeros here, to tell an append from a full copy).
            File(home, "u.bin").writeBytes(ByteArray(70_000))
            val up = s.upload(source("u.bin", data), "/", "u.bin", ConflictPolicy.Overwrite, resume = true).await()
            assertEquals(TransferState.DONE to 200_000L, up.state to up.bytes)
            assertArrayEquals(ByteArray(70_000) + data.copyOfRange(70_000, data.size), File(home, "u.bin").readBytes())
            File(home, "u.bin").writeBytes(data)

            // A download cut after 50,000 bytes continues from there into the same file.
            val part = File(tmp.root, "part.bin").apply { writeBytes(ByteArray(50_000)) }
            val down = s.download("/u.bin", object : TransferSink {
                override fun open() = FileOutputStream(part, true)
            }, 50_000L).await()
            assertEquals(TransferState.DONE, down.state)
            assertArrayEquals(ByteArray(50_000) + data.copyOfRange(50_000, data.size), part.readBytes())
        } finally {
            s.close()
        }
    }

    @Test
    fun cancelStopsAnUploadAndRemovesThePart() = runBlocking {
        val home = tmp.newFolder("home")
        val s = open(start(home), FtpSecurity.NONE)
        try {
            // A source that never ends: only a cancel stops it.
            val endless = object : TransferSource {
                override val name = "big.bin"
                override val size = -1L
                override fun open() = object : InputStream() {
                    override fun read() = 0
                    override fun read(b: ByteArray, off: Int, len: Int): Int { Thread.sleep(2); return len }
                }
            }
            val t = s.upload(endless, "/")
            withTimeout(10_000) { t.progress.first { it.bytes > 0 } }
            t.cancel()
            assertEquals(TransferState.CANCELLED, t.await().state)
            withTimeout(10_000) { while (File(home, "big.bin").exists()) delay(50) }
            assertEquals(emptyList<String>(), s.list("/").map { it.name })
        } finally {
            s.close()
        }
    }

    @Test
    fun explicitTlsReviewsTheCertificateThenSignsIn() = runBlocking {
        val home = tmp.newFolder("home")
        File(home, "x.txt").writeText("secret")
        val s = open(start(home, tls = true), FtpSecurity.EXPLICIT)
        try {
            assertEquals("FTP · TLS", s.description)
            assertEquals(1, certificates.size)
            assertTrue(certificates[0].subject, certificates[0].subject.contains("127.0.0.1"))
            assertEquals(listOf("x.txt"), s.list("/").map { it.name })
            val got = File(tmp.root, "x.txt")
            s.download("/x.txt", object : TransferSink {
                override fun open() = FileOutputStream(got)
            }).await()
            assertEquals("secret", got.readText())
        } finally {
            s.close()
        }
    }

    @Test
    fun mlsdFactsAndUnixListingsParse() {
        val mlsd = FtpListing.parseMlsd(
            listOf(
                "type=cdir;modify=20240101000000; .",
                "Type=file;Size=12;Modify=20240102030405.000;UNIX.mode=0640;UNIX.uid=1000;UNIX.group=staff; my file.txt\r",
                "type=OS.unix=slink:/etc;modify=20240101000000; etc-link",
            ),
            "/d",
        )
        assertEquals(listOf("my file.txt", "etc-link"), mlsd.map { it.name })
        val f = mlsd[0]
        assertEquals(listOf<Any?>("/d/my file.txt", 12L, 0b110_100_000, 1000, "staff", true), listOf(f.path, f.size, f.mode, f.owner, f.groupName, f.modeKnown))
        assertEquals(1704164645000L, f.mtime)
        assertEquals(FileType.SYMLINK to "/etc", mlsd[1].type to mlsd[1].linkTarget)

        val list = FtpListing.parseList(listOf("drwxr-x--- 2 0 0 4096 Jan 01 2024 sub", "-rw-r--r-- 1 ann ann 5 Jan 01 2024 a b"), "/")
        assertEquals(listOf("/sub" to FileType.DIR, "/a b" to FileType.FILE), list.map { it.path to it.type })
        assertEquals(listOf(0b111_101_000, 0b110_100_100), list.map { it.mode })
        assertTrue(list.all { it.modeKnown })
    }
}
