package dev.keel.core.ssh

/** A question to the user about allowing entries, with the entries it is about. */
public data class TrustRequest(val title: String, val message: String, val items: List<TrustItem>)
