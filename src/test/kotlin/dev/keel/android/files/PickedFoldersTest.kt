/*
 * Picked folders: a folder handed back by the system picker is kept (its grant persisted), listed
 * by name, and forgotten again.
 */
package dev.keel.android.files

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(dev.keel.android.KeelTestRunner::class)
@Config(application = Application::class)
class PickedFoldersTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun keptFolderIsListedByNameThenForgotten() {
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic")
        val picked = PickedFolders(context)
        picked.keep(tree)
        val roots = picked.roots()
        assertEquals(listOf("Music"), roots.map { it.name })
        assertEquals(tree, roots.single().uri)
        // The Files tab's snapshot reads the same list.
        assertEquals(roots, PhoneAccess(all = false, picked = PickedFolders(context).roots()).picked)
        picked.forget(roots.single().tree)
        assertTrue(picked.roots().isEmpty())
    }
}
