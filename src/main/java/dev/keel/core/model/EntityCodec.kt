/*
 * Turns raw JSON vault rows into typed entities and back, and builds the small maps used for edits
 * and deletes. A row is decoded by looking up its kind's serializer. Any unrecognized enum-like
 * wire values are copied into the entity's `unknown*` fields, labels are given defaults, and the
 * result is bound to a vault. Writing goes the other way: `encode` puts `id` and `kind` first, and
 * `applyEdit` merges the encoded edit back over the stored row. That merge keeps any fields the
 * typed model does not know about.
 */
package dev.keel.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Converts between raw JSON entity maps (`Map<String, JsonElement>`) and typed
 * [VaultEntity] values, and provides the small map helpers used for edits and deletes.
 */
internal object EntityCodec {
    /** The entity id, or null if absent or not a string. */
    fun id(o: JsonObject): String? = (o["id"] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /** The entity kind wire name (the codec's `kind` discriminant). */
    fun kindName(o: JsonObject): String? = (o["kind"] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /** `updatedAt` as an epoch-ms `Long`, or `null` if absent/non-numeric. */
    fun updatedAt(o: JsonObject): Long? {
        // A missing field, or a non-primitive such as an object or array, gives null.
        val p = o["updatedAt"] as? JsonPrimitive ?: return null
        // Integral content is read directly. Anything else is parsed as a double and truncated
        // toward zero, so 1699999999999.9 gives 1699999999999.
        return p.longOrNull ?: p.contentOrNull?.toDoubleOrNull()?.toLong()
    }

    /** Tombstoned rows carry `"deleted": true`. */
    fun isDeleted(o: JsonObject): Boolean = (o["deleted"] as? JsonPrimitive)?.contentOrNull == "true"

    /**
     * Decode one entity and bind it to [vaultId]. Returns `null` for a row whose kind
     * the codec doesn't recognize, whose id is missing or empty, or that fails to decode.
     */
    fun decode(o: JsonObject, vaultId: String): VaultEntity? {
        // An unrecognized or missing kind drops the row instead of failing the whole load.
        val kind = EntityKind.fromWire(kindName(o)) ?: return null
        // Both a missing id and an empty-string id reject the row before any decoding is
        // attempted.
        if (id(o).isNullOrEmpty()) return null
        // `runCatching` swallows any serializer exception, so a malformed row also just yields
        // null.
        val e = runCatching { keelJson.decodeFromJsonElement(serializerFor(kind), o) }
            .getOrNull() ?: return null
        // Unknown values are read from the raw row before `normalize` fills defaults, and the
        // vault id is applied last.
        return withVault(normalize(flagUnknownProtocol(e, o)), vaultId)
    }

    /** Wire values the typed model recognizes. */
    private val FTP_SECURITY_WIRE = setOf("explicit", "implicit", "none")
    /**
     * Only these proxy types count as recognized; any other value is kept as
     * `unknownSshProxyType`.
     */
    private val SSH_PROXY_TYPE_WIRE = setOf("none", "socks5", "socks4", "http", "command")
    /**
     * The forward `type` is checked against this set only for `PortForward` rows.
     */
    private val PORT_FORWARD_TYPE_WIRE = setOf("local", "remote", "dynamic")

    /**
     * Records an unrecognized `protocol`, `ftp.security`, `ssh.proxy.type` or forward `type`
     * value from the raw row in the entity's `unknown*` fields, so it isn't lost when the
     * entity is written back.
     */
    private fun flagUnknownProtocol(e: VaultEntity, o: JsonObject): VaultEntity {
        // These three values are computed for every kind, but only the `Host` and `Group` branches
        // use them.
        val protocol = unknownValue(o["protocol"], Protocol.WIRE)
        val ftpSecurity = unknownValue((o["ftp"] as? JsonObject)?.get("security"), FTP_SECURITY_WIRE)
        val sshProxyType = unknownValue(((o["ssh"] as? JsonObject)?.get("proxy") as? JsonObject)?.get("type"), SSH_PROXY_TYPE_WIRE)
        // Kinds other than `Host`, `Group` and `PortForward` return the entity untouched.
        return when (e) {
            // The protocol is only flagged when the typed model didn't parse one.
            is Host -> e.copy(
                unknownProtocol = protocol.takeIf { e.protocol == null },
                unknownFtpSecurity = ftpSecurity, unknownProxyType = sshProxyType,
            )
            is Group -> e.copy(
                unknownProtocol = protocol.takeIf { e.protocol == null },
                unknownFtpSecurity = ftpSecurity, unknownProxyType = sshProxyType,
            )
            is PortForward -> e.copy(unknownType = unknownValue(o["type"], PORT_FORWARD_TYPE_WIRE))
            else -> e
        }
    }

    /** The `unknown*` sink value, or null when it's absent, null, or a recognized wire value. */
    private fun unknownValue(raw: JsonElement?, known: Set<String>): String? {
        if (raw == null || raw is JsonNull) return null
        // A non-string value falls back to its JSON text, so a number 22 becomes "22" and is
        // recorded as unknown.
        val s = (raw as? JsonPrimitive)?.takeIf { it.isString }?.content ?: raw.toString()
        return if (s in known) null else s
    }

    /**
     * An entity's JSON map. The explicit `id` and the `kind` property (the codec's
     * type discriminant) come first, followed by the rest of the serialized fields.
     */
    fun encode(e: VaultEntity): JsonObject {
        // The unchecked cast relies on `e.kind` selecting the serializer for `e`'s own class.
        @Suppress("UNCHECKED_CAST")
        val serializer = serializerFor(e.kind) as KSerializer<VaultEntity>
        val encoded = keelJson.encodeToJsonElement(serializer, e)
        // The cast throws if the serializer produces something other than a JSON object.
        val top = encoded as JsonObject
        val out = LinkedHashMap<String, JsonElement>()
        out["id"] = JsonPrimitive(e.id)
        out["kind"] = JsonPrimitive(e.kind.wire)
        // `id` is skipped because it was already written. A serialized `kind` overwrites the value
        // but keeps the second position, since a `LinkedHashMap` does not reorder a key it already
        // holds.
        for ((k, v) in top) if (k != "id") out[k] = v
        // An unrecognized protocol is written back as read, so a copy of the host keeps it.
        if (e is HostSettingsLevel && e.protocol == null) e.unknownProtocol?.let { out["protocol"] = JsonPrimitive(it) }
        return JsJson.normalizeNumbers(JsonObject(out)) as JsonObject
    }

    /**
     * Encodes [edited] and merges it over [original], keeping fields of the original
     * row that the typed model doesn't carry.
     */
    fun applyEdit(original: JsonObject?, edited: VaultEntity): JsonObject {
        // With no stored row there is nothing to preserve, so the plain encoding is returned.
        val mapped = encode(edited)
        if (original == null) return mapped
        // The vault id passed here does not matter, because the decoded entity is only re-encoded
        // as a baseline.
        val originalEntity = decode(original, "")

        // The baseline is what the typed model would write for the unedited row, so comparing it
        // with the edit shows which keys the user changed. If the original cannot be decoded, the
        // baseline is empty. In that case, keys the edit also writes take the edited value, and
        // all other original keys are kept.
        val baseline = if (originalEntity == null) JsonObject(emptyMap()) else encode(originalEntity)
        // Example: the original is {label:"x", extra:1}, the baseline is {label:"x"} and the edit
        // is {label:"y"}. The result is {label:"y", extra:1}.
        return merge3(original, baseline, mapped)
    }

    /**
     * Three-way JSON merge: keys the typed side left unchanged against the baseline keep
     * the original value, changed nested objects merge recursively, and new typed keys are added.
     */
    private fun merge3(
        original: JsonObject,
        baseline: JsonObject,
        typed: JsonObject,
    ): JsonObject {
        val out = LinkedHashMap<String, JsonElement>()
        // Iterating the original first keeps its key order in the output.
        for ((key, originalValue) in original) {
            val baselineValue = baseline[key]
            val typedValue = typed[key]
            when {
                // An unchanged key keeps the original value. This includes keys unknown to the
                // model, which are null on both typed sides.
                typedValue == baselineValue -> out[key] = originalValue
                // The baseline had this key but the edit no longer writes it, so the key is
                // dropped from the output.
                typedValue == null -> {}
                // A nested object is merged only when all three sides are objects; otherwise the
                // edited value replaces it whole.
                typedValue is JsonObject && baselineValue is JsonObject && originalValue is JsonObject ->
                    out[key] = merge3(originalValue, baselineValue, typedValue)
                else -> out[key] = typedValue
            }
        }
        // Keys introduced by the edit are appended after all of the original keys.
        for ((key, typedValue) in typed) {
            if (key !in original) out[key] = typedValue
        }
        return JsonObject(out)
    }

    /**
     * Fills empty labels and the forward bind address with defaults. Deleted entities,
     * known hosts and tombstones pass through unchanged.
     */
    fun normalize(e: VaultEntity): VaultEntity {
        // A `deleted == true` entity keeps its empty labels. For example, a forward with an empty
        // label, type `LOCAL` and `bindPort` 8080 gets the label "local 8080". A host with no
        // label falls back to its address before using the placeholder.
        if (e.deleted == true) return e
        return when (e) {
            is Host -> e.copy(
                label = e.label.ifEmpty { e.address.ifEmpty { "Untitled host" } },
            )
            is Group -> if (e.name.isEmpty()) e.copy(name = "Untitled group") else e
            is Identity -> if (e.label.isEmpty()) e.copy(label = e.username.ifEmpty { "Untitled identity" }) else e
            is SshKey -> if (e.label.isEmpty()) e.copy(label = "Untitled key") else e
            is Snippet -> if (e.label.isEmpty()) e.copy(label = "Untitled snippet") else e
            is PortForward -> e.copy(
                bindAddress = e.bindAddress.ifEmpty { "127.0.0.1" },
                label = e.label.ifEmpty { "${e.type.name.lowercase()} ${e.bindPort}".trim() },
            )
            is Workspace -> if (e.label.isEmpty()) e.copy(label = "Untitled workspace") else e
            is KnownHost, is Tombstone -> e
        }
    }

    /**
     * This `when` has no `Tombstone` branch, so tombstones can never be produced by `decode`. A
     * new `EntityKind` needs a branch here.
     */
    private fun serializerFor(kind: EntityKind): KSerializer<out VaultEntity> = when (kind) {
        EntityKind.HOST -> Host.serializer()
        EntityKind.GROUP -> Group.serializer()
        EntityKind.IDENTITY -> Identity.serializer()
        EntityKind.KEY -> SshKey.serializer()
        EntityKind.SNIPPET -> Snippet.serializer()
        EntityKind.FORWARD -> PortForward.serializer()
        EntityKind.KNOWN_HOST -> KnownHost.serializer()
        EntityKind.WORKSPACE -> Workspace.serializer()
    }

    /** A fresh copy of [e] bound to [vaultId] (clock fields untouched). */
    fun withVault(e: VaultEntity, vaultId: String): VaultEntity = when (e) {
        is Host -> e.copy(vaultId = vaultId)
        is Group -> e.copy(vaultId = vaultId)
        is Identity -> e.copy(vaultId = vaultId)
        is SshKey -> e.copy(vaultId = vaultId)
        is Snippet -> e.copy(vaultId = vaultId)
        is PortForward -> e.copy(vaultId = vaultId)
        is KnownHost -> e.copy(vaultId = vaultId)
        is Workspace -> e.copy(vaultId = vaultId)
        is Tombstone -> e.copy(vaultId = vaultId)
    }

    /** A fresh copy of [e] carrying the given id, vault and clock values. */
    fun withClock(e: VaultEntity, id: String, vaultId: String, createdAt: Long, updatedAt: Long): VaultEntity = when (e) {
        is Host -> e.copy(id = id, vaultId = vaultId, createdAt = createdAt, updatedAt = updatedAt)
        is Group -> e.copy(id = id, vaultId = vaultId, createdAt = createdAt, updatedAt = updatedAt)
        is Identity -> e.copy(id = id, vaultId = vaultId, createdAt = createdAt, updatedAt = updatedAt)
        is SshKey -> e.copy(id = id, vaultId = vaultId, createdAt = createdAt, updatedAt = updatedAt)
        is Snippet -> e.copy(id = id, vaultId = vaultId, createdAt = createdAt, updatedAt = updatedAt)
        is PortForward -> e.copy(id = id, vaultId = vaultId, createdAt = createdAt, updatedAt = updatedAt)
        is KnownHost -> e.copy(id = id, vaultId = vaultId, createdAt = createdAt, updatedAt = updatedAt)
        is Workspace -> e.copy(id = id, vaultId = vaultId, createdAt = createdAt, updatedAt = updatedAt)
        is Tombstone -> e.copy(id = id, vaultId = vaultId, createdAt = createdAt, updatedAt = updatedAt)
    }

    /** A plain string property, fully decoded, or null if absent/non-string. */
    fun str(o: JsonObject, key: String): String? =
        (o[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * The tombstone map for a delete: `id`, `kind` and `createdAt` from [o] (`createdAt`
     * falls back to [updatedAt]), plus [updatedAt] and `deleted: true`.
     */
    fun tombstone(o: JsonObject, updatedAt: Long): JsonObject = linkedMapOf<String, JsonElement>(
        "id" to (o["id"] ?: JsonNull),
        "kind" to (o["kind"] ?: JsonNull),
        "createdAt" to (o["createdAt"] ?: JsonPrimitive(updatedAt)),
        "updatedAt" to JsonPrimitive(updatedAt),
        "deleted" to JsonPrimitive(true),
    ).let { JsonObject(it) }

    /** The primitive content of [key], or null if absent, JSON null, or not a primitive. */
    internal fun prim(o: JsonObject, key: String): String? = try { o[key]?.jsonPrimitive?.contentOrNull } catch (t: Throwable) { null }

    /** Return [o] with its `updatedAt` advanced to [updatedAt]. */
    fun withUpdatedAt(o: JsonObject, updatedAt: Long): JsonObject {
        // The copy leaves [o] unchanged. An existing `updatedAt` keeps its position, and a missing
        // one is appended at the end.
        val out = LinkedHashMap<String, JsonElement>(o)
        out["updatedAt"] = JsonPrimitive(updatedAt)
        return JsonObject(out)
    }
}
