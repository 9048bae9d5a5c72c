/*
 * Names the membership-changing operations, each paired with its wire string.
 */
package dev.keel.core.members

/** Operations that change membership. */
enum class BlockOp(val wire: String) {
    CREATE("create"), ADD("add"), REMOVE("remove")
}
