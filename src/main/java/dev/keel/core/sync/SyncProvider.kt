package dev.keel.core.sync

import java.security.NoSuchAlgorithmException

/** One configured sync location. */
interface SyncProvider {
    /** The human-readable location the provider targets. */
    val location: String

    /** Fetch the sync file at this location. */
    @Throws(NoSuchAlgorithmException::class)
    suspend fun read(): RemoteDoc?

    /** Install [text] only if the remote token still equals [expected]. */
    @Throws(NoSuchAlgorithmException::class)
    suspend fun write(
        text: String,
        expected: String?,
    ): WriteResult

    /** Extra items found at this location; none by default. */
    suspend fun extras(): List<Pair<String, String>> = emptyList()

    /** Drop extras by id; does nothing by default. */
    suspend fun dropExtras(ids: List<String>) {}
}
