/*
 * The app's resources are compiled into the table Robolectric loads, at the ids R.java gives.
 */
package dev.keel.android

import android.app.Application
import androidx.core.content.res.ResourcesCompat
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(KeelTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    @Test
    fun colourAndFontResolve() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        assertEquals(0xFF0E141B.toInt(), context.getColor(R.color.hull))
        assertNotNull(ResourcesCompat.getFont(context, R.font.jetbrains_mono_regular))
    }
}
