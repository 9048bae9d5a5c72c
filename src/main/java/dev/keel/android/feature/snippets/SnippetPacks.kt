/*
 * Turns pack files into snippets and works out what installing packs would add, update or flag for
 * review. packChanges walks each pack against the existing snippets, and packSnippets and
 * missingCount both rerun it and read one part of its result. toSnippet builds each added or
 * updated snippet.
 */
package dev.keel.android.feature.snippets

import dev.keel.core.model.Snippet
import kotlinx.serialization.json.Json

private val json = Json { ignoreUnknownKeys = true }

/** Parses a pack file, ignoring unknown keys. */
fun parseSnippetPacks(text: String): List<SnippetPack> =
    json.decodeFromString(PackFile.serializer(), text).packs

/**
 * Fields not set here come from base, so an update built on an existing snippet keeps its id and
 * other fields.
 */
private fun PackSnippet.toSnippet(folder: String, base: Snippet = Snippet()): Snippet =
    base.copy(
        label = label,
        script = script,
        description = if (changes) "$description Changes things: review, then press Enter." else description,
        tags = tags,
        folder = folder,
        // Pack actions that change things are typed but not run (autoRun false); others leave it null.
        autoRun = if (changes) false else null,
    )

/**
 * Everything a pack changes when installed.
 *
 * Only snippets filed under the pack's folder or one of its former folders
 * are considered. One still carrying a retired script, verbatim, is updated
 * to the pack's current script; if the pack no longer has its label, its id
 * is reported for review instead. Pack snippets whose label is not yet filed
 * there are added.
 */
fun packChanges(packs: List<SnippetPack>, existing: List<Snippet>): PackChanges {
    val add = mutableListOf<Snippet>()
    val fix = mutableListOf<Snippet>()
    val review = mutableListOf<String>()
    packs.forEach { pack ->
        val filed = existing.filter { it.folder == pack.folder || it.folder in pack.formerFolders }
        val byLabel = pack.snippets.associateBy { it.label }
        filed.forEach { snippet ->
            val stale = pack.retired[snippet.label]
            // A script edited away from every retired version fails this test, so the snippet is
            // left alone.
            if (stale != null && snippet.script in stale) {
                val current = byLabel[snippet.label]
                // A retired script whose label has left the pack cannot be updated.
                if (current == null) {
                    review.add(snippet.id)
                } else if (current.script != snippet.script) {
                    fix.add(current.toSnippet(pack.folder, base = snippet))
                }
            }
        }
        // Labels include snippets under former folders. For example, if the filed labels are {a}
        // and the pack has a and b, only b is added.
        val labels = filed.map { it.label }.toSet()
        pack.snippets.filter { it.label !in labels }.forEach { add.add(it.toSnippet(pack.folder)) }
    }
    return PackChanges(add, fix, review)
}

/**
 * Brand-new pack snippets to add: not already filed under the pack (or its
 * former folders) by label.
 */
fun packSnippets(packs: List<SnippetPack>, existing: List<Snippet>): List<Snippet> =
    packChanges(packs, existing).add

/** The change count [packChanges] reports for a single pack. */
fun missingCount(pack: SnippetPack, existing: List<Snippet>): Int =
    packChanges(listOf(pack), existing).count
