/*
 * Passes the line to the bridge unchanged, with no newline or escaping added here.
 */
package dev.keel.android.sessions

/**
 * Types the start-directory line into the session's bridge as UTF-8 bytes.
 */
internal suspend fun sendStartDirInput(
    session: LiveSession,
    line: String,
) {
    session.bridge.writeInput(line.toByteArray(Charsets.UTF_8))
}
