/*
 * The tones a banner can take; the conflict notice uses Warning.
 */
package dev.keel.android.ui.components

enum class BannerTone {
    Info,
    Error,
    Success,
    Warning,
}
