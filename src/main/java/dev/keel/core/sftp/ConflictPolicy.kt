/*
 * Lists the fixed outcomes for a destination-name collision, plus Ask, which hands each collision
 * to a suspending callback that may return any policy.
 */
package dev.keel.core.sftp

/**
 * Решает что делать при destination-коллизии.
 */
sealed interface ConflictPolicy {
    data object Skip : ConflictPolicy
    data object Overwrite : ConflictPolicy
    data object Rename : ConflictPolicy
    data object Fail : ConflictPolicy

    /**
     * Решение принимается коллбэком [resolve] по [ConflictInfo] конкретной коллизии.
     */
    class Ask(val resolve: suspend (ConflictInfo) -> ConflictPolicy) : ConflictPolicy
}
