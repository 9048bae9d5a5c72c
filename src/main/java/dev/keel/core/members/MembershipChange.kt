package dev.keel.core.members

/**
 * One change to a document's membership: a [Create], an [Add] or a [Remove].
 */
sealed interface MembershipChange {
  /** Creates the membership with its first member. */
  data class Create(val member: MemberRecord, val keyCommit: String, val migrated: Boolean = false) : MembershipChange

  /** Add a member. */
  data class Add(val member: MemberRecord) : MembershipChange

  /** Remove a member by id. */
  data class Remove(val memberId: String, val keyCommit: String) : MembershipChange
}
