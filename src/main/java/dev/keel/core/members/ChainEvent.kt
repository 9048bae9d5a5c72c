package dev.keel.core.members

/** A block in the membership chain. */
data class ChainEvent(
    val n: Int, val op: BlockOp,
    val by: String, val byName: String,   // actor
    val subject: String, val subjectName: String, // subject
    val at: Long, val epoch: Int, val migrated: Boolean = false
)
