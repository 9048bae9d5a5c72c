/*
 * Sealed variants make a when over the config exhaustive, and each variant's SerialName is the
 * value written to and matched from the discriminator field, so renaming one stops earlier JSON
 * from decoding.
 */
package dev.keel.core.model

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * Where the journal is synced. The wire serialization carries a `provider`
 * discriminator (`"none"` / `"folder"` / `"git"` / `"webdav"`).
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@JsonClassDiscriminator("provider")
public sealed interface SyncConfig {
    /**
     * Encodes as an object holding only the discriminator.
     */
    @Serializable
    @SerialName("none")
    public data object None : SyncConfig

    @Serializable
    @SerialName("folder")
    public data class Folder(val path: String) : SyncConfig

    /**
     * Nullable fields default to null, so JSON without remote or branch still decodes.
     */
    @Serializable
    @SerialName("git")
    public data class Git(
        val repoPath: String,
        val remote: String? = null,
        val branch: String? = null,
    ) : SyncConfig

    @Serializable
    @SerialName("webdav")
    public data class WebDav(
        val url: String,
        val username: String? = null,
        val password: String? = null,
    ) : SyncConfig
}
