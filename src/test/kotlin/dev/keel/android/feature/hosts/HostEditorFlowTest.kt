/*
 * The host editor from the app's start: New host refuses an empty address, then saves what is
 * typed in its sections (general, tags, colour, SSH connection and password, proxy, session,
 * startup snippet, environment, algorithms, terminal, logs); the row's menu edits the host and
 * duplicates it (the copy gets a jump host and becomes a Telnet host, then a serial one after
 * Detect); an FTP host keeps its security and passive mode; a duplicate of a host whose protocol
 * this version doesn't know keeps that protocol.
 */
package dev.keel.android.feature.hosts

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import dev.keel.android.KeelTestRunner
import dev.keel.android.MainActivity
import dev.keel.android.createVault
import dev.keel.android.container
import dev.keel.android.waitForText
import dev.keel.core.model.FtpSecurity
import dev.keel.core.model.FtpSettings
import dev.keel.core.model.Protocol
import dev.keel.core.model.ProxyType
import dev.keel.core.model.Snippet
import dev.keel.core.vault.ChangeSource
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(KeelTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class HostEditorFlowTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun newHostSavesEachSectionThenEditAndDuplicate() {
        rule.createVault()
        val snippet = runBlocking { rule.container.vault.upsert(Snippet(label = "Uptime", script = "uptime")) }

        rule.tap("New host")
        rule.waitForText("Connection")
        rule.tap("Save")
        rule.waitForText("Enter a hostname or IP address.")
        assertTrue(rule.hosts.isEmpty())

        rule.type("Label", "web")
        rule.type("Address", "10.0.0.5")
        rule.type("Tags", "prod db ")
        rule.tapIcon("Teal")
        rule.type("Username", "deploy")
        rule.type("Port", "2222")
        rule.type("Password", "s3cret")
        rule.pick("Proxy type", "SOCKS5")
        rule.type("Proxy host", "proxy.lan")
        rule.type("Keep-alive (seconds)", "15")
        rule.pick("Startup snippet", "Uptime")
        rule.tap("Add variable")
        rule.type("Name", "LANG")
        rule.type("Value", "C.UTF-8")
        rule.tap("Post-quantum key exchange")
        rule.tap("Allow SHA-1 (old servers)")
        rule.tapIcon("Larger")
        rule.type("Notes", "rack 4")
        rule.tap("Record session logs")
        rule.tap("Save")

        val web = rule.waitForHosts { it.size == 1 }.single()
        rule.waitForText("deploy@10.0.0.5:2222")
        assertEquals("web", web.label)
        assertEquals("10.0.0.5", web.address)
        assertEquals(listOf("prod", "db"), web.tags)
        assertEquals("#5FB8C2", web.terminal?.color)
        assertEquals(15.0, web.terminal?.fontSize)
        assertEquals("rack 4", web.notes)
        assertEquals(true, web.logSessions)
        val ssh = web.ssh!!
        assertEquals(2222, ssh.port)
        assertEquals("deploy", ssh.username)
        assertEquals("s3cret", ssh.password)
        assertEquals(ProxyType.SOCKS5, ssh.proxy?.type)
        assertEquals("proxy.lan", ssh.proxy?.host)
        assertEquals(15, ssh.keepAliveInterval)
        assertEquals(snippet.id, ssh.startupSnippetId)
        assertEquals(mapOf("LANG" to "C.UTF-8"), ssh.env)
        assertEquals(false, ssh.pqKex)
        assertEquals(true, ssh.legacySha1)

        // Edit: the row's menu opens the saved host; a new label is saved onto the same host.
        rule.rowMenu("web", "Edit")
        rule.waitForText("Connection")
        rule.type("Label", "web-1")
        rule.tap("Save")
        rule.waitForHosts { it.singleOrNull()?.label == "web-1" }
        assertEquals(web.id, rule.hosts.single().id)

        // Duplicate: a new host seeded from web-1, routed through it, and switched to Telnet.
        rule.rowMenu("web-1", "Duplicate")
        rule.waitForText("web-1 copy")
        rule.tap("Add jump host")
        rule.inDialog("web-1")
        rule.tap("Telnet")
        rule.type("Port", "2323")
        rule.tap("Save")
        val copy = rule.waitForHosts { it.size == 2 }.single { it.id != web.id }
        assertEquals("web-1 copy", copy.label)
        assertEquals(Protocol.TELNET, copy.protocol)
        assertEquals(2323, copy.telnet?.port)
        assertEquals(listOf(web.id), copy.ssh?.jumpHostIds)
        rule.waitForText("telnet 10.0.0.5:2323")

        // Serial: Detect finds no adapter here and says so; the picked rate is saved.
        rule.waitGone("Host saved")
        rule.rowMenu("web-1 copy", "Edit")
        rule.tap("Serial")
        rule.pick("Baud rate", "9600")
        rule.tap("Detect")
        rule.waitForText("No USB serial adapter found. Connect one with an OTG cable.")
        rule.tap("Save")
        rule.waitForHosts { it.any { h -> h.id == copy.id && h.protocol == Protocol.SERIAL && h.serial?.baudRate == 9600 } }

        // FTP, from the top bar's menu: security and passive mode.
        rule.tapIcon("More")
        rule.tap("Generic SSH")
        rule.type("Address", "files.lan")
        rule.tap("FTP")
        rule.tap("Implicit TLS")
        rule.tap("Passive mode")
        rule.tap("Save")
        val ftp = rule.waitForHosts { it.size == 3 }.single { it.address == "files.lan" }
        assertEquals(Protocol.FTP, ftp.protocol)
        assertEquals(FtpSettings(security = FtpSecurity.IMPLICIT, passive = false), ftp.ftp)
    }

    @Test
    fun duplicateKeepsAnUnknownProtocol() {
        rule.createVault()
        // A row as a newer version stores it (through sync or import), with a protocol unknown here.
        val vault = rule.container.vault
        runBlocking {
            vault.replaceEntities("personal", vault.rawEntities("personal") + buildJsonObject {
                put("id", "desk-1"); put("kind", "host"); put("label", "desk"); put("address", "10.0.0.9"); put("protocol", "rdp")
            }, ChangeSource.IMPORT)
        }

        rule.rowMenu("desk", "Duplicate")
        rule.waitForText("desk copy")
        rule.tap("Save")
        val copy = rule.waitForHosts { it.size == 2 }.single { it.id != "desk-1" }
        assertEquals("desk copy", copy.label)
        assertEquals("rdp", copy.unknownProtocol)
    }
}
