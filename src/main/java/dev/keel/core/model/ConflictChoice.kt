package dev.keel.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 一次传送遇到目标重名文件时的处理方式。 */
@Serializable
enum class ConflictChoice {
    /** 询问用户。 */
    @SerialName("ask") ASK,
    /** 一律覆盖。 */
    @SerialName("overwrite") OVERWRITE,
    /** 一律跳过。 */
    @SerialName("skip") SKIP,
    /** 一律改名。 */
    @SerialName("rename") RENAME,
}
