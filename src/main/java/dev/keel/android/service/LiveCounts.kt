/*
 * The live work that keeps the foreground service running, counted by kind: open sessions, running
 * forwards, transfers in flight and folders served from this device.
 */
package dev.keel.android.service

/** How much live work there is of each kind; [total] decides whether the service runs. */
data class LiveCounts(
    val sessions: Int = 0,
    val forwards: Int = 0,
    val transfers: Int = 0,
    val served: Int = 0,
) {
    /** All live work together; zero means the service has nothing to keep alive. */
    val total: Int get() = sessions + forwards + transfers + served
}
