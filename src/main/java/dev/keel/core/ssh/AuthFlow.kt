/*
 * Authenticates one SSH connection by trying methods in a fixed order and ending in success, a
 * cancellation, or a failure message that explains what went wrong. run sends a none probe, then
 * walks a queue of publickey, keyboard-interactive and password, checking after each attempt the
 * allowed set the server last reported. Each builder returns a ready AuthMethod or null, noting
 * client-side reasons in problems, while attempt records server refusals in rejected;
 * failureMessage joins both. Prompts run with the connect deadline paused, and anything typed is
 * persisted only by finish, after success.
 */
package dev.keel.core.ssh

import dev.keel.core.AuthCancelledException
import dev.keel.core.AuthFailedException
import dev.keel.core.KeelException
import dev.keel.core.PassphraseRequiredException
import dev.keel.core.keys.MldsaEd25519PrivateKey
import dev.keel.core.keys.MldsaEd25519PublicKey
import dev.keel.core.keys.SshKeys
import dev.keel.core.model.SshKey
import java.security.KeyPair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.userauth.UserAuthException
import net.schmizz.sshj.userauth.method.AuthMethod
import net.schmizz.sshj.userauth.method.AuthNone
import net.schmizz.sshj.userauth.method.AuthPassword
import net.schmizz.sshj.userauth.method.AuthPublickey
import net.schmizz.sshj.userauth.password.PasswordFinder
import net.schmizz.sshj.userauth.password.Resource

/**
 * Drives authentication for one connection:
 *
 * 1. Send `none` first; a permissive server accepts and we are done.
 * 2. Otherwise try publickey (when the target has a key), then
 *    keyboard-interactive, then password, skipping any method the server
 *    hasn't listed as allowed.
 * 3. When interactive prompting is allowed, passphrases and passwords are
 *    asked for at most three times each; a cancelled password prompt ends
 *    authentication.
 */
internal class AuthFlow(
    private val client: SSHClient,
    private val target: ResolvedTarget,
    private val username: String,
    private val directory: ConnectionDirectory,
    private val prompter: AuthPrompter,
    private val secrets: SecretCache,
    private val interactive: Boolean,
    private val promptScope: CoroutineScope,
    private val deadline: PausableDeadline,
    /** Shows a title and a message to the user. */
    private val notice: (title: String, message: String) -> Unit = { _, _ -> },
) {
    /** `user@host` label used in every message this flow emits. */
    private val who get() = "$username@${target.address}"

    // Null until the server reports its allowed methods; while null, run skips nothing. Refreshed
    // after every attempt.
    private var allowed: Set<String>? = null
    // Labels of methods the server refused, in first-refusal order; the set drops repeats, so a
    // password refused three times is named once.
    private val rejected = LinkedHashSet<String>()
    // Client-side reasons a method was never sent, such as an unreadable or skipped key, joined
    // into the final failure message.
    private val problems = LinkedHashSet<String>()
    // Set when the user dismisses a password prompt or a keyboard-interactive round; it stops the
    // loop in run and selects AuthCancelledException.
    private var cancelled = false

    // Counts keyboard-interactive methods built, capped in buildKeyboard; a value above 1 makes
    // answerKeyboard show retry text.
    private var kiTries = 0
    // Once true, run drops the password method from the queue.
    private var kiAnswered = false
    // Limits auto-submitting the known password to one keyboard-interactive round across all
    // attempts, so a later attempt prompts instead.
    private var kiAutoAnswered = false
    // Counts password prompts shown, at most three; sending the stored password does not count.
    private var passwordTries = 0
    // Ensures the stored password is sent by the password method at most once.
    private var storedPasswordTried = false
    // Whether the target's saved password has been sent to the server.
    private var savedSent = false

    // Something the user typed this session, saved only if auth succeeds.
    private var typedPassword: SecretAnswer? = null
    // The key together with the passphrase that unlocked it, persisted by finish if the user asked
    // to save it.
    private var typedPassphrase: Pair<SshKey, SecretAnswer>? = null

    /** The password typed this session, else the target's own, else the
     *  cached one. */
    private fun knownPassword(): String? =
        typedPassword?.value ?: target.password ?: secrets.password(target)

    /** Runs a prompt with the connect deadline paused. */
    private suspend fun <T> ask(block: suspend () -> T): T = pauseSuspend(deadline) { block() }

    // The loop peeks at the head instead of removing it, so keyboard-interactive and password are
    // retried until their builder returns null, while publickey is removed at once and tried only
    // once. Example: server allows only password and rejects the stored one; buildPassword then
    // prompts up to three times, returns null, and the emptied queue ends the loop.
    suspend fun run() {
        // Success here skips all prompts; finish still runs but has nothing typed to save.
        if (attempt("none", AuthNone())) {
            finish()
            return
        }
        val deque = ArrayDeque(buildList {
            if (target.key != null) add("publickey")
            add("keyboard-interactive")
            add("password")
        })
        while (deque.isNotEmpty() && !cancelled) {
            val m = deque.first()
            // A method the server hasn't listed is dropped for good.
            if (allowed != null && m !in allowed!!) {
                deque.removeFirst()
                continue
            }
            // Once keyboard-interactive has been answered, the password
            // method is not tried any more.
            if (m == "password" && kiAnswered) {
                deque.removeFirst()
                continue
            }
            // A null pair means the method had nothing to send; it has already left the queue, so
            // the loop moves on.
            val (label, method) = when (m) {
                "publickey" -> {
                    deque.removeFirst()
                    buildPublickey()
                }
                "keyboard-interactive" -> buildKeyboard().also { if (it == null) deque.remove(m) }
                else -> buildPassword().also { if (it == null) deque.remove(m) }
            } ?: continue
            // On failure the loop comes round to the same head, so a repeatable method builds a
            // fresh attempt.
            if (attempt(label, method)) {
                finish()
                return
            }
            // A prompt cancelled inside keyboard-interactive ends authentication.
            if (method is BatchedKeyboardInteractive && method.cancelled) cancelled = true
        }
        // A canceled prompt is a decision, not a failure: name it plainly.
        throw if (cancelled) AuthCancelledException("Authentication canceled for $who.")
        else AuthFailedException(failureMessage())
    }

    // ---- One attempt ------------------------------------------------------

    /** Perform one method. Returns true on success; false on a normal
     *  rejection (which is recorded for the final error). Transport failures
     *  propagate as exceptions. */
    private suspend fun attempt(label: String, method: AuthMethod): Boolean {
        // Only UserAuthException becomes false; other exceptions leave run without reaching
        // finish.
        val accepted = try {
            // The first block disconnects the client to abort a blocked auth call.
            blockingCall({ try { client.disconnect() } catch (_: Throwable) {} }) {
                client.auth(username, method)
                true
            }
        } catch (_: UserAuthException) {
            false
        }
        // Keeping the latest list means later loop turns honour any change the server makes after
        // a partial success.
        client.userAuth.allowedMethods?.let { allowed = it.toSet() }
        // A partial success is not a rejection, and `none` is only a probe.
        if (!accepted && !client.userAuth.hadPartialSuccess() && label != "none") {
            // The label is the one the builder chose, for example "key 'work'" or "password".
            rejected += label
        }
        return accepted
    }

    // ---- Methods ----------------------------------------------------------

    private suspend fun buildPublickey(): Pair<String, AuthMethod>? {
        // run queues publickey only when the target has a key, so this early null is not recorded
        // as a problem.
        val key = target.key ?: return null
        val pair = unlockKey(key) ?: return null
        // A post-quantum key is not offered to a server that refuses such keys.
        if (pair.private is MldsaEd25519PrivateKey &&
            WeakCrypto.refusesPqKeys(runCatching { client.transport.serverSignatureAlgorithms }.getOrNull())
        ) {
            val reason = "doesn\u2019t accept post-quantum keys " +
                "(ssh-mldsa44-ed25519): it needs OpenSSH 10.6 or " +
                "later. Update the server, or until then use an RSA " +
                "key of 3072 bits or more for it."
            // Recorded so the final failure message explains why no key was offered.
            problems += "your post-quantum key was not tried. This server $reason"
            // The user is told; a failing notice does not stop authentication.
            runCatching {
                notice("Your key was not used on ${target.address}", "This server $reason")
            }
            return null
        }
        // This label is what appears in rejected if the server refuses the key.
        val label = "key '${key.label}'"
        // Post-quantum keys use their own auth method.
        return if (pair.private is MldsaEd25519PrivateKey) {
            label to MldsaEd25519Auth(pair.public as MldsaEd25519PublicKey,
                pair.private as MldsaEd25519PrivateKey)
        } else {
            label to AuthPublickey(keyProvider(pair, key.certificate))
        }
    }

    /** Obtain a usable key pair for [key], prompting for its passphrase when
     *  needed. Returns null when the key is unusable or the user skipped it. */
    private suspend fun unlockKey(key: SshKey): KeyPair? {
        // An unencrypted key is loaded without any prompt; a read failure skips the key with a
        // recorded reason.
        if (!SshKeys.isEncrypted(key.privateKey)) {
            try {
                return SshKeys.loadKeyPair(key.privateKey)
            } catch (e: KeelException) {
                problems += "key '${key.label}' could not be read (${e.message})"
                return null
            }
        }
        // Try known passphrases before asking: inline, then any saved one.
        val candidates = listOfNotNull(key.passphrase, secrets.passphrase(key.id))
            .filter { it.isNotEmpty() }
        // Any failure with a candidate is swallowed and the next is tried; empty strings were
        // filtered out, so they are never attempted.
        for (c in candidates) {
            try {
                return SshKeys.loadKeyPair(key.privateKey, c)
            } catch (_: Throwable) { /* try the next */ }
        }
        // Without prompting there is no other source of a passphrase, so the key is skipped.
        if (!interactive) {
            problems += "key '${key.label}' needs its passphrase"
            return null
        }
        // attemptNo runs 0 to 2: the first prompt asks plainly, later ones say the last passphrase
        // was wrong. Saving is offered only for a key with an id.
        repeat(3) { attemptNo ->
            val answer = ask {
                prompter.passphrase(
                    SecretRequest(
                        title = "Unlock key '${key.label}'",
                        message = if (attemptNo == 0) "This private key is encrypted. Enter its passphrase."
                        else "That passphrase is incorrect. Try again.",
                        allowSave = key.id.isNotEmpty(),
                        retry = attemptNo > 0,
                    ),
                )
            }
            // Skipping a key is not a cancellation: publickey is dropped and the other methods
            // still run.
            if (answer == null) { problems += "key '${key.label}' skipped"; return null }
            try {
                // PassphraseRequiredException means a wrong passphrase and loops to ask again; any
                // other KeelException means the key is unreadable and ends the attempt.
                val pair = SshKeys.loadKeyPair(key.privateKey, answer.value)
                // Cached at once, before the server has seen the key; persisting to the directory
                // waits for finish.
                secrets.setPassphrase(key.id, answer.value)
                typedPassphrase = key to answer
                return pair
            } catch (e: PassphraseRequiredException) {
                // Wrong passphrase: ask again.
            } catch (e: KeelException) {
                problems += "key '${key.label}' could not be read (${e.message})"
                return null
            }
        }
        // Reached only after three wrong passphrases.
        problems += "key '${key.label}' could not be unlocked (wrong passphrase)"
        return null
    }

    private suspend fun buildPassword(): Pair<String, AuthMethod>? {
        // The target's own password wins over the cached one.
        val stored = target.password ?: secrets.password(target)
        if (stored != null && !storedPasswordTried) {
            storedPasswordTried = true
            // The stored password is sent once, before any prompt.
            if (stored == target.password) savedSent = true
            return "password" to AuthPassword(fixed(stored))
        }
        // Returning null removes password from the queue: always when headless, and after the
        // third prompt otherwise.
        if (!interactive || passwordTries >= 3) return null
        // Example: the stored password was refused, so the first prompt already has passwordTries
        // 0 but retry true and says the server rejected it.
        val retry = passwordTries > 0 || storedPasswordTried
        passwordTries += 1
        val answer = ask {
            prompter.password(
                SecretRequest(
                    title = "Password for $who",
                    message = if (retry) "The server rejected the password. Try again."
                    else "Enter the password for $who.",
                    allowSave = (target.hostId != null || target.identity != null),
                    retry = retry,
                    replaceSaved = savedSent,
                ),
            )
        }
        // Dismissing the password prompt cancels the whole flow, not just this method.
        if (answer == null) { cancelled = true; return null }
        // From now on knownPassword prefers this answer, including for keyboard-interactive.
        typedPassword = answer
        return "password" to AuthPassword(fixed(answer.value))
    }

    // shouldRetry returns false so sshj does not ask again within one attempt; retries come from
    // the loop in run.
    private fun fixed(pw: String): PasswordFinder = object : PasswordFinder {
        override fun reqPassword(resource: Resource<*>): CharArray = pw.toCharArray()
        override fun shouldRetry(resource: Resource<*>): Boolean = false
    }

    /**
     * Build a keyboard-interactive method whose challenge rounds are answered
     * synchronously by [answerKeyboard].
     */
    private fun buildKeyboard(): Pair<String, AuthMethod>? {
        // Three tries when we can prompt, one when headless.
        val limit = if (interactive) 3 else 1
        // Example: interactive allows three keyboard-interactive attempts; headless allows one.
        if (kiTries >= limit) return null
        // Headless and without a knowable password there is nothing to answer
        // it with.
        if (!interactive && knownPassword() == null) return null
        // Incremented when the method is built, before any round, so answerKeyboard sees kiTries
        // above 1 only on a second or later attempt.
        kiTries += 1
        return "keyboard-interactive" to BatchedKeyboardInteractive { name, instruction, prompts ->
            answerKeyboard(name, instruction, prompts)
        }
    }

    /** Answer one challenge round. Null cancels authentication. */
    private fun answerKeyboard(name: String, instruction: String, prompts: List<Prompt>): List<String>? {
        // A round with no questions is answered with nothing and no prompt.
        if (prompts.isEmpty()) return emptyList()
        val retryText = if (kiTries > 1) "The server didn't accept that. Try again." else null
        // A single hidden prompt asking for the account password is answered
        // from the known password once, then by asking for the password.
        if (prompts.size == 1 && !prompts[0].echo && isPlainPasswordPrompt(prompts[0].text)) {
            val known = knownPassword()
            // The known password is sent without asking, once; marking kiAnswered also stops run
            // from trying the password method afterwards.
            if (known != null && !kiAutoAnswered) {
                kiAutoAnswered = true
                kiAnswered = true
                if (known == target.password) savedSent = true
                return listOf(known)
            }
            // Headless without a known password: answer with a blank.
            if (!interactive) return List(prompts.size) { "" }
            // Dismissal or any prompt error yields null, which this callback returns to cancel
            // authentication.
            val answer = blockingPrompt {
                prompter.password(SecretRequest(
                    title = "Password for $who",
                    message = retryText ?: "Enter the password for $who.",
                    allowSave = (target.hostId != null || target.identity != null),
                    retry = retryText != null,
                    replaceSaved = savedSent,
                ))
            } ?: return null
            // Reused by knownPassword and saved by finish if authentication succeeds; a later round
            // prompts again rather than resending it.
            typedPassword = answer
            kiAutoAnswered = true
            kiAnswered = true
            return listOf(answer.value)
        }
        // Headless: every question gets a blank answer.
        if (!interactive) return prompts.map { "" }
        // The server's round name becomes the title; an empty one falls back to a generic sign-in
        // title.
        val title = name.ifEmpty { "Sign in to $who" }
        // Joins retry text and the server's instruction; null when both are absent.
        val hint = listOfNotNull(retryText, instruction.ifEmpty { null })
            .joinToString(" ").ifEmpty { null }
        // Trailing colons are dropped from the questions shown.
        val shown = prompts.map { it.copy(text = it.text.replace(Regex(":\\s*$"), "")) }
        val answer = blockingPrompt {
            prompter.keyboardInteractive(KeyboardInteractiveRequest(title, hint, shown, false))
        } ?: return null
        // Example: three questions and two answers send the two answers and a blank third.
        kiAnswered = true
        // One answer per question, in server order; a missing one is blank.
        return prompts.indices.map { answer.answers.getOrNull(it) ?: "" }
    }

    /**
     * Run a suspending prompt from the blocking keyboard-interactive callback,
     * with the connect deadline paused while it waits. Any failure counts as
     * no answer.
     */
    private fun <T> blockingPrompt(block: suspend () -> T?): T? {
        // Resumed in finally, so the deadline runs again even when the prompt fails.
        deadline.pause()
        return try {
            // runBlocking holds the callback thread while the prompt runs in promptScope; await
            // rethrows its failure, which is caught below.
            runBlocking { promptScope.async { block() }.await() }
        } catch (_: Exception) {
            null
        } finally {
            deadline.resume()
        }
    }

    // ---- Wrap-up ----------------------------------------------------------

    private suspend fun finish() {
        // The typed password always goes to the secret cache; it is persisted to the directory
        // only if the user chose to save, and a failed save cannot undo a successful login.
        typedPassword?.let { tp ->
            secrets.setPassword(target, tp.value)
            if (tp.save) runCatching { directory.savePassword(target, tp.value) }
        }
        // A passphrase is persisted only when saving was chosen and the key has an id to store it
        // under.
        typedPassphrase?.let { (key, tp) ->
            if (tp.save && key.id.isNotEmpty()) {
                runCatching { directory.savePassphrase(key, tp.value) }
            }
        }
    }

    // Example: rejected holds "key 'work'" and "password" and problems holds "key 'old' skipped",
    // giving "Authentication failed for u@h: server rejected key 'work', password; key 'old'
    // skipped."
    private fun failureMessage(): String {
        val parts = mutableListOf<String>()
        if (rejected.isNotEmpty()) parts += "server rejected ${rejected.joinToString(", ")}"
        if (problems.isNotEmpty()) parts += problems.joinToString(", ")
        return if (parts.isEmpty()) {
            // Name what the server does accept.
            val accepts = allowed?.filter { it != "none" }
            if (!accepts.isNullOrEmpty())
                "Authentication failed for $who: the server accepts ${accepts.joinToString(", ")}, " +
                    "but no matching credentials are set up for this host."
            else "Authentication failed for $who."
        } else "Authentication failed for $who: ${parts.joinToString("; ")}."
    }
}
