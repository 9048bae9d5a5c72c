/*
 * Direction each Transfer carries, copied into its first progress snapshot.
 */
package dev.keel.core.sftp

enum class TransferDirection { UPLOAD, DOWNLOAD }
