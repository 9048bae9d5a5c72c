/*
 * The Keychain tab from the app's start, as a user drives it: generate keys, import an encrypted
 * one; copy and share a public key, attach a certificate, rename, delete; create, edit and delete
 * an identity a host signs in with; export a public key to a real SSH server (MINA SSHD on
 * 127.0.0.1, its ~/.ssh/authorized_keys checked). Results are read back from the vault.
 */
package dev.keel.android.feature.keychain

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import dev.keel.android.AppRule
import dev.keel.android.KeelTestRunner
import dev.keel.android.MainActivity
import dev.keel.android.createVault
import dev.keel.android.back
import dev.keel.android.click
import dev.keel.android.container
import dev.keel.android.field
import dev.keel.android.flow
import dev.keel.android.settle
import dev.keel.android.show
import dev.keel.android.waitForText
import dev.keel.core.keys.KeyType
import dev.keel.core.keys.SshKeys
import dev.keel.core.model.Host
import dev.keel.core.model.SshSettings
import dev.keel.core.ssh.TestSshd
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(KeelTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// No wider than 320 dp: beyond that, a text field in a dialog never lets Compose go idle under
// Robolectric (robolectric/robolectric#8460).
@Config(qualifiers = "w320dp-h800dp-xxhdpi")
class KeychainFlowTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val vault get() = rule.container.vault
    private val snap get() = vault.snapshot.value

    /** Taps the control showing [text] as it is now (no waiting: a connection's timeouts run meanwhile). */
    private fun AppRule.tap(text: String) = onAllNodes(hasText(text) and hasClickAction()).onLast().performClick()

    @Test
    fun generateCopyRenameAndDeleteAKeyWithAnIdentity() = rule.flow {
        rule.createVault()
        rule.onNodeWithText("Keychain").performClick()
        rule.waitForText("No keys yet")
        rule.show("keychain-empty")

        // Generate: the type defaults to ML-DSA-44 + Ed25519; choose Ed25519, name it.
        rule.click("Generate key")
        rule.onNodeWithText("ML-DSA-44 + ED25519 · post-quantum").performClick()
        rule.onNodeWithText("ED25519 · not post-quantum").performClick()
        rule.field("Name").performTextInput("laptop")
        rule.click("Generate")
        rule.waitUntil(30_000) { snap.keys.size == 1 }
        val key = snap.keys.single()
        assertEquals("laptop" to "ed25519", key.label to key.type)

        // The key's detail opened: copy its public key, then rename it.
        rule.waitForText("Public key")
        rule.click("Copy")
        val clip = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(key.publicKey, clip.primaryClip!!.getItemAt(0).text.toString())
        rule.click("Share")
        val share = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(key.publicKey, share.getStringExtra(Intent.EXTRA_TEXT))
        rule.click("Attach certificate")
        rule.field("Paste the certificate *").performTextInput("ssh-ed25519-cert-v01@openssh.com AAAA laptop")
        rule.click("Save")
        rule.waitUntil(10_000) { snap.keys.single().certificate != null }
        rule.field("Label").performTextReplacement("work laptop")
        rule.field("Label").performImeAction()
        rule.waitUntil(10_000) { snap.keys.single().label == "work laptop" }
        rule.back()

        // An identity signing in as alice with the server's password and this key.
        rule.click("Identities · 0")
        rule.click("New identity")
        rule.field("Label").performTextInput("deploy")
        rule.field("Username *").performTextInput("alice")
        rule.field("Password").performTextInput("pw")
        rule.onNodeWithText("No key").performClick()
        rule.onNodeWithText("work laptop · ED25519 · not post-quantum").performClick()
        rule.click("Save")
        rule.waitUntil(10_000) { snap.identities.size == 1 }
        val identity = snap.identities.single()
        assertEquals(listOf("deploy", "alice", "pw", key.id), with(identity) { listOf(label, username, password, keyId) })

        // A host that signs in with that identity.
        runBlocking {
            vault.upsert(Host(id = "box", label = "box", address = "127.0.0.1",
                ssh = SshSettings(port = 22, identityId = identity.id)))
        }
        rule.waitForText("1 use", substring = true)

        // Edit the identity, then delete the key: the identity loses its reference to it.
        rule.click("deploy")
        rule.field("Label").performTextReplacement("deployer")
        rule.click("Save")
        rule.waitUntil(10_000) { snap.identities.single().label == "deployer" }
        rule.click("Keys · 1")
        rule.click("work laptop")
        rule.click("Delete key")
        rule.click("Delete")
        rule.waitUntil(10_000) { snap.keys.isEmpty() }
        assertNull(snap.identities.single().keyId)

        // Delete the identity: the host no longer refers to it.
        rule.click("Identities · 1")
        rule.click("deployer")
        rule.click("Delete identity")
        rule.click("Delete")
        rule.waitUntil(10_000) { snap.identities.isEmpty() }
        assertNull(snap.hosts.single().ssh?.identityId)
    }

    @Test
    fun importAnEncryptedKeyAndGenerateAPostQuantumOne() = rule.flow {
        rule.createVault()
        rule.onNodeWithText("Keychain").performClick()
        val made = SshKeys.generate(KeyType.ED25519, null, "from-desktop", "secret")

        // Pasted; the passphrase is asked for, a wrong one refused.
        rule.click("Import")
        rule.field("Private key").performTextInput(made.privateKey)
        rule.click("Import")
        rule.waitForText("This key is encrypted.")
        rule.field("Passphrase").performTextInput("wrong")
        rule.click("Import")
        rule.waitForText("That passphrase is not right.")
        rule.field("Passphrase").performTextReplacement("secret")
        rule.click("Import")
        rule.waitUntil(30_000) { snap.keys.size == 1 }
        assertEquals(made.fingerprint, snap.keys.single().fingerprint)
        assertEquals("from-desktop", snap.keys.single().label)

        // The default type is the post-quantum hybrid.
        rule.settle()
        rule.onNode(hasText("Add key"), useUnmergedTree = true).performClick()
        rule.click("Generate ED25519")
        rule.click("Generate")
        rule.waitUntil(60_000) { snap.keys.size == 2 }
        assertTrue(snap.keys.any { it.type == "mldsa44-ed25519" })
    }

    /** Waits for [ok] while running the main looper: work resumes there from the connection's threads. */
    private fun AppRule.settled(ok: () -> Boolean) = waitUntil(60_000) { ShadowLooper.idleMainLooper(); ok() }

    @Test
    fun exportAPublicKeyToAHost() = TestSshd(password = "pw").use { sshd ->
        rule.flow {
            rule.createVault()
            val key = SshKeys.toEntity(SshKeys.generate(KeyType.ED25519, null, "laptop", null), "laptop")
            runBlocking {
                vault.upsert(key)
                vault.upsert(Host(id = "box", label = "box", address = "127.0.0.1",
                    ssh = SshSettings(port = sshd.port, username = "alice", password = "pw")))
            }
            rule.onNodeWithText("Keychain").performClick()
            rule.click("laptop")
            rule.click("Export to hosts…")
            rule.click("box")
            rule.tap("Export key")
            rule.settled { rule.onAllNodes(hasText("Trust and save")).fetchSemanticsNodes().isNotEmpty() }
            rule.tap("Trust and save")
            val authorized = File(sshd.home, ".ssh/authorized_keys")
            rule.settled { authorized.isFile && key.publicKey.split(" ")[1] in authorized.readText() }
        }
    }
}
