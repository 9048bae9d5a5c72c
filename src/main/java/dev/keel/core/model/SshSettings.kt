/*
 * Holds SSH connection options as one serializable value in which every setting may be left unset.
 */
package dev.keel.core.model

import kotlinx.serialization.Serializable

/**
 * Every property is nullable with a null default, so kotlinx.serialization treats each key as
 * optional: input that lacks a key decodes to null for that property, just as if it had been
 * written as null.
 */
@Serializable
data class SshSettings(
    val port: Int? = null,
    val username: String? = null,
    val password: String? = null,
    val keyId: String? = null,
    val identityId: String? = null,
    val useAgent: Boolean? = null,
    val agentForwarding: Boolean? = null,
    val x11: Boolean? = null,
    val jumpHostIds: List<String>? = null,
    val proxy: ProxySettings? = null,
    val keepAliveInterval: Int? = null,
    val readyTimeout: Int? = null,
    val env: Map<String, String>? = null,
    val sendEnv: List<String>? = null,
    val startupSnippetId: String? = null,
    val charset: String? = null,
    val autoReconnect: Boolean? = null,
    val compression: Boolean? = null,
    val algorithms: Algorithms? = null,
    val pqKex: Boolean? = null,
    val legacySha1: Boolean? = null,
)
