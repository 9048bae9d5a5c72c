/*
 * Lists the five lifecycle states a transfer reports in its progress.
 */
package dev.keel.core.sftp

enum class TransferState { QUEUED, RUNNING, DONE, ERROR, CANCELLED }
