/*
 * String constants naming the follow-up a members-state error reports through its action field.
 */
package dev.keel.core.sync

/** Action codes carried by [MembersStateException.action]. */
public object MembersAction {
  const val REMOVED = "REMOVED"
  const val FORK = "FORK"
  const val JOIN = "JOIN_AVAILABLE"
  const val NOT_A_MEMBER = "NOT_A_MEMBER"
}
