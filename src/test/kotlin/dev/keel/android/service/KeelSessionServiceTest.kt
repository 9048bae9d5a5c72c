/*
 * The keep-alive service: in the foreground with its notification while there is live work, the
 * notification's tap opening the sessions screen, and stopped (reporting back) once the work is gone.
 */
package dev.keel.android.service

import android.app.Application
import android.os.Looper
import dev.keel.android.KeelTestRunner
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(KeelTestRunner::class)
@Config(application = Application::class)
class KeelSessionServiceTest {
    @Test
    fun runsInTheForegroundWhileWorkLives() {
        // Two sessions and one forward count as live work; the flag records whether the callback
        // given to attach has run.
        val work = MutableStateFlow(LiveCounts(sessions = 2, forwards = 1))
        var stopped = false
        // attach comes before the service is built, so the service created next finds this flow
        // and callback.
        KeelSessionService.attach(work) { stopped = true }
        val controller = Robolectric.buildService(KeelSessionService::class.java).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        assertTrue(KeelSessionService.running)

        val shown = service.lastForegroundNotification!!
        // The notification text follows the flow's counts: 2 sessions and 1 forward show as "2
        // sessions · 1 forward".
        assertEquals("2 sessions · 1 forward", shown.extras.getCharSequence("android.text").toString())
        assertEquals("dev.keel.android.OPEN_SESSIONS", shadowOf(shown.contentIntent).savedIntent.action)

        // With LiveCounts() at its defaults, idling the main looper lets the service react: it
        // stops itself and leaves the foreground.
        work.value = LiveCounts()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(service.isStoppedBySelf)
        assertTrue(service.isForegroundStopped)

        // After destroy, running reads false and the callback passed to attach has run.
        controller.destroy()
        assertFalse(KeelSessionService.running)
        assertTrue(stopped)
    }
}
