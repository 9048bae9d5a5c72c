/*
 * Connecting through the vault, as the app does (VaultDirectory over a real VaultStore): the
 * trusted host key and the last-connected time land in the vault, and a remote forward from a
 * shared vault needs the user's approval before it starts, by hand or on auto-start.
 */
package dev.keel.core.ssh

import dev.keel.core.forward.ForwardManager
import dev.keel.core.forward.ForwardState
import dev.keel.core.model.ForwardType
import dev.keel.core.model.Host
import dev.keel.core.model.PortForward
import dev.keel.core.model.SshSettings
import dev.keel.core.model.VaultType
import dev.keel.core.vault.PasswordKeyWrapper
import dev.keel.core.vault.ScryptCost
import dev.keel.core.vault.VaultStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class VaultConnectTest {
    @get:Rule val tmp = TemporaryFolder()
    private val sshd = TestSshd(password = "secret")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Answers host keys like [TestPrompter] and shared-vault questions with [allow]. */
    private class Prompter(var allow: Boolean) : AuthPrompter by TestPrompter() {
        var trustAsked = 0
        override suspend fun confirmTrust(req: TrustRequest) = allow.also { trustAsked++ }
    }

    @After
    fun stop() {
        scope.cancel()
        sshd.close()
    }

    @Test
    fun hostKeyAndLastConnectedSavedInVault() = runBlocking {
        val store = VaultStore(tmp.newFolder()).apply { setup(PasswordKeyWrapper("correct horse", ScryptCost.TEST)) }
        store.upsert(sshd.host("h", SshSettings(password = "secret")))
        SshConnector(VaultDirectory(store), Prompter(true)).connect(ConnectTarget.Saved("h")).use {
            assertEquals("ok\n", it.exec("echo ok").stdout)
        }
        assertEquals(1, store.findKnownHosts("127.0.0.1", sshd.port).size)
        assertNotNull((store.get("h") as Host).lastConnectedAt)
    }

    @Test
    fun sharedRemoteForwardNeedsApproval() = runBlocking {
        val store = VaultStore(tmp.newFolder()).apply { setup(PasswordKeyWrapper("correct horse", ScryptCost.TEST)) }
        val team = store.createVault("Team", VaultType.SHARED).id
        store.upsert(sshd.host("h", SshSettings(password = "secret")))
        store.upsert(
            PortForward(
                id = "f", vaultId = team, label = "in", type = ForwardType.REMOTE, hostId = "h",
                destHost = "127.0.0.1", destPort = 9, autoStart = true,
            ),
        )
        val prompter = Prompter(allow = false)
        fun manager() = ForwardManager(SshConnector(VaultDirectory(store), prompter), scope)
        // Auto-start never asks; refused by hand; allowed once, then auto-start starts it. (A
        // refusal holds for 15 s in its gate, so the approval goes through a fresh manager.)
        val refusing = manager()
        assertTrue(refusing.start("f", interactive = false, askTrust = false).message!!.startsWith("Not started automatically"))
        assertEquals(ForwardState.ERROR, refusing.start("f").state)
        prompter.allow = true
        val manager = manager()
        assertEquals(ForwardState.RUNNING, manager.start("f").state)
        assertEquals(2, prompter.trustAsked)
        manager.stop("f")
        manager.autoStart()
        withTimeout(5_000) { manager.statuses.first { it["f"]?.state == ForwardState.RUNNING } }
        assertEquals(2, prompter.trustAsked)
        manager.stopAll()
    }
}
