/*
 * Gates the use of shared-vault entries on the user's consent, keyed by each entry's hash.
 * untrusted filters the entries against the vault store. check then looks at the in-memory refusal
 * times, asks the prompter once about all remaining entries and records the answer. require turns
 * a false result from check into a KeelException.
 */
package dev.keel.core.ssh

import dev.keel.core.KeelException
import dev.keel.core.vault.VaultStore
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException

/**
 * Finds which entries of a request aren't trusted yet and asks the user once to allow them. An approval is stored per
 * value in the vault store; a refusal is remembered for a short while. Anything the user doesn't allow refuses with a
 * stable code and a message a person can act on.
 */
public class TrustGate(
    private val store: VaultStore,
    private val prompter: AuthPrompter,
) {
    /**
     * Maps a hash to the wall-clock millisecond of its last refusal. It is held only in memory,
     * while approvals persist in the vault store.
     */
    private val declined = ConcurrentHashMap<String, Long>()

    /** The entries in the request that aren't trusted yet. */
    public fun untrusted(items: List<TrustItem>): List<TrustItem> = items.filter { !store.isTrusted(it.hash) }

    /**
     * Ensures every entry in the request is trusted, asking the user when allowed to. Returns true when nothing was left
     * untrusted or the user allowed it, false when the user refused, an entry was refused moments ago, or there was no
     * one to ask.
     */
    public suspend fun check(
        items: List<TrustItem>,
        interactive: Boolean,
        /** What the entries are needed for, used in the question. */
        purpose: String,
    ): Boolean {
        val untrusted = untrusted(items)
        if (untrusted.isEmpty()) return true
        // An entry refused within the last 15 seconds is not asked about again.
        val now = System.currentTimeMillis()
        // One recently refused entry refuses the whole request without asking. For example, an
        // entry refused at 100000 and checked at 110000 gives 100000 > 95000, so check returns
        // false; at 116000 the limit is 101000 and the user is asked again. A hash with no record
        // reads as 0 and does not block.
        if (untrusted.any { (declined[it.hash] ?: 0L) > now - 15_000 }) return false
        // With no one to ask, nothing is recorded, so a later interactive call still prompts.
        if (!interactive) return false
        // A prompt that fails counts as a refusal.
        val approved = try {
            prompter.confirmTrust(
                TrustRequest(
                    title = "Allow settings from a shared vault to " + purpose + "?",
                    message = "Other members of a shared vault can change these settings, and they act on this device. Allow " +
                        "them only if you recognize them. Keel remembers your answer for these exact values and asks again if " +
                        "they change.",
                    items = untrusted,
                ),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            false
        }
        // One answer covers every untrusted entry. An approval stores "label: value" against the
        // hash, and a refusal stamps each hash with the current time.
        untrusted.forEach { if (approved) store.trust(it.hash, it.label + ": " + it.value) else declined[it.hash] = System.currentTimeMillis() }
        return approved
    }

    /**
     * Refuses, with a code and a message a person can act on, when [check] came back false. The message names the kinds
     * of entries, never their values.
     */
    public suspend fun require(items: List<TrustItem>, interactive: Boolean, purpose: String) {
        if (check(items, interactive, purpose)) return
        // Labels without any trailing parenthesised part, in lower case.
        val kinds = untrusted(items).joinToString(", ") {
            // For example, "Jump host (from vault)" becomes "jump host". The match runs from the
            // first opening parenthesis to a closing one at the very end.
            it.label.replace(Regex("\\s*\\(.*\\)$"), "").lowercase()
        }
        throw KeelException(
            "UNTRUSTED_CONFIG",
            if (interactive) {
                "Not started: you did not allow the " + kinds + " from the shared vault. Review it, or try again to allow it."
            } else {
                "The " + kinds + " from the shared vault has not been allowed on this device yet. Start it manually to review it."
            },
        )
    }
}
