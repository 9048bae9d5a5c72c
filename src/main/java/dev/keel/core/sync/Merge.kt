/*
 * Merges replicated entity sets into one deterministic result. mergeReplicas is the entry point:
 * it unions the replicas' purge sets through mergePurged, stamps expired tombstones into that
 * union, filters each replica through liveEntities, and hands the survivors to mergeEntities.
 * mergeEntities keeps one entity per id using pickWinner, which compares clocks read by clock and
 * breaks ties by tombstone status and then canonical JSON. mergeVaultMeta reuses the same winner
 * rule for vault metadata, and sameEntities compares two sets regardless of order.
 */
package dev.keel.core.sync

import dev.keel.core.model.EntityCodec
import dev.keel.core.model.JsJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Merge and purge rules for synced entity sets: last-writer-wins by `updatedAt`, soft-delete
 * tombstones, and grow-only purge sets that let expired tombstones be discarded safely.
 */
object Merge {

  /** The tombstone GC TTL (90 days, 7776000000 ms). */
  const val TOMBSTONE_TTL_MS: Long = 90L * 24 * 60 * 60 * 1000

  /** Canonical JSON (sorted recursively) — the deterministic key-order-independent total order. */
  fun canonicalJson(o: JsonObject): String = JsJson.canonical(o)

  /**
   * LWW clock: a non-string `updatedAt` read as a long; a fractional number is truncated.
   * A missing, string or unparseable clock yields null.
   */
  private fun clock(o: JsonObject): Long? =
    (o["updatedAt"] as? JsonPrimitive)?.takeIf { !it.isString }
      ?.let { it.longOrNull ?: it.content.toDoubleOrNull()?.toLong() }

  /**
   * LWW winner between two entities: higher `updatedAt` wins (a missing clock counts as 0); a tie
   * resolves to the tombstone, then to the canonical-JSON total order, so every replica picks the
   * same entity.
   */
  fun pickWinner(a: JsonObject, b: JsonObject): JsonObject {
    // mergeEntities drops clockless entities before calling, so the 0 default matters for other
    // callers such as mergeVaultMeta.
    val tsa = clock(a) ?: 0L
    val tsb = clock(b) ?: 0L
    // Example: clocks 5 and 7 pick the second argument; equal clocks where only one is deleted
    // pick the deleted one.
    return if (tsa != tsb) { if (tsa > tsb) a else b }
      // Tie on updatedAt: a tombstone wins, otherwise the canonical-JSON greater one.
      else if (EntityCodec.isDeleted(a) != EntityCodec.isDeleted(b)) { if (EntityCodec.isDeleted(a)) a else b }
      else { if (canonicalJson(a) < canonicalJson(b)) b else a }
  }

  /**
   * Merge entity sets by LWW per id. Entities without an id or clock are dropped, as are
   * tombstones older than `now - ttlMs`. The result is sorted by id.
   */
  fun mergeEntities(
    replicas: List<List<JsonObject>>,
    now: Long,
    ttlMs: Long = TOMBSTONE_TTL_MS,
  ): List<JsonObject> {
    // Keyed by id; insertion order does not matter because the result is re-sorted by id below.
    val best = LinkedHashMap<String, JsonObject>()
    for (entities in replicas) {
      for (e in entities) {
        val id = EntityCodec.id(e) ?: continue
        if (clock(e) == null) continue // no clock ⇒ dropped
        val cur = best[id]
        best[id] = if (cur == null) e else pickWinner(cur, e)
      }
    }
    // Example: a now of 100 days in ms with the default 90-day TTL gives a 10-day horizon, so a
    // tombstone stamped at day 9 is dropped while one at day 10 stays.
    val horizon = now - ttlMs
    return best.values
      .filterNot { EntityCodec.isDeleted(it) && (clock(it) ?: 0L) < horizon }
      .sortedWith { a, b -> (EntityCodec.id(a)!!).compareTo(EntityCodec.id(b)!!) }
  }

  /**
   * Grow-only union of purge sets, keeping the latest stamp per id; null sets and the
   * `__proto__` key are skipped.
   */
  fun mergePurged(vararg sets: Map<String, Long>?): Map<String, Long> {
    val out = LinkedHashMap<String, Long>()
    for (replica in sets) {
      if (replica == null) continue
      for ((k, v) in replica) {
        if (k == "__proto__") continue
        // Keeping the larger stamp means the sets can be merged in any order and give the same
        // map.
        if (out[k] == null || v > out[k]!!) out[k] = v
      }
    }
    return out
  }

  /**
   * The whole pull merge step: union the replicas' purge sets, add expired tombstones to it, drop
   * the entities it purges, and LWW-merge the rest.
   */
  fun mergeReplicas(replicas: List<Replica>, now: Long, ttlMs: Long = TOMBSTONE_TTL_MS): Merged {
    // Copied to a mutable map because expired tombstones are added to it below.
    val purged = mergePurged(*replicas.map { it.purged }.toTypedArray()).toMutableMap()
    // Mark tombstones past the horizon into purged first, so a stale copy in another replica
    // cannot resurrect them. A mark only raises an existing stamp.
    val horizon = now - ttlMs
    for (replica in replicas) {
      for (e in replica.entities) {
        val id = EntityCodec.id(e) ?: continue
        val ts = clock(e) ?: continue
        // Only tombstones strictly older than the horizon are marked, which is the same cut-off
        // mergeEntities uses to drop them.
        if (!EntityCodec.isDeleted(e) || ts >= horizon) continue
        val cur = purged[id]
        if (cur != null && ts <= cur) continue
        purged[id] = ts
      }
    }
    // Purged entities are removed before LWW, so no copy whose clock is at or below its stamp can
    // win. Expired tombstones also leave the entity list but stay recorded in purged.
    val entities = mergeEntities(replicas.map { liveEntities(purged, it.entities) }, now, ttlMs)
    return Merged(entities, purged)
  }

  /** Drops the entities whose clock is not newer than their purge stamp. */
  private fun liveEntities(purged: Map<String, Long>, entities: List<JsonObject>): List<JsonObject> =
    entities.filterNot { e ->
      val id = EntityCodec.id(e) ?: return@filterNot false
      // Entities with no purge entry always pass. A clockless entity that has one counts as older
      // and is dropped.
      val ts = purged[id] ?: return@filterNot false
      (clock(e) ?: Long.MIN_VALUE) <= ts
    }

  /** Picks the newer of two vault metas by the entity LWW rule; `a` wins when `b` is null. */
  fun mergeVaultMeta(a: PortableVaultMeta, b: PortableVaultMeta?): PortableVaultMeta {
    // Wrap a meta as a live entity so pickWinner can compare it.
    fun clocked(meta: PortableVaultMeta): JsonObject {
      val fields = LinkedHashMap<String, JsonElement>(meta.toJson())
      // A fixed id and deleted flag leave the clock, then canonical JSON, to decide the
      // comparison.
      fields["id"] = JsonPrimitive("x")
      fields["deleted"] = JsonPrimitive(false)
      return JsonObject(fields)
    }
    if (b != null) {
      val ca = clocked(a)
      // The identity check works because pickWinner always returns one of its own arguments.
      if (pickWinner(ca, clocked(b)) !== ca) return b
    }
    return a
  }

  /** Order-insensitive equality of two entity sets by id and canonical JSON. */
  fun sameEntities(a: List<JsonObject>, b: List<JsonObject>): Boolean {
    // With equal sizes, each entity of b must find its id in a with identical canonical JSON.
    if (a.size != b.size) return false
    val ca = LinkedHashMap<String?, String>(a.size.coerceAtLeast(16))
    for (e in a) ca[EntityCodec.id(e)] = canonicalJson(e)
    return b.all { e -> ca[EntityCodec.id(e)] == canonicalJson(e) }
  }

  /** A replica = its entity set plus its purge set (entity id → purge stamp). */
  data class Replica(val entities: List<JsonObject>, val purged: Map<String, Long>? = null)

  /** The merged set plus the grow-only purge union — the [mergeReplicas] result. */
  data class Merged(val entities: List<JsonObject>, val purged: Map<String, Long>)
}
