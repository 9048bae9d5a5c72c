/*
 * The session log's text rules (the app's telnet and serial tests record and read real logs).
 */
package dev.keel.android.sessions

import org.junit.Assert.assertEquals
import org.junit.Test

class SessionLogStoreTest {
    @Test
    fun logTextKeepsTheLastFrameOfAProgressLine() {
        assertEquals("a\n100%\nb", SessionLogStore.stripAnsi("a\r\n 10%\r\u001B[K100%\nb"))
    }
}
