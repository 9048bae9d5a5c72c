/*
 * Key jobs: each key type generated and written in the OpenSSH format (plain and under a
 * passphrase), read back and used to sign; a KEEL key read by outside readers (sshj, and
 * ssh-keygen when the machine has it); keys made by ssh-keygen imported.
 */
package dev.keel.core.keys

import com.hierynomus.sshj.userauth.keyprovider.OpenSSHKeyV1KeyFile
import dev.keel.core.InvalidKeyException
import dev.keel.core.PassphraseRequiredException
import java.io.File
import java.io.StringReader
import java.security.Signature
import net.schmizz.sshj.userauth.password.PasswordUtils
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class SshKeysTest {
    private fun resource(name: String) =
        javaClass.getResource("/dev/keel/core/keys/$name")!!.readText()

    /** Signs and verifies a message with the key pair read back from [text]. */
    private fun signs(text: String, pass: String?, type: KeyType): Boolean {
        val pair = SshKeys.loadKeyPair(text, pass)
        val msg = "to be signed".toByteArray()
        if (type == KeyType.MLDSA44_ED25519) {
            val sig = MldsaEd25519.sign((pair.private as MldsaEd25519PrivateKey).seeds, msg)
            return MldsaEd25519.verify((pair.public as MldsaEd25519PublicKey).raw, msg, sig)
        }
        val alg = when (type) {
            KeyType.ED25519 -> "Ed25519"
            KeyType.RSA -> "SHA256withRSA"
            else -> "SHA256withECDSA"
        }
        val bc = BouncyCastleProvider()
        val s = Signature.getInstance(alg, bc).apply { initSign(pair.private); update(msg) }.sign()
        return Signature.getInstance(alg, bc).apply { initVerify(pair.public); update(msg) }.verify(s)
    }

    @Test
    fun eachKeyTypeIsGeneratedWrittenReadBackAndSigns() {
        for (type in KeyType.entries) for (pass in listOf(null, "pw")) {
            val g = SshKeys.generate(type, if (type == KeyType.RSA) 2048 else null, "me@keel", pass)
            assertTrue(g.privateKey.startsWith("-----BEGIN OPENSSH PRIVATE KEY-----\n"))
            assertEquals(pass != null, SshKeys.isEncrypted(g.privateKey))
            val p = SshKeys.parsePrivateKey(g.privateKey, pass)
            assertEquals(g.publicKey, p.publicKey)
            assertEquals(g.fingerprint, p.fingerprint)
            assertEquals("me@keel", p.comment)
            assertEquals(type.wire, p.type)
            assertEquals(pass != null, p.needsPassphrase)
            // The exported public line parses back to the same key.
            assertEquals(g.fingerprint, SshKeys.parsePublicKey(g.publicKey).fingerprint)
            assertTrue("$type signs", signs(g.privateKey, pass, type))
        }
    }

    @Test
    fun encryptedKeyAsksForItsPassphrase() {
        val g = SshKeys.generate(KeyType.ED25519, passphrase = "right")
        // The public half stays readable without the passphrase.
        assertEquals(g.publicKey, SshKeys.publicKeyWithoutPassphrase(g.privateKey)!!.keyPart)
        for ((pass, missing) in listOf(null to true, "wrong" to false)) {
            try {
                SshKeys.parsePrivateKey(g.privateKey, pass)
                fail("opened with $pass")
            } catch (e: PassphraseRequiredException) {
                assertEquals(missing, e.missing)
            }
        }
        // Re-encrypted under a new passphrase, the key opens with that one only.
        val re = SshKeys.toOpenSsh(g.privateKey, "right", "new")
        assertEquals(g.publicKey, SshKeys.parsePrivateKey(re, "new").publicKey)
        try {
            SshKeys.parsePublicKey(g.privateKey)
            fail("private key read as a public line")
        } catch (_: InvalidKeyException) {
        }
    }

    @Test
    fun keelKeysAreReadByOutsideReaders() {
        val keygen = listOf("/usr/bin/ssh-keygen", "/bin/ssh-keygen").map(::File).firstOrNull { it.canExecute() }
        for (type in listOf(KeyType.ED25519, KeyType.ECDSA, KeyType.RSA)) {
            val g = SshKeys.generate(type, if (type == KeyType.RSA) 2048 else 256, "outside", "pw")
            val kf = OpenSSHKeyV1KeyFile()
            kf.init(StringReader(g.privateKey), PasswordUtils.createOneOff("pw".toCharArray()))
            assertEquals(g.publicKey, KeyMaterial.fromKeys(kf.private, kf.public).publicLine("outside"))
            if (keygen != null) {
                // ssh-keygen refuses a key file that others may read.
                val f = File.createTempFile("keel", ".key").apply {
                    writeText(g.privateKey); setReadable(false, false); setReadable(true, true); deleteOnExit()
                }
                val proc = ProcessBuilder(keygen.path, "-y", "-P", "pw", "-f", f.path).redirectErrorStream(true).start()
                val out = proc.inputStream.bufferedReader().readText().trim()
                assertEquals(out, 0, proc.waitFor())
                assertEquals(g.publicKey.substringBeforeLast(' '), out.split(' ').take(2).joinToString(" "))
            }
        }
    }

    @Test
    fun keysMadeBySshKeygenAreImported() {
        for ((name, pass) in listOf("ed25519-secret" to "secret", "ecdsa-pem" to null, "ecdsa-pkcs8-secret" to "secret")) {
            val text = resource(name)
            val pub = resource("$name.pub").trim().split(' ')
            val p = SshKeys.parsePrivateKey(text, pass)
            assertEquals(name, "${pub[0]} ${pub[1]}", p.publicKey.split(' ').take(2).joinToString(" "))
            assertEquals(pass != null, p.encrypted)
            // An OpenSSH key keeps its own comment; PKCS#8 is stored re-encoded and unencrypted.
            if (name == "ed25519-secret") assertEquals("made-by-ssh-keygen", p.comment)
            assertFalse(name.contains("pkcs8") && p.needsPassphrase)
            assertEquals(p.publicKey, SshKeys.parsePrivateKey(p.privateKey, pass.takeIf { p.needsPassphrase }).publicKey)
            // The passphrase is stored only beside a key that still needs it.
            assertEquals(if (p.needsPassphrase) pass else null, SshKeys.toEntity(p, "", pass).passphrase)
        }
    }
}
