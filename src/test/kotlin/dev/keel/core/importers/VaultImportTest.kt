/*
 * Import jobs into a real vault: an ssh config preview applied (references joined, a repeat
 * import skipped, invalid rows left out), and known_hosts imported, looked up for a connection
 * (hashed and plain), exported and read back into a second vault.
 */
package dev.keel.core.importers

import dev.keel.core.keys.KeyType
import dev.keel.core.keys.KnownHosts
import dev.keel.core.keys.SshKeys
import dev.keel.core.vault.PasswordKeyWrapper
import dev.keel.core.vault.ScryptCost
import dev.keel.core.vault.VaultStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class VaultImportTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun vault() = VaultStore(tmp.newFolder()).also {
        runBlocking { it.setup(PasswordKeyWrapper("correct horse", ScryptCost.TEST)) }
    }

    @Test
    fun sshConfigPreviewAppliesToTheVault() = runBlocking {
        val store = vault()
        val key = SshKeys.generate(KeyType.ED25519).privateKey
        val config = """
            Host web
                HostName web.example.com
                User deploy
                ProxyJump bastion
                IdentityFile ~/.ssh/id
                LocalForward 8080 localhost:80
            Host bastion
                HostName 10.0.0.1
            Host *
                ServerAliveInterval 30
        """.trimIndent()
        fun preview() = SshConfigImporter.parse(config, mapOf("~/.ssh/id" to key))
        // group, key, two hosts, forward
        assertEquals(ImportResult(created = 5, skipped = 0), ImportApplier.apply(store, preview(), "personal", null))
        val web = store.hosts().single { it.label == "web" }
        val bastion = store.hosts().single { it.label == "bastion" }
        assertEquals(listOf(bastion.id), web.ssh!!.jumpHostIds)
        assertEquals(store.keys().single().id, web.ssh!!.keyId)
        assertEquals(store.groups().single().id, web.groupId)
        assertEquals(30, store.groups().single().ssh!!.keepAliveInterval)
        assertEquals(web.id, store.forwards().single().hostId)
        // The same file again adds nothing.
        assertEquals(ImportResult(created = 0, skipped = 5), ImportApplier.apply(store, preview(), "personal", null))
        // A row with a space in its address is left out, the others are written.
        val csv = CsvImporter.parse("label,address,username\nok,10.0.0.9,root\nbad,bad host,root\n")
        assertEquals(ImportResult(created = 1, skipped = 0, invalid = 1), ImportApplier.apply(store, csv, "personal", null))
    }

    @Test
    fun knownHostsImportLookupAndExport() = runBlocking {
        val store = vault()
        val key = SshKeys.generate(KeyType.ED25519).publicKey.split(' ')[1]
        val text = "${KnownHosts.hashHost("db", 2222)} ssh-ed25519 $key\n" +
            "web,[web]:2222 ssh-ed25519 $key\n" +
            "web ssh-ed25519 $key\n" +
            "junk\n"
        assertEquals(KnownHostsImporter.Summary(added = 3, alreadySaved = 1, unreadable = 1),
            KnownHostsImporter.importWithSummary(store, text))
        assertEquals(0, KnownHostsImporter.import(store, text))
        // A connection finds its pinned key, hashed or plain, on its own port only.
        assertEquals(listOf(key), store.findKnownHosts("db", 2222).map { it.publicKey })
        assertEquals(emptyList<Any>(), store.findKnownHosts("db", 22))
        assertEquals(listOf("web"), store.findKnownHosts("web", 22).map { it.host })
        // Exported and read into a second vault, the same pins come back.
        val (body, count) = KnownHostsExporter.render(store.knownHosts())
        assertEquals(3, count)
        val second = vault()
        KnownHostsImporter.import(second, body)
        fun pins(s: VaultStore) = s.knownHosts().map { Triple(it.host, it.port, it.publicKey) }.toSet()
        assertEquals(pins(store), pins(second))
    }
}
