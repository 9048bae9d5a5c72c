package dev.keel.core.sftp

/**
 * Инфа по коллизии destination-имени, отдаётся на [ConflictPolicy.Ask]-коллбэк — известно имя, папка,
 * размер файла что лежал и того что входит, направление (вверх/вниз).
 */
data class ConflictInfo(
    val name: String,
    val destination: String,
    val existingSize: Long,
    val incomingSize: Long,
    val direction: TransferDirection,
)
