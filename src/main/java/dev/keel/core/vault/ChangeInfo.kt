/*
 * Pairs the set of affected vault ids with the source of the change.
 */
package dev.keel.core.vault

data class ChangeInfo(val vaultIds: Set<String>, val source: ChangeSource)
