/*
 * A backup of the personal vault exported from one store and restored into a fresh one; a wrong
 * backup password is reported as WrongPassphraseException, so the caller can ask again.
 */
package dev.keel.core.sync

import dev.keel.core.WrongPassphraseException
import dev.keel.core.model.Host
import dev.keel.core.vault.PasswordKeyWrapper
import dev.keel.core.vault.ScryptCost
import dev.keel.core.vault.VaultStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class BackupsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private suspend fun newStore(name: String) =
        VaultStore(tmp.newFolder(name)).also { it.setup(PasswordKeyWrapper("vault password", ScryptCost.TEST)) }

    @Test
    fun exportThenRestoreIntoAFreshVault() = runBlocking {
        val source = newStore("a")
        source.upsert(Host(label = "db", address = "10.0.0.5"))
        source.upsert(Host(label = "web", address = "10.0.0.6"))
        val text = Backups.export(source, password = "backup password", cost = ScryptCost.TEST)

        val target = newStore("b")
        try {
            Backups.restore(target, text, "wrong password")
            fail("a wrong backup password must be refused")
        } catch (_: WrongPassphraseException) {
        }
        assertEquals(2, Backups.restore(target, text, "backup password"))
        assertEquals(setOf("db", "web"), target.hosts().map { it.label }.toSet())
        // A second restore brings nothing new.
        assertEquals(0, Backups.restore(target, text, "backup password"))
    }
}
