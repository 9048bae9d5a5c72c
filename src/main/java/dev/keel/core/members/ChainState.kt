/*
 * Bundles an insertion-ordered member map with epoch, head, length, events and former.
 */
package dev.keel.core.members

class ChainState(
    val syncId: String,
    val members: LinkedHashMap<String, Member>,
    val epoch: Int, val keyCommit: String, val head: String, val length: Int,
    val events: List<ChainEvent>,
    val former: Map<String, String>
)
