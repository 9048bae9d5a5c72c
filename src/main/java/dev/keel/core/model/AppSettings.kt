/*
 * Holds app-wide settings as one serializable value that encodes and decodes through the shared
 * keelJson codec.
 */
package dev.keel.core.model

import kotlinx.serialization.Serializable

/**
 * 全局应用设置，整体序列化为一份 JSON 文档。
 *
 * 新增字段只要给默认值，旧数据就还能解码。
 */
@Serializable
data class AppSettings(
    val theme: String = "system",
    val useSystemColors: Boolean = false,
    val terminal: TerminalSettings = TerminalSettings(),
    val sftp: SftpSettings = SftpSettings(),
    val security: SecuritySettings = SecuritySettings(),
) {
    fun encode(): String = keelJson.encodeToString(serializer(), this)

    companion object {
        /** 空白、null 或无法解析的文本都回退为默认设置。 */
        fun decode(text: String?): AppSettings = if (text.isNullOrBlank()) {
            AppSettings()
        } else {
            // Any decode failure yields full defaults rather than an exception, so one unreadable
            // field discards every stored value, not just that field.
            runCatching { keelJson.decodeFromString(serializer(), text) }.getOrElse { AppSettings() }
        }
    }
}
