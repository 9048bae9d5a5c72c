/*
 * File-private two-value enum, each value with a user-facing start or end label.
 */
package dev.keel.android.feature.sftp

internal enum class Place(val label: String) { START("At the start"), END("At the end") }
