package dev.keel.core.ssh

/** What is needed to ask the user for a username. */
public data class UsernameRequest(val host: String, val port: Int, val title: String)
