/*
 * Import jobs up to the preview: an OpenSSH config and a CSV file read into hosts, groups, keys
 * and forwards.
 */
package dev.keel.core.importers

import dev.keel.core.keys.KeyType
import dev.keel.core.keys.SshKeys
import dev.keel.core.model.ForwardType
import dev.keel.core.model.Protocol
import dev.keel.core.model.SshSettings
import dev.keel.core.model.TelnetSettings
import org.junit.Assert.assertEquals
import org.junit.Test

class ImportersTest {
    @Test
    fun sshConfigBecomesHostsGroupKeyAndForward() {
        val key = SshKeys.generate(KeyType.ED25519, comment = "laptop")
        val config = """
            User admin
            ServerAliveInterval 30

            Host bastion
                HostName 10.0.0.1

            Host web
                HostName %h.example.com
                Port 2222
                ProxyJump bastion
                IdentityFile ~/.ssh/id_ed25519
                IdentitiesOnly yes
                LocalForward 8080 localhost:80
                Ciphers aes256-ctr,aes128-ctr
                SetEnv LANG=C "TZ=UTC"

            Match user root
                User nobody
        """.trimIndent()
        val p = SshConfigImporter.parse(config, mapOf("~/.ssh/id_ed25519" to key.privateKey))
        // The all-hosts options become the folder's settings.
        val folder = p.groups.single()
        assertEquals("SSH config", folder.name)
        assertEquals(SshSettings(username = "admin", keepAliveInterval = 30), folder.ssh)
        val (bastion, web) = p.hosts
        assertEquals("10.0.0.1" to null, bastion.address to bastion.ssh)
        assertEquals("web.example.com", web.address)
        assertEquals(folder.id, web.groupId)
        val ssh = web.ssh!!
        assertEquals(2222, ssh.port)
        assertEquals(listOf(bastion.id), ssh.jumpHostIds)
        assertEquals(p.keys.single().id, ssh.keyId)
        assertEquals(key.fingerprint, p.keys.single().fingerprint)
        assertEquals(false, ssh.useAgent)
        assertEquals(listOf("aes256-ctr", "aes128-ctr"), ssh.algorithms!!.cipher)
        assertEquals(mapOf("LANG" to "C", "TZ" to "UTC"), ssh.env)
        val fwd = p.forwards.single()
        assertEquals(web.id, fwd.hostId)
        assertEquals(ForwardType.LOCAL, fwd.type)
        assertEquals("8080 → localhost:80", fwd.label)
        assertEquals(listOf("127.0.0.1", 8080, "localhost", 80), listOf(fwd.bindAddress, fwd.bindPort, fwd.destHost, fwd.destPort))
        assertEquals(listOf("Match user root is not evaluated; its settings were skipped."), p.warnings)

        // A forward list that the all-hosts block starts and a host block adds to reaches the host.
        val added = SshConfigImporter.parse("User admin\nLocalForward 9000 localhost:90\n\nHost db\n    LocalForward 8080 localhost:80", emptyMap())
        assertEquals(listOf(9000, 8080), added.forwards.map { it.bindPort })
    }

    @Test
    fun csvBecomesHostsInAGroupTree() {
        val csv = "Groups;Label;Tags;Hostname/IP;Protocol;Port;Username\n" +
            "Prod / Web;web1;a,b;10.0.0.5;ssh;2222;deploy\n" +
            "Prod>Web;web2;;10.0.0.6;;;\n" +
            "Lab;tn;;10.0.0.7;telnet;23;\n" +
            ";nohost;;;ssh;;\n" +
            ";desk;;10.0.0.8;rdp;;\n"
        val p = CsvImporter.parse(csv)
        assertEquals(listOf("Prod", "Web", "Lab"), p.groups.map { it.name })
        assertEquals(p.groups[0].id, p.groups[1].parentId)
        val (web1, web2, tn) = p.hosts
        assertEquals(listOf(p.groups[1].id, p.groups[1].id, p.groups[2].id), p.hosts.map { it.groupId })
        assertEquals(SshSettings(port = 2222, username = "deploy"), web1.ssh)
        assertEquals(listOf("a", "b"), web1.tags)
        assertEquals("csv", web1.source!!.type)
        assertEquals(null, web2.ssh)
        assertEquals(Protocol.TELNET, tn.protocol)
        assertEquals(TelnetSettings(port = 23), tn.telnet)
        assertEquals(
            listOf("Row 5: no address, skipped.", "Row 6: protocol \"rdp\" is not supported, skipped."),
            p.warnings,
        )
    }
}
