/*
 * The vault jobs through VaultStore on a temporary folder: create, lock and unlock after reopening,
 * a wrong or weak password, change and remove the master password, start over, a damaged meta
 * file, and the rolling copies kept in backups/.
 */
package dev.keel.core.vault

import dev.keel.core.KeelException
import dev.keel.core.WrongSecretException
import dev.keel.core.model.Host
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class VaultStoreTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Builds a password wrapper at ScryptCost.TEST. Every password setup and unlock in this class
     * goes through it; changePassword is the exception and is given the cost directly.
     */
    private fun pw(s: String) = PasswordKeyWrapper(s, ScryptCost.TEST)

    /** A second unlock path for the tests: the DEK sealed under a fixed key, as a screen lock would. */
    private class FixedKeyWrapper : KeyWrapper {
        // Every instance uses the same fixed key. So a FixedKeyWrapper created after reopening can
        // unwrap the DEK that an earlier instance wrapped.
        private val key = ByteArray(32) { 7 }
        // This kind string is what status.protectors reports once the password protector has been
        // removed.
        override val kind = "keystore"
        override suspend fun wrap(dek: ByteArray): JsonObject {
            val e = Crypto.encrypt(key, dek, "test")
            // The three Envelope parts are stored as JSON strings under iv, tag and ct. unwrap
            // reads back exactly these keys.
            return JsonObject(mapOf("iv" to JsonPrimitive(e.iv), "tag" to JsonPrimitive(e.tag), "ct" to JsonPrimitive(e.ct)))
        }
        override suspend fun unwrap(data: JsonObject): ByteArray {
            // A key missing from data makes this cast throw rather than return null.
            fun f(k: String) = (data[k] as JsonPrimitive).content
            // Passes the same "test" argument that wrap gave to Crypto.encrypt.
            return Crypto.decrypt(key, Envelope(f("iv"), f("tag"), f("ct")), "test")
        }
    }

    /**
     * Returns the throwable only if it is an E. Any other throwable is rethrown, so the test fails
     * with its real cause. If the block throws nothing, the test fails naming the expected type.
     */
    private inline fun <reified E : Throwable> thrown(block: () -> Unit): E {
        try {
            block()
        } catch (e: Throwable) {
            if (e is E) return e
            throw e
        }
        fail("expected ${E::class.simpleName}")
        // fail already throws. This line only gives the function an end that compiles.
        throw AssertionError()
    }

    /**
     * Yields the KeelException's code, e.g. "LOCKED" or "WEAK_PASSWORD", so tests compare error
     * kinds instead of messages.
     */
    private fun code(block: () -> Unit): String = thrown<KeelException>(block).code

    @Test
    fun createLockAndUnlockAfterReopening() = runBlocking {
        val dir = tmp.newFolder("vault")
        val store = VaultStore(dir)
        assertFalse(store.status.value.initialized)
        store.setup(pw("correct horse"))
        val host = store.upsert(Host(label = "db", address = "10.0.0.5"))
        assertTrue(store.isUnlocked())
        store.lock()
        assertFalse(store.isUnlocked())
        // Locking empties the published snapshot as well as refusing reads.
        assertTrue(store.snapshot.value.entities.isEmpty())
        assertEquals("LOCKED", code { store.hosts() })

        // A fresh VaultStore on the same folder learns everything from disk: initialized, locked,
        // and "password" as its only protector kind.
        val reopened = VaultStore(dir)
        assertTrue(reopened.status.value.initialized)
        assertTrue(reopened.status.value.locked)
        assertEquals(listOf("password"), reopened.protectorKinds())
        reopened.unlock(pw("correct horse"))
        assertEquals(listOf("db"), reopened.hosts().map { it.label })
        // The id survives lock and reopen, so ids are stored, not reassigned on load.
        assertEquals(host.id, reopened.hosts().single().id)
        assertFalse(reopened.status.value.locked)
    }

    @Test
    fun wrongOrWeakPasswordIsRefused() = runBlocking {
        val dir = tmp.newFolder("vault")
        // The block given to code is not a suspend lambda, so suspend calls inside it need their
        // own runBlocking.
        assertEquals("WEAK_PASSWORD", code { runBlocking { VaultStore(dir).setup(pw("short")) } })
        // A refused setup writes no meta.json, so the next setup on this folder still succeeds.
        assertFalse(File(dir, "meta.json").exists())
        VaultStore(dir).setup(pw("correct horse"))
        assertEquals("ALREADY_INITIALIZED", code { runBlocking { VaultStore(dir).setup(pw("another one")) } })

        val store = VaultStore(dir)
        // A wrong password surfaces as WrongSecretException. A wrapper kind with no stored
        // protector gives NO_PROTECTOR instead.
        thrown<WrongSecretException> { runBlocking { store.unlock(pw("wrong horse")) } }
        assertFalse(store.isUnlocked())
        assertEquals("NO_PROTECTOR", code { runBlocking { store.unlock(FixedKeyWrapper()) } })
    }

    @Test
    fun changePasswordThenUnlockWithTheNewOne() = runBlocking {
        val dir = tmp.newFolder("vault")
        val store = VaultStore(dir)
        store.setup(pw("old password"))
        // The current password is checked before anything changes, and the exception carries a
        // user-facing message.
        val e = thrown<WrongSecretException> { runBlocking { store.changePassword("not it", "new password", ScryptCost.TEST) } }
        assertEquals("The current master password is not correct.", e.message)
        store.changePassword("old password", "new password", ScryptCost.TEST)
        store.lock()

        val reopened = VaultStore(dir)
        thrown<WrongSecretException> { runBlocking { reopened.unlock(pw("old password")) } }
        reopened.unlock(pw("new password"))
        assertTrue(reopened.isUnlocked())
    }

    @Test
    fun removePasswordOnlyWhileAnotherWayInRemains() = runBlocking {
        val dir = tmp.newFolder("vault")
        val store = VaultStore(dir)
        store.setup(pw("correct horse"))
        // Removing the only protector is refused. Once a keystore protector exists, the same call
        // succeeds.
        assertEquals("INVALID", code { runBlocking { store.removeProtector("password") } })

        store.addProtector(FixedKeyWrapper())
        store.removeProtector("password")
        assertEquals(listOf("keystore"), store.status.value.protectors)
        assertFalse(store.status.value.hasMasterPassword)
        store.lock()

        val reopened = VaultStore(dir)
        // With the password protector gone, a password unlock reports NO_PROTECTOR rather than a
        // wrong secret.
        assertEquals("NO_PROTECTOR", code { runBlocking { reopened.unlock(pw("correct horse")) } })
        reopened.unlock(FixedKeyWrapper())
        assertTrue(reopened.isUnlocked())
    }

    @Test
    fun startOverSetsTheOldVaultAside() = runBlocking {
        val dir = tmp.newFolder("vault")
        val store = VaultStore(dir)
        store.setup(pw("forgotten one"))
        // startOver needs a locked vault.
        assertEquals("UNLOCKED", code { runBlocking { store.startOver() } })
        store.lock()

        // The argument is the time in epoch ms. 0 gives the folder name from the UTC instant
        // 1970-01-01T00:00:00Z, with colons turned into dashes.
        val aside = store.startOver(0L)
        assertEquals("set-aside-1970-01-01T00-00-00Z", aside.name)
        assertEquals(setOf("meta.json", "data-personal.json"), aside.list()!!.toSet())
        assertFalse(store.status.value.initialized)
        store.setup(pw("a new password"))
        assertTrue(store.isUnlocked())
        assertTrue(store.hosts().isEmpty())
    }

    @Test
    fun damagedMetaFileIsReportedAndLeftAlone() = runBlocking {
        val dir = tmp.newFolder("vault")
        VaultStore(dir).setup(pw("correct horse"))
        val meta = File(dir, "meta.json")
        meta.writeText("{not json")

        val store = VaultStore(dir)
        assertTrue(store.status.value.initialized)
        // A meta file that cannot be parsed still counts as initialized. Unlock reports
        // VAULT_CORRUPT, setup refuses, and the file stays byte for byte.
        assertEquals("VAULT_CORRUPT", code { runBlocking { store.unlock(pw("correct horse")) } })
        assertEquals("ALREADY_INITIALIZED", code { runBlocking { store.setup(pw("correct horse")) } })
        assertEquals("{not json", meta.readText())
    }

    @Test
    fun unlockPurgesDeletionsOlderThanNinetyDays() = runBlocking {
        val dir = tmp.newFolder("vault")
        var now = 1_000_000L
        // The injected clock controls both tombstone ages and backup stamps.
        val store = VaultStore(dir, clock = { now })
        store.setup(pw("correct horse"))
        val old = store.upsert(Host(label = "old", address = "a"))
        store.delete(listOf(old.id))
        // Worked: old is deleted at 1_000_000 and recent at 1_000_000 + TTL − 5. The unlock at
        // 1_000_000 + TTL + 5 puts old 5 ms past the TTL and recent 10 ms inside it.
        now += VaultStore.TOMBSTONE_TTL_MS - 5
        val recent = store.upsert(Host(label = "recent", address = "b"))
        store.delete(listOf(recent.id))
        now += 10
        store.lock()

        // Only the deletion past the cutoff leaves the data file; its time goes to the purge ledger.
        val reopened = VaultStore(dir, clock = { now })
        reopened.unlock(pw("correct horse"))
        // recent is still listed though deleted, so deletions stay in the data file as entries
        // until purged.
        assertEquals(listOf(recent.id), reopened.rawEntities("personal").map { (it["id"] as JsonPrimitive).content })
        assertEquals(setOf(old.id), reopened.rawPurged("personal").keys)
        reopened.lock()
        // A further reopen must unlock cleanly after the purge.
        VaultStore(dir, clock = { now }).unlock(pw("correct horse"))
    }

    @Test
    fun rollingBackupsKeepTheNewestFiveTenMinutesApart() = runBlocking {
        val dir = tmp.newFolder("vault")
        var now = 1_000_000L
        val store = VaultStore(dir, clock = { now })
        store.setup(pw("correct horse"))
        val backups = File(dir, "backups")
        // Stamps of the kept copies of data-personal.json, newest first.
        fun copies() = FileUtil.listBackups(backups, "data-personal.json").map { it.second }

        // The first write of a file has nothing to copy; each later one copies what it replaces.
        store.upsert(Host(label = "a", address = "a"))
        // The copy is stamped with the clock at copy time, 1_000_000.
        assertEquals(listOf(now), copies())
        now += 60_000 // under ten minutes: no new copy
        store.upsert(Host(label = "b", address = "b"))
        assertEquals(1, copies().size)
        // Worked: the first stamp is 1_660_000, 660 s after the last copy, and each later one is
        // exactly 600 s on. So all six upserts copy, giving seven copies. The 1_000_000 copy and
        // the first stamp drop out, leaving the last five.
        val stamps = (1..6).map {
            now += 10 * 60_000
            store.upsert(Host(label = "c$it", address = "c"))
            now
        }
        assertEquals(stamps.takeLast(5).reversed(), copies())
    }
}
