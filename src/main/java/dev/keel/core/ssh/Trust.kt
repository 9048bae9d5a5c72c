/*
 * Flags settings from shared vaults that can expose this device or run local commands, and turns
 * each into a TrustItem. Each item carries a label, a detail, an attribution and a fingerprint.
 * The public entry points each read the shared-vault map first and return nothing when a setting
 * does not originate in a shared vault. Host-level checks walk the host and then its group chain,
 * and blame the nearest entity that sets the value. The fingerprint comes from hash over a small
 * JSON form of exactly the values shown, so the item's hash changes whenever any of those values
 * changes.
 */
package dev.keel.core.ssh

import dev.keel.core.model.EntityCodec
import dev.keel.core.model.ForwardType
import dev.keel.core.model.Group
import dev.keel.core.model.Host
import dev.keel.core.model.JsJson
import dev.keel.core.model.LocalSettings
import dev.keel.core.model.PortForward
import dev.keel.core.model.Protocol
import dev.keel.core.model.ProxyType
import dev.keel.core.model.VaultEntity
import dev.keel.core.model.VaultMeta
import dev.keel.core.model.VaultType
import dev.keel.core.model.groupChain
import dev.keel.core.model.keelJson
import dev.keel.core.model.resolveHostSettings
import dev.keel.core.vault.VaultStore
import java.security.MessageDigest
import java.text.DateFormat
import java.util.Date
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Trust-review risk detection. Which vault a setting comes from is resolved along the
 * host's inheritance chain ([resolveHostSettings]), so a host that only INHERITS a
 * dangerous value from a shared group is still caught.
 */
object Trust {
    /**
     * Matches only whole addresses: any 127.a.b.c, ::1 in short or full form, or localhost in any
     * case; brackets are stripped before matching.
     */
    private val LOOPBACK =
        Regex("^(127\\.\\d+\\.\\d+\\.\\d+|::1|localhost|0:0:0:0:0:0:0:1)$", RegexOption.IGNORE_CASE)

    /** sha256 `keel-trust/v1`: hex over `"keel-trust/v1\u0000" + field + "\u0000" +
     *  canonical(data)`.
     */
    fun hash(field: String, data: JsonElement): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // The NUL separators keep the field name and the canonical JSON apart, so the same data
        // under a different field gives a different digest.
        val bytes = digest.digest("keel-trust/v1\u0000$field\u0000${JsJson.canonical(data)}".toByteArray())
        // Each byte becomes two lowercase hex digits, so a SHA-256 result is always 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** Loopback bind address (LAN-invisible)? Empty = OpenSSH's loopback default. */
    fun isLoopback(addr: String?): Boolean =
        addr == null || addr.isBlank() ||
            LOOPBACK.matches(addr.trim().removePrefix("[").removeSuffix("]"))

    /** Reverse tunnels always (they reach INTO this device no matter the bind); local
     *  or dynamic forwards only past a non-loopback bind. */
    fun forwardIsRisky(f: PortForward): Boolean =
        f.type == ForwardType.REMOTE || !isLoopback(f.bindAddress)

    /** Shared (source-controlled) vaults by id. */
    private fun sharedVaults(store: VaultStore): Map<String, VaultMeta> = runCatching {
        // If the store throws, the map is empty, and every check below then returns no items.
        store.vaults().filter { it.type == VaultType.SHARED }.associateBy { it.id }
    }.getOrDefault(emptyMap())

    /** "From host … in the shared vault … by who, when" — attribution comes from the
     *  record's raw `editedBy` and its `updatedAt`. */
    private fun describe(store: VaultStore, rec: VaultEntity, vault: VaultMeta): String {
        val kind = when (rec) {
            is Group -> """group "${rec.name}""""
            is Host -> """host "${rec.label}""""
            is PortForward -> """port forward "${rec.label}""""
            else -> rec.kind.wire
        }
        val who = runCatching {
            // Looks up the stored raw form of the record by id, because editedBy is read from
            // there rather than from the typed record; any failure leaves the attribution empty.
            store.rawEntities(vault.id).firstOrNull { EntityCodec.id(it) == rec.id }
        }.getOrNull()?.let { EntityCodec.str(it, "editedBy") }?.let { " by $it" }.orEmpty()
        // A zero or negative updatedAt omits the date; otherwise it is formatted in the default
        // locale with a medium date and a short time.
        val at = if (rec.updatedAt > 0) {
            " on " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(rec.updatedAt))
        } else ""
        return """From $kind in the shared vault "${vault.name}", last changed$who$at."""
    }

    /** JsonObject with only non-null entries, typed per the canonical hash form. */
    private fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(
        pairs.filter { it.second != null }.associate { (k, v) ->
            k to when (v) {
                is Number -> JsonPrimitive(v)
                is Boolean -> JsonPrimitive(v)
                is JsonElement -> v
                else -> JsonPrimitive(v.toString())
            }
        },
    )

    // ── Family 1: a host-bound port forward that opens the device to the network ──

    fun forwardItem(store: VaultStore, f: PortForward, hostAddress: String): TrustItem? {
        // Forwards from non-shared vaults never produce an item, whatever their bind.
        val vault = sharedVaults(store)[f.vaultId] ?: return null
        if (!forwardIsRisky(f)) return null
        val bind = f.bindAddress.ifEmpty { "127.0.0.1" }
        // Null fields are dropped by obj, and hostAddress is included, so the same forward used
        // via two hosts hashes differently.
        val data = obj(
            "type" to f.type.name.lowercase(),
            "bindAddress" to bind,
            "bindPort" to f.bindPort,
            "destHost" to f.destHost,
            "destPort" to f.destPort,
            "host" to hostAddress,
        )
        val detail = when (f.type) {
            ForwardType.REMOTE -> "$hostAddress listens on $bind:${f.bindPort} and connects to " +
                "${f.destHost}:${f.destPort} from this device"

            ForwardType.LOCAL -> "Listens on $bind:${f.bindPort} (reachable from your network) " +
                "and forwards to ${f.destHost}:${f.destPort} via $hostAddress"

            ForwardType.DYNAMIC -> "Listens on $bind:${f.bindPort} (reachable from your network) " +
                "as a SOCKS proxy via $hostAddress"
        }
        val label = if (f.type == ForwardType.REMOTE) "Remote port forward into this device"
        else "Port forward open to your network"
        return TrustItem("forward", label, detail, describe(store, f, vault), hash("forward", data))
    }

    // ── Family 2: a local-program host / proxy command from a shared vault ──

    fun hostItems(store: VaultStore, host: Host): List<TrustItem> {
        val shared = sharedVaults(store)
        if (shared.isEmpty()) return emptyList()
        val groups = runCatching { store.groups() }.getOrDefault(emptyList())
        val chain = listOf<VaultEntity>(host) + groupChain(host.groupId, groups)
        // The chain is used only for attribution; the effective values come from
        // resolveHostSettings over the same groups.
        val resolved = resolveHostSettings(host, groups)
        val isLocal = resolved.protocol == Protocol.LOCAL
        val out = mutableListOf<TrustItem>()

        // Local-program command: path + args (+cwd, env). The whole LocalSettings is
        // hashed, so flipping only cwd/env re-prompts too.
        fun origin(pick: (VaultEntity) -> Any?): Pair<VaultEntity, VaultMeta>? {
            // Walks the chain host first and takes the first entity whose picked value is neither
            // null nor an empty string; that entity must itself be in a shared vault, and a shared
            // group further up does not count.
            val rec = chain.firstOrNull { pick(it).let { v -> v != null && v != "" } } ?: return null
            val vault = shared[rec.vaultId] ?: return null
            return rec to vault
        }

        if (isLocal) {
            // Blames whoever set the LOCAL protocol first, and falls back to whoever set local
            // settings.
            val local = origin { (it as? Host)?.protocol ?: (it as? Group)?.protocol }
                ?: origin { (it as? Host)?.local ?: (it as? Group)?.local }
            local?.let { (rec, vault) ->
                val settings = resolved.local
                out += TrustItem(
                    "local", "Local program (runs on this device)",
                    describeLocal(settings), describe(store, rec, vault),
                    hash("local", keelJson.encodeToJsonElement(LocalSettings.serializer(), settings)),
                )
            }
        }
        // ProxyCommand runs a shell command on this device when opening a socket.
        val proxyCmd = resolved.ssh.proxy?.takeIf { it.type == ProxyType.COMMAND }?.command
        if (proxyCmd != null) {
            // Attribution goes to the nearest entity that sets any proxy, and the command shown is
            // the resolved one.
            origin { (it as? Host)?.ssh?.proxy ?: (it as? Group)?.ssh?.proxy }?.let { (rec, vault) ->
                out += TrustItem(
                    "proxyCommand", "Proxy command (runs on this device)",
                    proxyCmd, describe(store, rec, vault),
                    hash("proxyCommand", JsonPrimitive(proxyCmd)),
                )
            }
        }
        return out
    }

    // ── Family 3: a host's effective settings allow SHA-1 ──

    fun sha1Item(store: VaultStore, host: Host, address: String, port: Int): TrustItem? {
        val shared = sharedVaults(store)
        if (shared.isEmpty()) return null
        val groups = runCatching { store.groups() }.getOrDefault(emptyList())
        val chain = listOf<VaultEntity>(host) + groupChain(host.groupId, groups)
        // The nearest explicit legacySha1 wins, so a host set to false hides a group set to true.
        val rec = chain.firstOrNull { (it as? Host)?.ssh?.legacySha1 != null || (it as? Group)?.ssh?.legacySha1 != null }
            ?: return null
        val ssh = (rec as? Host)?.ssh ?: (rec as? Group)?.ssh
        // Example: host legacySha1=null and group legacySha1=true leads to the group; if that
        // group is shared, one item is hashed over address and port.
        if (ssh?.legacySha1 != true) return null
        val vault = shared[rec.vaultId] ?: return null
        return TrustItem(
            "legacySha1",
            "Allow SHA-1 (weaker protection for this connection, for old servers)",
            "$address:$port", describe(store, rec, vault),
            hash("legacySha1", obj("address" to address, "port" to port)),
        )
    }

    fun describeLocal(l: LocalSettings): String {
        // The first line is the shell, or "(default shell)" when none is set, followed by the
        // args. For example, a null shell with args ["-l"] gives "(default shell) -l".
        val lines = mutableListOf((listOf(l.shell ?: "(default shell)") + (l.args ?: emptyList())).joinToString(" "))
        l.cwd?.let { lines += "in $it" }
        // Each env entry gets its own k=v line, in the map's iteration order.
        l.env?.forEach { (k, v) -> lines += "$k=$v" }
        return lines.joinToString("\n")
    }
}
