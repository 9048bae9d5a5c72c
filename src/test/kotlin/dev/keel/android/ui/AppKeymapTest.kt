/*
 * Keyboard shortcuts: a chord saved in the keymap reads back in the same words and, through
 * AppKeys, runs its command when the key is pressed.
 */
package dev.keel.android.ui

import android.app.Application
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import dev.keel.android.KeelTestRunner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(KeelTestRunner::class)
@Config(application = Application::class)
class AppKeymapTest {
    @After
    fun clear() {
        AppKeys.keymap = null
    }

    @Test
    fun savedCtrlKReadsBackAndFires() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        AppKeymap(context).set(AppCommand.NewConnection, Accel.parse("Ctrl+K"))

        // A fresh keymap reads the chord back from the stored preferences.
        val keymap = AppKeymap(context)
        assertEquals("Ctrl+K", keymap.accelFor(AppCommand.NewConnection).toString())

        AppKeys.keymap = keymap
        val ran = mutableListOf<AppCommand>()
        val unregister = AppKeys.register { ran += it; true }
        val down = KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_K, 0, KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON)
        assertTrue(AppKeys.dispatch(down))
        // The key up of a chord that ran is consumed too.
        assertTrue(AppKeys.dispatch(KeyEvent.changeAction(down, KeyEvent.ACTION_UP)))
        unregister()
        assertEquals(listOf(AppCommand.NewConnection), ran)

        // Ctrl+Tab moved to another command goes back to its own on reset, and only there.
        keymap.set(AppCommand.NewConnection, Accel.parse("Ctrl+Tab"))
        keymap.reset(AppCommand.NextSession)
        assertNull(keymap.accelFor(AppCommand.NewConnection))
        assertNull(AppKeymap(context).accelFor(AppCommand.NewConnection))
    }

    @Test
    fun chordNamesRoundTrip() {
        for (chord in listOf("Ctrl+Shift+Tab", "Alt+F5", "Ctrl+Alt+Up", "Meta+.", "Ctrl+Tab", "Ctrl++")) {
            assertEquals(chord, Accel.parse(chord).toString())
        }
        // Every command is stored under its own non-empty key.
        val ids = AppCommand.entries.map { it.id }
        assertTrue(ids.none { it.isEmpty() })
        assertEquals(ids.size, ids.toSet().size)
        assertNull(AppCommand.byId(""))
    }
}
