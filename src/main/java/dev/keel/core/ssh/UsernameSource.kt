/*
 * Tags where a host's username comes from.
 */
package dev.keel.core.ssh

/** Where a host's username comes from. */
public enum class UsernameSource {
    /** Set on the host itself. */
    INLINE,

    /** Taken from an identity. */
    IDENTITY,

    NONE,
}
