/*
 * Turns the vault's SSH keys and identities into sorted rows for a two-tab screen and carries out
 * the edits made there, such as generating, importing, renaming and deleting keys, attaching
 * certificates, pushing public keys to hosts, and saving identities. Every read uses the vault's
 * current snapshot, so lists and lookups always reflect the latest stored data. Long operations
 * run in viewModelScope. Most of them report their result through the messenger, and generate and
 * import also raise the shared busy flag while they run.
 */
package dev.keel.android.feature.keychain

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.keel.android.di.AppContainer
import dev.keel.android.prompts.PromptContext
import dev.keel.core.KeelException
import dev.keel.core.PassphraseRequiredException
import dev.keel.core.keys.KeyType
import dev.keel.core.keys.SshKeys
import dev.keel.core.model.Host
import dev.keel.core.model.Identity
import dev.keel.core.model.SshKey
import dev.keel.core.ssh.ConnectOptions
import dev.keel.core.ssh.ConnectTarget
import dev.keel.core.ssh.WeakCrypto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/** Keys + Identities. */
class KeychainViewModel(private val c: AppContainer) : ViewModel() {

    /**
     * Only setTab changes this value, and it feeds into state together with the vault snapshot.
     */
    private val tab = MutableStateFlow(KeychainTab.Keys)

    /**
     * Set to true synchronously, before the coroutine starts, so the UI sees it right away. It is
     * cleared in a finally block, so a failure never leaves it stuck on.
     */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /**
     * Rebuilds the whole UI state whenever the snapshot or the tab changes. The upstream stays
     * active for 5 seconds after the last collector leaves, and an empty KeychainUiState is
     * exposed until the first combination arrives.
     */
    val state: StateFlow<KeychainUiState> = combine(c.vault.snapshot, tab) { snap, t ->
        // Wherever a host/group/identity refers to a key, its id sits in `keyId`.
        fun users(keyId: String): Int =
            snap.hosts.count { it.ssh?.keyId == keyId } +
                snap.groups.count { it.ssh?.keyId == keyId } +
                snap.identities.count { it.keyId == keyId }

        // The sort ignores case, so "beta" comes before "Zeta".
        val keys = snap.keys.sortedBy { it.label.lowercase() }.map { k ->
            KeyRowUi(
                id = k.id,
                label = k.label,
                type = k.type,
                bits = k.bits,
                fingerprint = k.fingerprint,
                usedBy = users(k.id),
                hasPassphrase = !k.passphrase.isNullOrEmpty() || SshKeys.isEncrypted(k.privateKey),
                hasCertificate = !k.certificate.isNullOrBlank(),
            )
        }
        // An identity's usage counts only hosts and groups that refer to it by identityId.
        val identities = snap.identities.sortedBy { it.label.lowercase() }.map { i ->
            IdentityRowUi(
                id = i.id,
                label = i.label,
                username = i.username,
                keyLabel = snap.keys.firstOrNull { it.id == i.keyId }?.label,
                hasPassword = !i.password.isNullOrEmpty(),
                usedBy = snap.hosts.count { it.ssh?.identityId == i.id } +
                    snap.groups.count { it.ssh?.identityId == i.id },
            )
        }
        // The selected tab travels inside the same state value as the lists, so the UI reads both
        // from one emission.
        KeychainUiState(t, keys, identities)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), KeychainUiState())

    fun setTab(t: KeychainTab) { tab.value = t }

    fun key(id: String): SshKey? = c.vault.snapshot.value.keys.firstOrNull { it.id == id }

    fun hosts(): List<Host> = c.vault.snapshot.value.hosts.sortedBy { it.label.lowercase() }

    // ---- generate ----

    fun generate(type: KeyType, bits: Int?, label: String, passphrase: String?, onDone: (String) -> Unit) {
        _busy.value = true
        viewModelScope.launch {
            try {
                val generated = withContext(Dispatchers.Default) {
                    // The CPU-heavy generation runs off the main thread. A blank label gives the
                    // key the comment "keel-android", while empty passphrases are passed as null.
                    SshKeys.generate(type, bits, label.ifBlank { "keel-android" }, passphrase?.ifEmpty { null })
                }
                // A key must have a label — never store a blank one.
                val entity = SshKeys.toEntity(generated, label.ifBlank { "${type.wire} key" })
                val saved = c.vault.upsert(entity)
                c.messenger.show("Key generated")
                // onDone receives the id returned by upsert, not one made up before saving.
                onDone(saved.id)
            } catch (e: Exception) {
                c.messenger.show(e.message ?: "Could not generate the key.")
            } finally {
                _busy.value = false
            }
        }
    }

    // ---- import ----

    /** Parse a pasted key. A wrong/missing passphrase comes back as [ImportOutcome.NeedsPassphrase]. */
    fun import(text: String, label: String, passphrase: String?, onOutcome: (ImportOutcome) -> Unit) {
        _busy.value = true
        viewModelScope.launch {
            // The outer finally clears busy before onOutcome runs, so the callback always sees
            // busy == false.
            val outcome = try {
                try {
                    val parsed = withContext(Dispatchers.Default) {
                        // Surrounding whitespace from the paste is trimmed, and exactly one
                        // newline is added, so the parser always sees the key ending in a single
                        // line break.
                        SshKeys.parsePrivateKey(text.trim() + "\n", passphrase?.ifEmpty { null })
                    }
                    // Refuse a key whose fingerprint is already in the vault.
                    c.vault.snapshot.value.keys
                        .firstOrNull { it.fingerprint.isNotEmpty() && it.fingerprint == parsed.fingerprint }
                        ?.let { existing ->
                            throw KeelException(
                                "DUPLICATE",
                                "This key is already in the vault as \"${existing.label}\".",
                            )
                        }
                    // An explicit label wins, then a non-blank key comment, then "Imported <type>
                    // key".
                    val name = label.ifBlank { parsed.comment?.takeIf { it.isNotBlank() } ?: "Imported ${parsed.type} key" }
                    val saved = c.vault.upsert(SshKeys.toEntity(parsed, name, passphrase?.ifEmpty { null }))
                    c.messenger.show(
                        WeakCrypto.weakKeyNote(saved.type, saved.bits)?.let { note -> "Key imported. $note" }
                            ?: "Key imported",
                    )
                    ImportOutcome.Done
                } catch (e: PassphraseRequiredException) {
                    // The flag passed is the inverse of e.missing.
                    ImportOutcome.NeedsPassphrase(!e.missing)
                } catch (e: Exception) {
                    // Any other failure, including the duplicate error above, becomes Error with
                    // the exception's message.
                    ImportOutcome.Error(
                        e.message ?: "This doesn't look like a private key. Keel reads " +
                            "OpenSSH, PEM and PuTTY (.ppk) keys.",
                    )
                }
            } finally {
                _busy.value = false
            }
            onOutcome(outcome)
        }
    }

    // ---- per-key actions ----

    fun rename(id: String, label: String) {
        // An id not found in the current snapshot makes this return silently. A label that is
        // blank after trimming keeps the old label.
        val key = key(id) ?: return
        viewModelScope.launch {
            runCatching { c.vault.upsert(key.copy(label = label.trim().ifEmpty { key.label })) }
                .onFailure { c.messenger.show(it.message ?: "Could not rename the key.") }
        }
    }

    /** A blank cert clears the certificate. */
    fun attachCertificate(id: String, cert: String) {
        val key = key(id) ?: return
        // Only attaching is blocked for this type, so a blank cert can still clear an existing
        // certificate.
        if (cert.isNotBlank() && key.type == "mldsa44-ed25519") {
            c.messenger.show(
                "Keel can’t use certificates for post-quantum (ML-DSA + Ed25519) keys yet. " +
                    "The key itself works without one.",
            )
            return
        }
        viewModelScope.launch {
            // The cert is trimmed, and a cert that is all whitespace is stored as null.
            runCatching { c.vault.upsert(key.copy(certificate = cert.trim().ifEmpty { null })) }
                .onSuccess {
                    c.messenger.show(if (cert.isBlank()) "Certificate removed" else "Certificate attached")
                }
                .onFailure { c.messenger.show(it.message ?: "Could not save the certificate.") }
        }
    }

    /** Delete a key, then report back through [onDone]. */
    fun delete(id: String, onDone: () -> Unit) {
        viewModelScope.launch {
            // Deletes through the list-based call with a single id. onDone runs only if the delete
            // succeeds.
            runCatching { c.vault.delete(listOf(id)) }
                .onSuccess {
                    c.messenger.show("Deleted")
                    onDone()
                }
                .onFailure { c.messenger.show(it.message ?: "Could not delete.") }
        }
    }

    /** Push the public key to each chosen host, reporting the result per host. */
    fun exportToHosts(keyId: String, hosts: List<Host>) {
        val key = key(keyId) ?: return
        // Each host gets its own coroutine carrying a PromptContext with that host's label, so
        // pushes run concurrently and one failing host does not stop the others.
        hosts.forEach { host ->
            viewModelScope.launch(PromptContext(host.label)) {
                try {
                    val connection = c.connector.connect(ConnectTarget.Saved(host.id), ConnectOptions())
                    try {
                        val outcome = connection.pushKey(key.publicKey)
                        c.messenger.show(
                            if (outcome.added) "Key added on ${host.label}"
                            else "${host.label}: ${outcome.message}",
                        )
                    } finally {
                        // Closing in finally releases the connection even when pushKey throws, and
                        // the outer catch then reports that host's error.
                        connection.close()
                    }
                } catch (e: Exception) {
                    c.messenger.show("${host.label}: ${e.message ?: "could not add the key"}")
                }
            }
        }
    }

    // ---- identities ----

    fun identity(id: String): Identity? = c.vault.snapshot.value.identities.firstOrNull { it.id == id }

    /**
     * Uses the same case-insensitive label order as the key rows in state.
     */
    fun keys(): List<SshKey> = c.vault.snapshot.value.keys.sortedBy { it.label.lowercase() }

    fun saveIdentity(
        original: Identity?,
        label: String,
        username: String,
        password: String,
        keyId: String?,
        onDone: () -> Unit,
    ) {
        viewModelScope.launch {
            runCatching {
                c.vault.upsert(
                    (original ?: Identity()).copy(
                        label = label.trim().ifEmpty { username.trim() },
                        username = username.trim(),
                        password = password.ifEmpty { null },
                        keyId = keyId,
                    ),
                )
            }
                .onSuccess {
                    c.messenger.show("Identity saved")
                    onDone()
                }
                .onFailure { c.messenger.show(it.message ?: "Could not save the identity.") }
        }
    }
}
