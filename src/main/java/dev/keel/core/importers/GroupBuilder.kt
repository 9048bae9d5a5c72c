/*
 * Turns a list of group names into nested Group entries in one ImportPreview and returns the
 * deepest id, or null when every name is blank. Each prefix is created once and reused across
 * calls, so shared parents never repeat.
 */
package dev.keel.core.importers

import dev.keel.core.model.Group

/**
 * Resolves group paths into a group tree in the preview, creating each
 * intermediate group once.
 */
internal class GroupBuilder(private val preview: ImportPreview) {
    private val byPath = HashMap<String, String>()

    fun ensure(path: List<String>): String? {
        val segs = path.map { it.trim() }.filter { it.isNotEmpty() }
        var parent: String? = null
        for (i in segs.indices) {
            val key = segs.subList(0, i + 1).joinToString("\u0000")
            parent = byPath.getOrPut(key) {
                val id = tmpId("grp")
                preview.groups += Group(id, name = segs[i], parentId = parent)
                id
            }
        }
        return parent
    }
}
