/*
 * The vault's JSON codec: an entity row written through keelJson and JsJson reads back the same,
 * in JavaScript's number form, and the canonical form sorts keys at every depth.
 */
package dev.keel.core.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * Each case builds a row with EntityCodec, turns it into text with JsJson or parses it back with
 * keelJson, and checks the exact text or the value that comes back.
 */
class KeelJsonTest {
    /**
     * The fixture sets stopBits to the double 1.0 and leaves other fields unset, so the written
     * text shows both whole-number output and the omission of nulls.
     */
    private val host = Host(
        id = "h1", label = "db", address = "10.0.0.5", createdAt = 1, updatedAt = 2,
        protocol = Protocol.SERIAL,
        serial = SerialSettings(baudRate = 9600, stopBits = 1.0, parity = "none"),
        local = LocalSettings(shell = "/bin/sh", args = listOf("-l")),
    )

    @Test
    fun entityRoundTripsThroughTheVaultText() {
        val row = EntityCodec.encode(host)
        val text = JsJson.stringify(row)
        // id and kind first, numbers as JavaScript writes them, nulls left out
        assertEquals(true, text.startsWith("{\"id\":\"h1\",\"kind\":\"host\","))
        // stopBits 1.0 has to come out as 1, the way JavaScript prints a whole double.
        assertEquals(true, text.contains("\"serial\":{\"baudRate\":9600,\"stopBits\":1,\"parity\":\"none\"}"))
        assertEquals(false, text.contains("null"))
        val back = EntityCodec.decode(keelJson.parseToJsonElement(text) as JsonObject, "personal")
        // Decoding stamps the vault id it is given, so the result equals the original host with
        // only vaultId changed.
        assertEquals(host.copy(vaultId = "personal"), back)
    }

    @Test
    fun unknownKeysAndEnumValuesAreKeptAside() {
        val row = buildJsonObject {
            // "rdp" is not a Protocol entry and "future" is no known key; decoding must still
            // succeed.
            put("id", "h2"); put("kind", "host"); put("address", "a"); put("protocol", "rdp"); put("future", 1)
        }
        val back = EntityCodec.decode(row, "personal") as Host
        assertNull(back.protocol)
        assertEquals("rdp", back.unknownProtocol)
    }

    @Test
    fun canonicalSortsKeysAndWritesNumbersAndStringsAsJavaScript() {
        val o = buildJsonObject {
            // The values sit on both sides of JavaScript's exponent limits: 1.5e21 is at least
            // 1e21 and becomes 1.5e+21, 1e-7 is below 1e-6 and keeps its exponent, and 0.000001
            // and 100.0 print as plain decimals.
            put("b", 1.5e21); put("a", buildJsonObject { put("z", 0.000001); put("y", 1e-7); put("x", 100.0) })
            put("\u00e9", "tab\tquote\"\u0001")
        }
        assertEquals(
            "{\"a\":{\"x\":100,\"y\":1e-7,\"z\":0.000001},\"b\":1.5e+21,\"\u00e9\":\"tab\\tquote\\\"\\u0001\"}",
            JsJson.canonical(o),
        )
        // normalizeNumbers turns the double 12.0 into the same primitive that the integer 12
        // gives.
        assertEquals(JsonPrimitive(12).toString(), JsJson.normalizeNumbers(JsonPrimitive(12.0)).toString())
    }
}
