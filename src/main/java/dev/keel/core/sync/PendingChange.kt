/*
 * Plain value types with data-class equality, so two changes with the same fields compare equal.
 */
package dev.keel.core.sync

import dev.keel.core.members.DecodedKeelId

/**
 * A pending member change: either an invite, carrying the DecodedKeelId and name,
 * or a removal, carrying the member id.
 */
sealed interface PendingChange {
    data class Invite(val keelId: DecodedKeelId, val name: String) : PendingChange
    data class Remove(val memberId: String) : PendingChange
}
