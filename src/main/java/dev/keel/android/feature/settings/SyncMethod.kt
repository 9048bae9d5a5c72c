package dev.keel.android.feature.settings

/** Which transport the UI is set to use. */
enum class SyncMethod { Off, Folder, WebDav }
