package dev.keel.android.feature.hosts

import dev.keel.core.model.FtpSecurity

/** String-backed, editable form of a group's fields. */
data class GroupDraft(
    val name: String = "",
    val parentId: String? = null,
    val color: String? = null,
    val username: String = "",
    val port: String = "",
    val identityId: String? = null,
    val keepAlive: String = "",
    val readyTimeout: String = "",
    val startupSnippetId: String? = null,
    val themeId: String? = null,
    val ftpSecurity: FtpSecurity? = null,
    val ftpPassive: Boolean? = null,
    val ftpEncoding: String? = null,
)
