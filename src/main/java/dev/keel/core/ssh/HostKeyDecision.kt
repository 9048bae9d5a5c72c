package dev.keel.core.ssh

/** The decision taken on a presented host key. */
enum class HostKeyDecision { REJECT, ACCEPT_ONCE, ACCEPT_AND_SAVE }
