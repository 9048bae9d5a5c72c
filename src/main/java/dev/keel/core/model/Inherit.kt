/*
 * Resolves a host's effective connection settings by layering the host over its enclosing groups
 * over built-in defaults, and turns quick-connect lines into unsaved hosts. groupChain builds the
 * innermost-first chain of groups, and resolveHostSettings merges each section by encoding it to
 * JSON with keelJson and keeping only leaves that are not null or empty strings, so undefined
 * values fall through to outer levels. sshFieldOrigin applies the same defined-leaf test to report
 * which level supplies an ssh field. ftpPort uses that to decide whether the resolved ssh.port was
 * actually set or should fall back to the FTP default for the security mode.
 */
package dev.keel.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Default FTP settings: explicit TLS, UTF-8. */
val DEFAULT_FTP_SETTINGS: FtpSettings =
    FtpSettings(FtpSecurity.EXPLICIT, true, "utf-8")

/**
 * Core default values for a host. Every resolved section starts from
 * these and is overridden by the defined leaves of the host and its groups.
 */
val DEFAULT_HOST_SETTINGS: ResolvedSettings = ResolvedSettings(
    protocol = Protocol.SSH,
    logSessions = false,
    ssh = SshSettings(
        22, null, null, null, null, true, null, null, null, null,
        30, 20, null, null, null, "utf-8", true, null, null, true,
    ),
    mosh = MoshSettings("mosh", "mosh-server"),
    telnet = TelnetSettings(23),
    serial = SerialSettings(
        null, 115200, 8, 1.0, "none", "none", null, "cr",
    ),
    local = LocalSettings(),
    terminal = TerminalAppearance(),
    ftp = DEFAULT_FTP_SETTINGS,
)

/** The default FTP control port for a security mode: 990 for implicit TLS, otherwise 21. */
fun ftpDefaultPort(security: FtpSecurity): Int = if (security == FtpSecurity.IMPLICIT) 990 else 21

/**
 * The effective FTP control port: the resolved `ssh.port` when a port is
 * defined anywhere in the chain (host or an enclosing group), else the
 * default port for the resolved FTP security mode.
 */
fun ftpPort(host: Host, groups: Collection<Group>, settings: ResolvedSettings = resolveHostSettings(host, groups)): Int {
    // With no level defining ssh.port, the merged port is only the SSH default from
    // DEFAULT_HOST_SETTINGS, so it is replaced by 21 or 990.
    if (sshFieldOrigin("port", host, groups) == FieldOrigin.Default) return ftpDefaultPort(settings.ftpSecurity)
    return settings.ssh.port ?: ftpDefaultPort(settings.ftpSecurity)
}

/**
 * A host's enclosing-group chain (innermost first), skipping deleted
 * groups and stopping at the first repeated group id.
 */
fun groupChain(groupId: String?, groups: Collection<Group>): List<Group> {
    // A deleted group is dropped from the lookup, so the chain ends there just as at an unknown
    // id; associateBy keeps the last group for a repeated id.
    val lookup = groups.filterNot { it.deleted == true }.associateBy { it.id }
    val chain = mutableListOf<Group>()
    val seen = mutableSetOf<String>()
    var cursor: Group? = groupId?.let { lookup[it] }
    // seen.add returns false on a repeat, which ends the walk on a parent cycle; A→B→A yields [A,
    // B].
    while (cursor != null && seen.add(cursor.id)) {
        chain.add(cursor)
        cursor = cursor.parentId?.let { lookup[it] }
    }
    return chain
}

/**
 * The defined leaves of one serialized section, or empty when the whole
 * section is absent. JSON nulls and empty strings count as undefined.
 */
private fun definedOnly(o: JsonObject?): Map<String, JsonElement> {
    if (o == null) return emptyMap()
    // Empty strings are treated like nulls, so a blank field at one level inherits from outer
    // levels instead of overriding them with a blank.
    return o
        .filter { it.value !is JsonNull && !(it.value is JsonPrimitive && (it.value as JsonPrimitive).isString && (it.value as JsonPrimitive).content.isEmpty()) }
        .toMap(LinkedHashMap())
}

/** Merges one section through its serializer: defined-only leaves over the
 *  default, applied from the outermost level inward so earlier levels win. */
private fun <T> mergeSection(ser: KSerializer<T>, o: T, levels: List<T?>): T {
    // The default is filtered too, so a null default leaf is simply absent from the merged object
    // before decoding.
    val base = keelJson.encodeToJsonElement(ser, o).let { definedOnly(it as JsonObject) }
    val merged = base.toMutableMap()
    // Reversed so the outermost group is applied first and the host last; putAll replaces per key,
    // so a group's port 2222 and the host's user "root" both survive.
    for (level in levels.asReversed()) {
        if (level != null) merged.putAll(definedOnly(keelJson.encodeToJsonElement(ser, level) as JsonObject))
    }
    return keelJson.decodeFromJsonElement(ser, JsonObject(merged))
}

/**
 * Resolve one host: merge its sections across the enclosing chain
 * (host, innermost group, outward), defined-only, inner levels
 * overriding. Protocol selection takes the first level with a set
 * protocol; logging takes the first defined boolean.
 */
fun resolveHostSettings(host: Host, groups: Collection<Group>): ResolvedSettings {
    // Levels innermost-first: host itself, then its own nearest group outward.
    val levels: List<HostSettingsLevel> = listOf(host) + groupChain(host.groupId, groups)

    // A level with only an unrecognised protocol still claims the slot: outer protocols are
    // ignored, protocol falls back to SSH and unknownProtocol keeps the raw value.
    val protocolLevel = levels.firstOrNull { it.protocol != null || it.unknownProtocol != null }
    val protocol = protocolLevel?.protocol ?: DEFAULT_HOST_SETTINGS.protocol
    val unknownProtocol = protocolLevel?.takeIf { it.protocol == null }?.unknownProtocol

    // Same first-claim rule for FTP security, but only the unknown value is taken here; a
    // recognised mode reaches the result through mergedFtp.
    val sec = levels.firstOrNull { it.ftp?.security != null || it.unknownFtpSecurity != null }
    val unknownFtpSecurity = sec?.unknownFtpSecurity

    // The unknown proxy type comes from the first level whose ssh block sets a proxy, so a level
    // carrying only an unknown type is passed over.
    val proxy = levels.firstOrNull { it.ssh?.proxy != null }
    val unknownProxyType = proxy?.unknownProxyType

    // The first non-null value wins, so a host's false overrides a group's true.
    val logSessions = levels.firstNotNullOfOrNull { it.logSessions }
        ?: DEFAULT_HOST_SETTINGS.logSessions

    // levels keeps innermost-first order here; mergeSection reverses it itself.
    val mergedSsh = mergeSection(SshSettings.serializer(), DEFAULT_HOST_SETTINGS.ssh, levels.map { it.ssh })
    val mergedMosh = mergeSection(MoshSettings.serializer(), DEFAULT_HOST_SETTINGS.mosh, levels.map { it.mosh })
    val mergedTelnet = mergeSection(TelnetSettings.serializer(), DEFAULT_HOST_SETTINGS.telnet, levels.map { it.telnet })
    val mergedSerial = mergeSection(SerialSettings.serializer(), DEFAULT_HOST_SETTINGS.serial, levels.map { it.serial })
    val mergedLocal = mergeSection(LocalSettings.serializer(), DEFAULT_HOST_SETTINGS.local, levels.map { it.local })
    val mergedTerminal = mergeSection(TerminalAppearance.serializer(), DEFAULT_HOST_SETTINGS.terminal, levels.map { it.terminal })
    val mergedFtp = mergeSection(FtpSettings.serializer(), DEFAULT_HOST_SETTINGS.ftp, levels.map { it.ftp })

    return ResolvedSettings(
        protocol = protocol,
        logSessions = logSessions,
        ssh = mergedSsh,
        mosh = mergedMosh,
        telnet = mergedTelnet,
        serial = mergedSerial,
        local = mergedLocal,
        terminal = mergedTerminal,
        ftp = mergedFtp,
        unknownProtocol = unknownProtocol,
        unknownFtpSecurity = unknownFtpSecurity,
        unknownProxyType = unknownProxyType,
    )
}

/**
 * Where a direct `ssh.<field>` value comes from after layering: the host
 * itself, the nearest group in its chain that defines it, or the default.
 */
fun sshFieldOrigin(field: String, host: Host, groups: Collection<Group>): FieldOrigin {
    // Mirrors the filter in definedOnly for a single key; field must be the serialized key name,
    // and a name the serializer does not emit reads as undefined.
    fun defined(block: SshSettings?): Boolean {
        if (block == null) return false
        val leaf = keelJson.encodeToJsonElement(SshSettings.serializer(), block)
            .let { (it as JsonObject)[field] }
        return leaf != null && leaf !is JsonNull && !(leaf is JsonPrimitive && leaf.isString && leaf.content.isEmpty())
    }
    // Host first, then groups from innermost outward, which matches the precedence that
    // mergeSection produces.
    if (defined(host.ssh)) return FieldOrigin.Host
    for (g in groupChain(host.groupId, groups)) {
        if (defined(g.ssh)) return FieldOrigin.FromGroup(g)
    }
    return FieldOrigin.Default
}

/** Parses a quick-connect line such as
 *  `ssh [user@]host[:port] [-p port]`, `ssh://user@host` or
 *  `user@[addr]:port`. Returns null for blank input or an empty host. */
fun parseQuickConnect(input: String): QuickConnect? {
    var rest = input.trim()
    if (rest.isEmpty()) return null
    // -p port anywhere in the line
    val pMatch = Regex("""\s-p\s*(\d+)""").find(rest)
    // The flag needs whitespace before it; "ssh host -p 2222" gives suffixPort 2222 and leaves
    // "ssh host" plus spaces.
    val suffixPort = pMatch?.groupValues?.get(1)?.toIntOrNull()
    if (pMatch != null) rest = rest.replaceFirst(pMatch.value, " ")
    // optional leading `ssh` command and `ssh://` scheme
    rest = rest.replaceFirst(Regex("""^ssh\s+"""), "").trim()
    // Only the first whitespace-separated token is parsed; anything after it is ignored.
    val token = rest.split(Regex("""\s+"""))[0].removePrefix("ssh://")
    // lastIndexOf keeps an '@' inside the user part; with at == 0 the leading '@' stays in the
    // host and user is null.
    val at = token.lastIndexOf('@')
    val user = if (at > 0) token.substring(0, at) else null
    val hostPort = if (at > 0) token.substring(at + 1) else token
    // Bracketed [addr] with an optional :port
    val bracket = Regex("""^\[([^\]]+)](?::(\d+))?$""").matchEntire(hostPort)
    if (bracket != null) {
        // A port inside the bracket form beats -p, so "[::1]:2200 -p 22" gives port 2200.
        val port = bracket.groupValues[2].ifEmpty { null }?.let { it.toIntOrNull() ?: return null } ?: suffixPort
        return QuickConnect(user, bracket.groupValues[1], port)
    }
    // host:port
    val colon = Regex("""^([^:]+):(\d+)$""").matchEntire(hostPort)
    // This form ignores suffixPort; a bare "::1" matches neither pattern and is returned whole as
    // the host.
    if (colon != null) return QuickConnect(user, colon.groupValues[1], colon.groupValues[2].toIntOrNull() ?: return null)
    // For example "user@" leaves nothing after the '@', so there is no host.
    if (hostPort.isEmpty()) return null
    return QuickConnect(user, hostPort, suffixPort)
}

/** The quick-connect line as a new, unsaved Host. */
fun QuickConnect.toHost(): Host {
    // An ssh block is created only when a user or port was given, so a bare address inherits every
    // ssh setting; the label omits the port.
    return Host(
        label = (if (username != null) "$username@" else "") + address,
        address = address,
        ssh = if (username != null || port != null)
            SshSettings(port, username) else null,
    )
}
