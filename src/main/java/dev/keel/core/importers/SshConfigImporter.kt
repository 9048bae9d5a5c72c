package dev.keel.core.importers

import dev.keel.core.KeelException
import dev.keel.core.PassphraseRequiredException
import dev.keel.core.keys.KnownHosts
import dev.keel.core.keys.SshKeys
import dev.keel.core.model.Algorithms
import dev.keel.core.model.ForwardType
import dev.keel.core.model.Host
import dev.keel.core.model.HostSource
import dev.keel.core.model.PortForward
import dev.keel.core.model.ProxySettings
import dev.keel.core.model.ProxyType
import dev.keel.core.model.SshKey
import dev.keel.core.model.SshSettings
import dev.keel.core.ssh.WeakCrypto

/**
 * Parses an OpenSSH client config (`~/.ssh/config`).
 *
 *  - `Host` blocks with concrete patterns become hosts (the pattern is the
 *    alias); wildcard blocks are applied to the aliases they match.
 *  - Options of the all-hosts blocks (`Host *` and the leading block) become
 *    folder-level [SshSettings] of an "SSH config" group; hosts then carry
 *    only the options of their own blocks (a list they add to keeps the
 *    all-hosts values ahead of their own).
 *  - `LocalForward`/`RemoteForward`/`DynamicForward` become forwards attached
 *    to the host; `ProxyJump` entries become jump-host references, as does a
 *    `ProxyCommand ssh -W …` form. Other `ProxyCommand`s are kept with a warning.
 *  - `%`-tokens in `HostName` and `IdentityFile` are expanded.
 *  - `Match` blocks are not evaluated; they form a block that no alias
 *    matches, plus a warning. `Include` is not followed.
 */
object SshConfigImporter {

    private val MULTI = setOf(
        "identityfile", "certificatefile", "localforward", "remoteforward", "dynamicforward",
        "sendenv", "setenv",
    )

    /** Split a directive value into OpenSSH words (double quotes group). */
    private fun words(v: String): List<String> {
        val out = mutableListOf<String>()
        val sb = StringBuilder()
        var inQ = false
        var started = false
        for (c in v) {
            when {
                c == '"' -> { inQ = !inQ; started = true }
                c.isWhitespace() && !inQ -> if (sb.isNotEmpty() || started) {
                    out += sb.toString(); sb.clear(); started = false
                }
                else -> sb.append(c)
            }
        }
        if (sb.isNotEmpty() || started) out += sb.toString()
        return out
    }

    private class Block(
        val patterns: List<String>?,
        val directives: MutableList<Pair<String, String>> = mutableListOf(),
    )

    /** Structural pass: split the text into blocks; `Include` is not followed
     *  (included files cannot be read on this device) and warns instead. */
    private fun parseBlocks(text: String, warnings: MutableList<String>): MutableList<Block> {
        val blocks = mutableListOf(Block(null)) // leading block applies to every host
        var current = blocks[0]
        fun push(keyword: String, value: String, words: List<String>) {
            current.directives += keyword to if (keyword == "setenv") value else words.joinToString(" ")
        }
        for (raw in text.removePrefix("\uFEFF").lines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            val m = Regex("""^([^\s=]+)[\s=]+(.+)$""").matchEntire(line) ?: continue
            val keyword = m.groupValues[1].lowercase()
            val value = m.groupValues[2].trim()
            val w = words(value)
            when (keyword) {
                "host" -> { current = Block(w); blocks += current }
                "match" -> {
                    warnings += "Match $value is not evaluated; its settings were skipped."
                    current = Block(listOf("!*")) // pseudo-host no alias matches
                    blocks += current
                }
                "include" -> warnings +=
                    "Include $value was not followed (files cannot be read on this device). Paste the included file's text to import it too."
                else -> push(keyword, value, w)
            }
        }
        return blocks
    }

    private fun isDefaults(b: Block): Boolean =
        b.patterns == null || (b.patterns.size == 1 && b.patterns[0] == "*")

    /** The effective directive map for [alias]: first value wins for
     *  single-value keys, all values accumulate for multi-value keys. Values
     *  carry whether they all came from an all-hosts (`Host *`) block. */
    private fun compute(
        alias: String,
        blocks: List<Block>,
    ): LinkedHashMap<String, Pair<MutableList<String>, Boolean>> {
        val out = LinkedHashMap<String, Pair<MutableList<String>, Boolean>>()
        for (b in blocks) {
            val m = b.patterns == null || KnownHosts.patternListMatches(b.patterns, alias)
            if (!m) continue
            val wild = isDefaults(b)
            for ((k, v) in b.directives) {
                val e = out[k]
                when {
                    // A host block's own value makes the list no longer all-hosts only.
                    k in MULTI -> if (e == null) out[k] = mutableListOf(v) to wild
                    else out[k] = e.first.apply { add(v) } to (e.second && wild)
                    e == null -> out[k] = mutableListOf(v) to wild
                }
            }
        }
        return out
    }

    private fun yes(v: String?): Boolean? =
        v?.trim()?.let { Regex("^(yes|true|on)$", RegexOption.IGNORE_CASE).matches(it) }

    private fun isConcrete(p: String): Boolean =
        !p.any { it == '*' || it == '?' || it == '!' }

    /**
     * Expand OpenSSH `%`-tokens in a directive value: `%%`, `%d` (home, as
     * `~`), `%h`, `%n`, `%p` (22 when no port is set) and `%r`; `%u` becomes
     * empty and any other token is kept literally.
     */
    private fun expand(
        s: String,
        alias: String,
        hostname: String,
        user: String?,
        port: Int?,
    ): String = Regex("%(.)").replace(s) { m ->
        when (m.groupValues[1]) {
            "%" -> "%"
            "d" -> "~"
            "h" -> hostname
            "n" -> alias
            "p" -> (port ?: 22).toString()
            "r" -> user ?: ""
            "u" -> "" // local user name: left empty
            else -> m.value
        }
    }

    /** Resolve an IdentityFile to a key id, adding the key to the preview once.
     *  Returns null, with a warning, when the file was not provided or cannot
     *  be used. A passphrase-protected key is kept when its public half can be
     *  read without the passphrase. */
    private fun keyFromFile(
        keyIdsByFile: HashMap<String, String>,
        keyFiles: Map<String, String>,
        reportedKeyFiles: HashSet<String>,
        preview: ImportPreview,
        spec: String,
    ): String? {
        val path = spec.removeSurrounding("\"")
        keyIdsByFile[path]?.let { return it }
        val text = keyFiles[path] ?: keyFiles[path.replaceFirst(Regex("^~/"), "")]
            // otherwise match on the file name at the end of the path
            ?: keyFiles.entries.firstOrNull { it.key.endsWith("/" + path.substringAfterLast('/')) }?.value
            ?: run {
                if (reportedKeyFiles.add(path)) preview.warnings += "IdentityFile $path: key files cannot be read on this device. Import the key into the keychain and choose it for the host."
                return null
            }
        val key = try {
            SshKeys.toEntity(SshKeys.parsePrivateKey(text), path.substringAfterLast('/'))
        } catch (e: PassphraseRequiredException) {
            val meta = SshKeys.publicKeyWithoutPassphrase(text)
            if (meta == null) {
                preview.warnings += "Key file $path is protected by a passphrase; import it from the keychain and enter the passphrase there."
                return null
            }
            preview.warnings += "Key file $path is protected by a passphrase; Keel will ask for it when connecting."
            SshKey(
                label = path.substringAfterLast('/'), type = SshKeys.keyTypeOf(meta.sshType),
                privateKey = text.trim() + "\n", publicKey = meta.keyPart, fingerprint = meta.fingerprint,
            )
        } catch (e: KeelException) {
            preview.warnings += "Key file $path is not a supported private key (${e.message})."
            return null
        }
        val existing = preview.keys.firstOrNull { it.fingerprint == key.fingerprint }
        if (existing != null) { keyIdsByFile[path] = existing.id; return existing.id }
        val id = tmpId("key")
        WeakCrypto.weakKeyNote(key.type, key.bits, key.label)?.let { preview.warnings += it }
        preview.keys += key.copy(id = id)
        keyIdsByFile[path] = id
        return id
    }

    /** Resolve a jump-host reference: an existing inline host (by alias), or a
     *  placeholder host created once per literal spec. */
    private fun jumpHostId(
        hostIds: Map<String, String>,
        jumpHostIds: HashMap<String, String>,
        preview: ImportPreview,
        spec: String,
    ): String {
        val s = spec.removePrefix("ssh://")
        hostIds[s]?.let { return it }
        val at = s.lastIndexOf('@')
        val user = if (at > 0) s.substring(0, at) else null
        var address = s.substring(at + 1)
        val hp = parseHostPort(address)
        hp?.first?.let { address = it }
        if (user == null && hp == null) hostIds[address]?.let { return it }
        return jumpHostIds.getOrPut(s) {
            val id = tmpId("host")
            preview.hosts += Host(
                id = id, label = s, address = address,
                source = HostSource("ssh_config", "jump:$s"),
                ssh = if (user != null || hp != null) SshSettings(port = hp?.second, username = user) else null,
            )
            id
        }
    }

    /** Effective [SshSettings] + forwards for one (alias, options) pair. */
    private fun toSettings(
        preview: ImportPreview,
        keyIdsByFile: HashMap<String, String>,
        keyFiles: Map<String, String>,
        reportedKeyFiles: HashSet<String>,
        hostIds: Map<String, String>,
        jumpHostIds: HashMap<String, String>,
        alias: String,
        options: Map<String, List<String>>,
        includeForwards: Boolean,
    ): ParseResult {
        fun first(k: String) = options[k]?.firstOrNull()
        // HostName and IdentityFile values are token-expanded before use.
        val hostname = first("hostname")?.let { expand(it, alias, alias, null, null) }
        val user = first("user")
        val port = first("port")?.let { if (Regex("""^\d{1,5}$""").matches(it)) it else null }?.toInt()

        val env = LinkedHashMap<String, String>()
        for (v in options["setenv"] ?: emptyList()) {
            // SetEnv takes space-separated NAME=value pairs; quotes are
            // removed from each pair.
            Regex("""\S+=\S*""").findAll(v).map { it.value }.forEach { pair ->
                val nv = pair.replace("\"", "")
                val i = nv.indexOf('=')
                if (i > 0) env[nv.substring(0, i)] = nv.substring(i + 1)
            }
        }

        fun algs(k: String): List<String>? {
            val raw = first(k)
            // A list led by +, ^ or - edits OpenSSH's defaults instead of naming the set: left out.
            return if (raw == null || Regex("""^[+^-]""").containsMatchIn(raw)) null else raw.split(',').filter { it.isNotEmpty() }
        }
        val algorithms = Algorithms(
            kex = algs("kexalgorithms"), cipher = algs("ciphers"),
            hmac = algs("macs"), serverHostKey = algs("hostkeyalgorithms"),
        )

        // Auth key: the first usable IdentityFile, plus its certificate if provided.
        var keyId: String? = null
        for (f in options["identityfile"] ?: emptyList()) {
            if (f.equals("none", true)) continue
            // Build the file-map path token-expanded too, so %d/%h resolve.
            keyId = keyFromFile(keyIdsByFile, keyFiles, reportedKeyFiles, preview, expand(f, alias, hostname ?: alias, user, port))
            if (keyId == null) continue
            first("certificatefile")?.let { ct ->
                // Only the first CertificateFile is considered.
                val cert = keyFiles[ct] ?: keyFiles[ct.replaceFirst(Regex("^~/"), "")]
                if (cert != null && cert.contains("-cert-v01@openssh.com")) {
                    val i = preview.keys.indexOfFirst { it.id == keyId }
                    if (i >= 0) preview.keys[i] = preview.keys[i].copy(certificate = cert.trim())
                }
            }
            break
        }

        var jumpIds: List<String>?
        val proxy: ProxySettings?
        val pj = first("proxyjump")
        if (pj != null && !pj.equals("none", true)) {
            jumpIds = pj.split(',').map { jumpHostId(hostIds, jumpHostIds, preview, it.trim()) }
            proxy = null
        } else {
            jumpIds = null
            val pc = first("proxycommand")
            if (pc != null && !pc.equals("none", true)) {
                // `ProxyCommand ssh -W host:port jump` is ProxyJump in disguise.
                val m = Regex("""^ssh\b.*?-W\s+\S+\s+(\S+)\s*$""").matchEntire(pc)
                if (m != null) {
                    jumpIds = listOf(jumpHostId(hostIds, jumpHostIds, preview, m.groupValues[1]))
                    proxy = null
                } else {
                    proxy = ProxySettings(ProxyType.COMMAND, command = pc)
                    preview.warnings += "$alias: ProxyCommand was kept for the desktop app; it is not supported on Android."
                }
            } else proxy = null
        }

        val forwards = mutableListOf<PortForward>()
        if (includeForwards) {
            for ((directive, type) in listOf(
                "localforward" to ForwardType.LOCAL,
                "remoteforward" to ForwardType.REMOTE,
                "dynamicforward" to ForwardType.DYNAMIC,
            )) {
                for (spec in options[directive] ?: emptyList()) {
                    val toks = spec.trim().split(Regex("\\s+"))
                    val bind = parseBind(toks.getOrElse(0) { "" })
                    val dest = toks.getOrNull(1)?.let { parseHostPort(it) }
                    if (bind == null || (type != ForwardType.DYNAMIC && dest == null)) {
                        preview.warnings += "$alias: could not read $directive \"$spec\"."
                        continue
                    }
                    forwards += PortForward(
                        id = tmpId(""),
                        label = if (type == ForwardType.DYNAMIC) "SOCKS ${bind.second}"
                        else "${bind.second} → ${dest!!.first}:${dest.second}",
                        type = type,
                        bindAddress = bind.first, bindPort = bind.second,
                        destHost = dest?.first, destPort = dest?.second,
                    )
                }
            }
        }

        val identitiesOnly = yes(first("identitiesonly")) == true
        return ParseResult(
            SshSettings(
                port = port,
                username = user,
                // `IdentitiesOnly yes` restricts the client to the listed
                // identities: no agent when one of them was found.
                useAgent = if (identitiesOnly && keyId != null) false else null,
                keyId = keyId,
                agentForwarding = yes(first("forwardagent")),
                jumpHostIds = jumpIds,
                proxy = proxy,
                keepAliveInterval = first("serveraliveinterval")
                    ?.let { if (Regex("""^\d+$""").matches(it)) it else null }?.toInt(),
                readyTimeout = first("connecttimeout")
                    ?.let { if (Regex("""^\d+$""").matches(it)) it else null }?.toInt(),
                env = env.ifEmpty { null },
                compression = yes(first("compression")),
                algorithms = algorithms.takeIf { it != Algorithms() },
            ),
            forwards,
            hostname,
        )
    }

    fun parse(text: String, keyFiles: Map<String, String> = emptyMap()): ImportPreview {
        val preview = ImportPreview(source = "ssh_config")
        val blocks = parseBlocks(text, preview.warnings)

        // Aliases: concrete patterns in Host blocks, in file order.
        val aliases = LinkedHashSet<String>()
        for (b in blocks) for (p in b.patterns ?: emptyList()) if (isConcrete(p)) aliases += p
        val wildSummary = blocks.flatMap { b -> (b.patterns ?: emptyList()).filter { !isConcrete(it) && it != "*" && it != "!*" } }
            .toSet()
        if (wildSummary.isNotEmpty())
            preview.warnings += "Pattern blocks (${wildSummary.joinToString(", ")}) were applied to the hosts they match."
        val hostIds = aliases.associateWith { tmpId("host") }
        val ctx = GroupBuilder(preview)
        val keyIdsByFile = HashMap<String, String>() // IdentityFile path → key id
        val jumpHostIds = HashMap<String, String>()
        val reportedKeyFiles = HashSet<String>() // warn once per missing file

        // The all-hosts blocks' options, except hostname, become folder-level
        // SSH defaults.
        // Folder defaults only make sense when host blocks exist to apply them to;
        // a config with no Host blocks has no hosts to inherit the defaults.
        val star = compute("", blocks.filter { isDefaults(it) })
        val starOpts = star.mapValues { it.value.first.toList() }
        val folderSettings = starOpts.isNotEmpty() && aliases.isNotEmpty()
        val folderParsed = if (folderSettings)
            toSettings(preview, keyIdsByFile, keyFiles, reportedKeyFiles, hostIds, jumpHostIds, "*", starOpts - "hostname", false)
        else null
        val folderId: String?
        if (folderSettings && folderParsed!!.ssh != SshSettings()) {
            folderId = ctx.ensure(listOf("SSH config"))
            val i = preview.groups.indexOfFirst { it.id == folderId }
            preview.groups[i] = preview.groups[i].copy(ssh = folderParsed.ssh)
        } else folderId = null

        for (alias in aliases) {
            val opts = compute(alias, blocks)
            val hostOpts = LinkedHashMap<String, Pair<MutableList<String>, Boolean>>()
            for ((k, v) in opts) {
                if (folderId != null && v.second) continue // covered by the folder defaults
                hostOpts[k] = v
            }
            val pr = toSettings(preview, keyIdsByFile, keyFiles, reportedKeyFiles, hostIds, jumpHostIds, alias,
                hostOpts.mapValues { it.value.first.toList() }, true)
            // A hostname left to the folder defaults still gives the address.
            val address = pr.address
                ?: opts["hostname"]?.first?.firstOrNull()?.let { expand(it, alias, alias, null, null) }
                ?: alias
            val id = hostIds.getValue(alias)
            preview.hosts += Host(
                id = id, label = alias, address = address,
                groupId = folderId,
                ssh = pr.ssh.takeIf { it != SshSettings() },
                source = HostSource("ssh_config", alias),
            )
            for (f in pr.forwards) preview.forwards += f.copy(hostId = id)
        }
        if (aliases.isEmpty()) preview.warnings += "No hosts found in this config."
        return preview
    }
}
