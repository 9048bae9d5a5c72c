package dev.keel.core.sftp

import java.security.MessageDigest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

/**
 * Stored record of a sync between two ends, in the shape:
 *
 *     {
 *       "": "<record id>",
 *       "kind": "syncRecord",
 *       "ends": [{ "where": "<side>", "path": "<dir>" }, ...],
 *       "files": { "<relative path>": [size0, mtime0, size1, mtime1], ... }
 *     }
 *
 * `files` holds, for each relative path, the size and mtime the file had
 * on each end when the record was written.
 */
object SyncRecord {
    const val KIND = "syncRecord"

    /** The most tracked files one record carries before truncating. */
    const val MAX_FILES = 20_000

    data class End(val where: String, val path: String)

    /** Size and mtime of one file on each end. */
    data class Pair4(val size0: Long, val mtime0: Long, val size1: Long, val mtime1: Long) {
        fun flip(): Pair4 = Pair4(size1, mtime1, size0, mtime0)
    }

    enum class Verdict { SAME, NEWER, OLDER }

    /** An empty path stands for the root folder `/`. */
    fun cleanPath(p: String): String = p.trimEnd('/').ifEmpty { "/" }

    /**
     * Puts the two ends in a fixed order by `where` and `path`, so both
     * sides name the same record; the flag tells whether they were swapped.
     */
    fun orderEnds(a: End, b: End): Triple<End, End, Boolean> {
        val ka = a.where + "\n" + a.path
        val kb = b.where + "\n" + b.path
        return if (ka <= kb) Triple(a, b, false) else Triple(b, a, true)
    }

    /** The record's name, derived from a hash of its two ends. */
    fun recordId(first: End, second: End): String {
        val ends = buildJsonArray {
            listOf(first, second).forEach { e ->
                add(buildJsonObject {
                    put("where", e.where)
                    put("path", e.path)
                })
            }
        }
        return "syncrec-" +
            MessageDigest.getInstance("SHA-256").digest(ends.toString().toByteArray())
                .joinToString("") { "%02x".format(it) }.take(32)
    }

    /**
     * Compares both ends' current size and mtime with the recorded [pair]:
     * SAME when both still match, NEWER when only the far end matches,
     * OLDER when only this end matches, otherwise null.
     */
    fun judge(hereSize: Long, hereMtime: Long, thereSize: Long, thereMtime: Long, pair: Pair4?): Verdict? {
        pair ?: return null // no record for this file
        val thisSame = hereSize == pair.size0 && hereMtime == pair.mtime0
        val thatSame = thereSize == pair.size1 && thereMtime == pair.mtime1
        return when {
            thisSame && thatSame -> Verdict.SAME
            thatSame -> Verdict.NEWER
            thisSame -> Verdict.OLDER
            else -> null
        }
    }

    /**
     * What the record writes down about one file after a copy. Returns null
     * when the destination has the source's size and both mtimes are known
     * and lie within [toleranceMs] of each other; otherwise the sizes and
     * mtimes of both sides.
     */
    fun entryAfterCopy(
        srcSize: Long,
        srcMtime: Long,
        dstSize: Long,
        dstMtime: Long,
        toleranceMs: Long,
    ): Pair4? {
        val preserved = srcSize == dstSize && srcMtime != 0L && dstMtime != 0L &&
            java.lang.Math.abs(srcMtime - dstMtime) <= toleranceMs
        return if (preserved) null else Pair4(srcSize, srcMtime, dstSize, dstMtime)
    }

    private fun validRel(rel: String): Boolean =
        rel.isNotEmpty() && rel.length <= 4096 && !rel.startsWith("/") &&
            rel.split('/').none { it == ".." || it == "." || it.isEmpty() }

    /** A four-number entry, or `null` unless it holds four finite, non-negative numbers. */
    private fun pairOf(e: JsonElement?): Pair4? {
        val arr = e as? JsonArray ?: return null
        if (arr.size != 4) return null
        val nums = arr.map { (it as? JsonPrimitive)?.takeIf { p -> !p.isString }?.doubleOrNull }
        if (nums.any { it == null || !it.isFinite() || it < 0 }) return null
        return Pair4(nums[0]!!.toLong(), nums[1]!!.toLong(), nums[2]!!.toLong(), nums[3]!!.toLong())
    }

    /** A record's `files`, valid entries only — nothing downstream sees garbage. */
    fun cleanFiles(files: JsonElement?): Map<String, Pair4> {
        val obj = files as? JsonObject ?: return emptyMap()
        val ok = linkedMapOf<String, Pair4>()
        obj.keys.sorted().forEach { rel ->
            if (ok.size >= MAX_FILES) return@forEach
            if (validRel(rel)) pairOf(obj[rel])?.let { ok[rel] = it }
        }
        return ok
    }

    /** The file map a stored record holds — empty when [raw] is missing or not a sync record. */
    fun filesOf(raw: JsonObject?): Map<String, Pair4> {
        val rec = raw ?: return emptyMap()
        if ((rec["kind"] as? JsonPrimitive)?.content != KIND) return emptyMap()
        return cleanFiles(rec["files"])
    }

    /**
     * Drops every path in [gone] and everything under it, then applies
     * [set] (a null value removes the entry), then caps the map at
     * [MAX_FILES]. Returns null when nothing would change.
     */
    fun applyChanges(
        files: Map<String, Pair4>,
        set: Map<String, Pair4?>,
        gone: Collection<String>,
    ): Map<String, Pair4>? {
        var changed = false
        val keep = linkedMapOf<String, Pair4>()
        val subtrees = gone.map { "$it/" }
        files.forEach { (k, v) ->
            if (k in gone || subtrees.any { k.startsWith(it) }) changed = true else keep[k] = v
        }
        set.forEach { (rel, pair) ->
            if (pair == null) {
                if (keep.remove(rel) != null) changed = true
            } else if (keep[rel] != pair) {
                keep[rel] = pair
                changed = true
            }
        }
        if (keep.size > MAX_FILES) {
            keep.keys.sorted().drop(MAX_FILES).forEach { keep.remove(it) }
            changed = true
        }
        return keep.takeIf { changed }
    }

    /** The record for [id], its two ends and its files. */
    fun toRecord(id: String, first: End, second: End, files: Map<String, Pair4>): JsonObject =
        buildJsonObject {
            put("id", id)
            put("kind", KIND)
            put("ends", buildJsonArray {
                listOf(first, second).forEach { e ->
                    add(buildJsonObject {
                        put("where", e.where)
                        put("path", e.path)
                    })
                }
            })
            put("files", buildJsonObject {
                files.forEach { (rel, pair) ->
                    put(rel, buildJsonArray {
                        add(JsonPrimitive(pair.size0))
                        add(JsonPrimitive(pair.mtime0))
                        add(JsonPrimitive(pair.size1))
                        add(JsonPrimitive(pair.mtime1))
                    })
                }
            })
        }

    /** True when [raw] is a sync record with one of its ends on [where]. */
    fun names(raw: JsonObject, where: String): Boolean {
        if ((raw["kind"] as? JsonPrimitive)?.content != KIND) return false
        val ends = raw["ends"] as? JsonArray ?: return false
        return ends.any { e -> ((e as? JsonObject)?.get("where") as? JsonPrimitive)?.content == where }
    }
}
