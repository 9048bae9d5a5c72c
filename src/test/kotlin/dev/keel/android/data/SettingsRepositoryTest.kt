/*
 * Settings written through SettingsRepository are read back by a new instance (a restarted app).
 */
package dev.keel.android.data

import android.app.Application
import dev.keel.android.KeelTestRunner
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Saves auto-lock minutes and biometric unlock through one repository on a file in a temporary
 * folder, then reads both from a second repository built on the same file with a fresh scope.
 */
@RunWith(KeelTestRunner::class)
@Config(application = Application::class)
class SettingsRepositoryTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun settingSurvivesARestart() {
        val file = File(tmp.root, "settings.json")
        val job = SupervisorJob()
        val first = SettingsRepository(file, CoroutineScope(job))
        first.update { it.copy(security = it.security.copy(autoLockMinutes = 15, biometricUnlock = true)) }
        // Waits for every child the first instance's scope has launched, so the second instance
        // reads the file only after the write ends.
        runBlocking { job.children.toList().joinAll() }

        val second = SettingsRepository(file, CoroutineScope(SupervisorJob()))
        assertEquals(15, second.settings.value.security.autoLockMinutes)
        assertEquals(true, second.settings.value.security.biometricUnlock)
    }
}
