/*
 * Turns a saved or ad-hoc host into a ResolvedTarget by merging group settings and following its
 * Identity, key and snippet references through the directory.
 */
package dev.keel.core.ssh

import dev.keel.core.KeelException
import dev.keel.core.model.Host
import dev.keel.core.model.Protocol
import dev.keel.core.model.ftpPort
import dev.keel.core.model.resolveHostSettings

/**
 * Resolve a saved [host]'s settings against its groups and Identity into a
 * [ResolvedTarget].
 */
fun resolveHost(dir: ConnectionDirectory, host: Host): ResolvedTarget {
    // Groups are read once and passed to both settings resolution and the FTP port lookup.
    val groups = dir.groups()
    val resolved = resolveHostSettings(host, groups)
    val ssh = resolved.ssh

    // A deleted Identity/key is not a live reference.
    val identity = ssh.identityId?.let(dir::identity)?.takeUnless { it.deleted == true }
    // The host's own keyId wins; if it names a missing or deleted key the result is null, with no
    // fallback to the Identity's key.
    val key = (ssh.keyId ?: identity?.keyId)?.let(dir::key)?.takeUnless { it.deleted == true }

    // Empty usernames count as absent: an inline "" with an Identity username "ops" yields ops
    // with source IDENTITY.
    val (username, user) = when {
        !ssh.username.isNullOrEmpty() -> ssh.username to UsernameSource.INLINE
        !identity?.username.isNullOrEmpty() -> identity?.username to UsernameSource.IDENTITY
        else -> null to UsernameSource.NONE
    }

    // Unlike username, only null falls through here, so an empty inline password is kept over the
    // Identity's.
    val password = ssh.password ?: identity?.password

    val startup = ssh.startupSnippetId
        ?.let(dir::snippet)
        ?.takeUnless { it.deleted == true || it.script.isBlank() }

    // hostId is null for an empty id, which marks ad-hoc targets as unsaved; the port comes from
    // ftpPort only for a recognised FTP protocol, and otherwise from ssh.port or 22 when unset.
    return ResolvedTarget(
        hostId = host.id.takeIf { it.isNotEmpty() },
        host = host,
        settings = resolved,
        label = host.label.ifEmpty { host.address },
        address = host.address.trim(),
        port = // FTP takes its port from ftpPort, everything else defaults to 22
            (if (resolved.unknownProtocol == null && resolved.protocol == Protocol.FTP)
                ftpPort(host, groups, resolved) else ssh.port ?: 22),
        username = username,
        usernameSource = user,
        password = password,
        identity = identity,
        key = key,
        startupSnippet = startup,
    )
}

/** Resolve a [ConnectTarget] to what the engine consumes. */
fun resolveTarget(dir: ConnectionDirectory, target: ConnectTarget): ResolvedTarget = when (target) {
    is ConnectTarget.Saved ->
        resolveHost(dir, dir.host(target.hostId) ?: throw KeelException(
            "HOST_NOT_FOUND",
            "This host no longer exists in the vault (or the vault is locked).",
        ))
    // No id: this is not a saved row.
    is ConnectTarget.AdHoc -> resolveHost(dir, target.host.copy(id = ""))
}
