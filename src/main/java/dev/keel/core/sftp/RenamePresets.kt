/*
 * Turns named rename step chains into JSON text and back, and merges a new preset into a saved
 * list. Encoding goes encode → toJson per step, with scope, where and numberAs mapping each enum
 * or position to a tag. Decoding goes decode → fromJson per step. Each field read falls back to a
 * default, and the scopeOf and whereOf helpers do the same for tags, so bad input shrinks the
 * result instead of failing. The only shared state is the read-only numberAs table, used in both
 * directions. saved applies the same size cap that decode enforces.
 */
package dev.keel.core.sftp

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Saved batch-rename recipes — named step chains — serialized to a small JSON
 *  list via `kotlinx.serialization.json`. Each [BatchRename.Step] maps to a tagged
 *  JSON object; unknown or malformed entries are skipped rather than throwing,
 *  so a hand-edited or older file degrades gracefully. */
object RenamePresets {

    /** A named, reusable recipe. */
    data class Preset(val name: String, val steps: List<BatchRename.Step>)

    /** Hard cap on how many presets are decoded from a file or kept by [saved]. */
    const val MAX_PRESETS = 100

    /**
     * Used both ways: encoding calls getValue, so every NumberAs that reaches toJson needs an
     * entry here. Decoding scans the entries for the matching tag. Tags differ only by case
     * (letters and LETTERS), so the match must be exact.
     */
    private val numberAs = mapOf(
        BatchRename.NumberAs.DECIMAL to "decimal",
        BatchRename.NumberAs.LETTERS to "letters",
        BatchRename.NumberAs.LETTERS_UPPER to "LETTERS",
        BatchRename.NumberAs.ROMAN to "roman",
        BatchRename.NumberAs.ROMAN_UPPER to "ROMAN",
        BatchRename.NumberAs.HEX to "hex",
        BatchRename.NumberAs.HEX_UPPER to "HEX",
    )

    /**
     * Inverse of scopeOf. Any tag other than "ext" or "whole" decodes as NAME, including a missing
     * field (read as "") and case variants such as "Ext".
     */
    private fun scope(s: BatchRename.Scope) = when (s) {
        BatchRename.Scope.NAME -> "name"
        BatchRename.Scope.EXT -> "ext"
        BatchRename.Scope.WHOLE -> "whole"
    }

    private fun scopeOf(s: String) = when (s) {
        "ext" -> BatchRename.Scope.EXT
        "whole" -> BatchRename.Scope.WHOLE
        else -> BatchRename.Scope.NAME
    }

    /**
     * Start and End become strings and At becomes a bare number; whereOf tells them apart by
     * primitive type.
     */
    private fun where(w: BatchRename.Where): JsonElement = when (w) {
        BatchRename.Where.Start -> JsonPrimitive("start")
        BatchRename.Where.End -> JsonPrimitive("end")
        is BatchRename.Where.At -> JsonPrimitive(w.index)
    }

    private fun whereOf(e: JsonElement?, fallback: BatchRename.Where): BatchRename.Where = when {
        // Checking strings first means a quoted "3" falls to the fallback rather than At(3). A
        // missing key, JSON null or 2.5 also reaches the fallback.
        e is JsonPrimitive && e.isString -> when (e.content) {
            "start" -> BatchRename.Where.Start
            "end" -> BatchRename.Where.End
            else -> fallback
        }
        e is JsonPrimitive && e.intOrNull != null -> BatchRename.Where.At(e.intOrNull!!)
        else -> fallback
    }

    /** Encode one step as a compact JSON object with a "kind" discriminator.
     *  Built with [buildJsonObject] so every string field is escaped correctly. */
    fun toJson(step: BatchRename.Step): JsonObject = buildJsonObject {
        // Each branch writes a "kind" tag that must equal a branch label in fromJson; ChangeCase
        // is tagged "case" and Names "list".
        when (step) {
            is BatchRename.Step.Replace -> {
                // Replace and Regex share a layout apart from find versus pattern, and decode with
                // the same defaults.
                put("kind", "replace"); put("find", step.find); put("with", step.with)
                put("matchCase", step.matchCase); put("firstOnly", step.firstOnly); put("scope", scope(step.scope))
            }
            is BatchRename.Step.Regex -> {
                put("kind", "regex"); put("pattern", step.pattern); put("with", step.with)
                put("matchCase", step.matchCase); put("firstOnly", step.firstOnly); put("scope", scope(step.scope))
            }
            is BatchRename.Step.Remove -> {
                put("kind", "remove")
                // Counts and flags for Remove decode to 0, false or "" when absent.
                put("first", step.first); put("last", step.last); put("from", step.from); put("count", step.count)
                put("chars", step.chars); put("digits", step.digits); put("symbols", step.symbols); put("accents", step.accents)
                put("cropBefore", step.cropBefore); put("cropAfter", step.cropAfter)
            }
            is BatchRename.Step.Clean -> {
                put("kind", "clean")
                put("trim", step.trim); put("collapse", step.collapse)
                // Enum names are lowercased here; fromJson compares against lowercased names and
                // turns an unknown value into KEEP.
                put("separators", step.separators.name.lowercase()); put("wordSpace", step.wordSpace)
            }
            is BatchRename.Step.ChangeCase -> {
                // Unlike separators, an unknown case name makes fromJson return null, so the whole
                // step is dropped.
                put("kind", "case"); put("to", step.to.name.lowercase()); put("scope", scope(step.scope))
            }
            is BatchRename.Step.Insert -> {
                put("kind", "insert"); put("text", step.text); put("at", where(step.at))
            }
            is BatchRename.Step.Move -> {
                put("kind", "move")
                // Decoding treats every value but "end" as start, so a missing "from" restores
                // fromStart = true.
                put("from", if (step.fromStart) "start" else "end"); put("count", step.count)
                put("to", where(step.to)); put("copy", step.copy)
            }
            is BatchRename.Step.Number -> {
                put("kind", "number")
                put("at", where(step.at)); put("start", step.start); put("step", step.step)
                // Decoding clamps pad to 0..12, so a step saved with pad 20 comes back with pad
                // 12.
                put("pad", step.pad); put("sep", step.sep); put("perFolder", step.perFolder)
                put("as", numberAs.getValue(step.how))
            }
            is BatchRename.Step.Date -> {
                put("kind", "date")
                // Same start/end rule as move: only "end" decodes to atStart = false.
                put("at", if (step.atStart) "start" else "end")
                put("format", step.format); put("sep", step.sep)
                // Only "today" decodes to today = true; any other source, or none, means modified.
                put("source", if (step.today) "today" else "modified")
            }
            is BatchRename.Step.Ext -> {
                // An unrecognised "to" value makes fromJson drop this step.
                put("kind", "ext"); put("to", step.to.name.lowercase()); put("value", step.value)
            }
            is BatchRename.Step.Name -> {
                put("kind", "name"); put("template", step.template)
            }
            is BatchRename.Step.Names -> {
                // If keepExt is absent, decoding defaults it to true, unlike the other flags here.
                put("kind", "list"); put("text", step.text); put("keepExt", step.keepExt)
            }
        }
    }

    // Defensive accessors — a hand-edited or older file may omit/mistype a field,
    // so fall back to a harmless default rather than throwing.
    private fun JsonObject.string(key: String, fallback: String = "") =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: fallback

    /**
     * A value that is not a primitive, or not an integer, gives the fallback.
     */
    private fun JsonObject.int(key: String, fallback: Int) =
        (this[key] as? JsonPrimitive)?.intOrNull ?: fallback

    /**
     * JSON null or a non-boolean primitive gives the fallback.
     */
    private fun JsonObject.bool(key: String, fallback: Boolean) =
        (this[key] as? JsonPrimitive)?.booleanOrNull ?: fallback

    /** Decode one step; null if the object is missing/unknown kind or an enum it
     *  needs. Callers drop the null entry so one bad step doesn't lose the rest. */
    fun fromJson(o: JsonObject): BatchRename.Step? { return when (o.string("kind")) {
        "replace" -> BatchRename.Step.Replace(
            o.string("find"), o.string("with"), o.bool("matchCase", false),
            o.bool("firstOnly", false), scopeOf(o.string("scope")),
        )
        "regex" -> BatchRename.Step.Regex(
            o.string("pattern"), o.string("with"), o.bool("matchCase", false),
            o.bool("firstOnly", false), scopeOf(o.string("scope")),
        )
        "remove" -> BatchRename.Step.Remove(
            first = o.int("first", 0), last = o.int("last", 0),
            from = o.int("from", 0), count = o.int("count", 0),
            chars = o.string("chars"),
            digits = o.bool("digits", false), symbols = o.bool("symbols", false), accents = o.bool("accents", false),
            cropBefore = o.string("cropBefore"), cropAfter = o.string("cropAfter"),
        )
        "clean" -> BatchRename.Step.Clean(
            o.bool("trim", false), o.bool("collapse", false),
            BatchRename.Separators.entries.firstOrNull { it.name.lowercase() == o.string("separators") }
                ?: BatchRename.Separators.KEEP,
            o.bool("wordSpace", false),
        )
        "case" -> BatchRename.Step.ChangeCase(
            BatchRename.Case.entries.firstOrNull { it.name.lowercase() == o.string("to") } ?: return null,
            scopeOf(o.string("scope")),
        )
        "insert" -> BatchRename.Step.Insert(o.string("text"), whereOf(o["at"], BatchRename.Where.Start))
        "move" -> BatchRename.Step.Move(
            fromStart = o.string("from") != "end", count = o.int("count", 1),
            to = whereOf(o["to"], BatchRename.Where.End), copy = o.bool("copy", false),
        )
        "number" -> BatchRename.Step.Number(
            at = whereOf(o["at"], BatchRename.Where.End),
            start = o.int("start", 1), step = o.int("step", 1), pad = o.int("pad", 0).coerceIn(0, 12),
            sep = o.string("sep"), perFolder = o.bool("perFolder", false),
            how = numberAs.entries.firstOrNull { it.value == o.string("as") }?.key ?: BatchRename.NumberAs.DECIMAL,
        )
        "date" -> BatchRename.Step.Date(
            atStart = o.string("at") != "end",
            format = o.string("format", "YYYY-MM-DD"), sep = o.string("sep"),
            today = o.string("source") == "today",
        )
        "ext" -> BatchRename.Step.Ext(
            BatchRename.ExtTo.entries.firstOrNull { it.name.lowercase() == o.string("to") } ?: return null,
            o.string("value"),
        )
        "name" -> BatchRename.Step.Name(o.string("template"))
        "list" -> BatchRename.Step.Names(o.string("text"), o.bool("keepExt", true))
        else -> null
    } }

    /** Encode the full preset list to a compact JSON array string. */
    fun encode(presets: List<Preset>): String = buildJsonArray {
        // Names are written as given. decode trims them and cuts them to 80 characters, so "
        // Photos " comes back as "Photos". A preset with no steps is written but will not survive
        // decode.
        for (p in presets) add(buildJsonObject {
            put("name", p.name)
            put("steps", JsonArray(p.steps.map { toJson(it) }))
        })
    }.toString()

    /** Decode a preset list. Tolerant of hand-edited or older input: a preset is
     *  dropped if it is structurally broken, if its name is blank, or if its step
     *  chain decoded to nothing. At most [MAX_PRESETS] entries are read and each
     *  name is trimmed and cut to 80 characters. */
    fun decode(text: String?): List<Preset> {
        // Null, empty or whitespace-only input gives an empty list without parsing.
        if (text.isNullOrBlank()) return emptyList()
        // Malformed JSON or a top-level value that is not an array throws inside runCatching and
        // yields an empty list.
        val arr = runCatching { Json.parseToJsonElement(text).jsonArray }.getOrNull() ?: return emptyList()
        // The cap counts raw entries before broken ones are dropped. With 100 bad entries first,
        // later good ones are never read.
        return arr.take(MAX_PRESETS).mapNotNull { el ->
            runCatching {
                // A non-object entry throws here; runCatching turns that into null and only this
                // preset is lost.
                val o = el.jsonObject
                // A missing name throws via !!, and an array or object throws in jsonPrimitive. A
                // numeric name such as 42 is kept as "42".
                val name = o["name"]!!.jsonPrimitive.content.trim().take(80)
                // Entries that are not objects are skipped silently, as are steps fromJson
                // rejects.
                val steps = o["steps"]!!.jsonArray.mapNotNull { (it as? JsonObject)?.let { se -> fromJson(se) } }
                // A preset whose name is empty after trimming, or whose every step was rejected,
                // is discarded.
                if (name.isNotEmpty() && steps.isNotEmpty()) Preset(name, steps) else null
            }.getOrNull()
        }
    }

    /** Insert/replace [preset] by name, keeping the list sorted case-insensitively
     *  and capped at [MAX_PRESETS] — so however many saves a session makes, the
     *  store never exceeds the bound [decode] applies on the way back in. */
    fun saved(list: List<Preset>, preset: Preset): List<Preset> =
        (list.filterNot { it.name == preset.name }
            .sortedBy { it.name.lowercase() }
            .take(MAX_PRESETS - 1) + preset)
            .sortedBy { it.name.lowercase() }
}
