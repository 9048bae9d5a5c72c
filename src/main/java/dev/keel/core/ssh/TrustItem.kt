package dev.keel.core.ssh

/**
 * One entry that needs the user's trust before it is used.
 */
public data class TrustItem(
    /** Which setting this is. */
    val field: String,
    /** Name of the entry, shown to the user. */
    val label: String,
    /** The entry's value, shown to the user and stored with an approval. */
    val value: String,
    /** Where the entry came from. */
    val source: String,
    /** Fingerprint of the entry, for storing its answer against. */
    val hash: String,
)
