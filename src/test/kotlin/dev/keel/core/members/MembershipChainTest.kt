/*
 * The signed membership chain refuses what a shared vault must never accept: a block signed by
 * someone who is not a member, and a chain replayed into another vault.
 */
package dev.keel.core.members

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class MembershipChainTest {
    private val syncId = "team-vault-0123456789"
    private val ann = KeelIdSecret.generate("Ann", createdAt = 1)
    private val eve = KeelIdSecret.generate("Eve", createdAt = 1)
    private val create = MembershipChain.sign(
        null, syncId, ann,
        MembershipChange.Create(MemberRecord.of(ann.bundle, ann.name), MembershipChain.keyCommit(ByteArray(32), syncId, 1)),
        at = 10,
    )

    @Test
    fun foldRefusesOutsidersAndReplays() {
        val state = MembershipChain.fold(listOf(create), syncId)
        assertEquals(listOf(ann.memberId), state.members.keys.toList())

        val selfAdded = MembershipChain.sign(state, syncId, eve, MembershipChange.Add(MemberRecord.of(eve.bundle, eve.name)), at = 20)
        val outsider = assertThrows(ChainException::class.java) { MembershipChain.fold(listOf(create, selfAdded), syncId) }
        assertTrue(outsider.message!!, "not a member" in outsider.message!!)

        val replay = assertThrows(ChainException::class.java) { MembershipChain.fold(listOf(create), "other-vault-0123456789") }
        assertTrue(replay.message!!, "another vault" in replay.message!!)
    }
}
