/*
 * Value holder for another pane's label, plus comparing and second flags.
 */
package dev.keel.android.feature.sftp

data class OtherPane(val label: String, val comparing: Boolean, val second: Boolean)
