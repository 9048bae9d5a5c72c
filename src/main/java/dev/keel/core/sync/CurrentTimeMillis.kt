/*
 * Holds a private wall-clock source giving milliseconds since the epoch.
 */
package dev.keel.core.sync

private val CurrentTimeMillis: () -> Long = System::currentTimeMillis
