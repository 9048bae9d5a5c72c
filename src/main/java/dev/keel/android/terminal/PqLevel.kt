/*
 * Declaration order runs from full post-quantum key agreement down to classical only.
 */
package dev.keel.android.terminal

/**
 * How quantum-safe a connection's key agreement is.
 */
enum class PqLevel {
    FULL,

    PARTIAL,

    CLASSICAL,
}
