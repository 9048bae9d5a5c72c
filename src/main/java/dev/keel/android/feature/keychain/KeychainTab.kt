package dev.keel.android.feature.keychain

/** The two Keychain lists: **keys**, and the identities that **bind** a key + account + auth. */
enum class KeychainTab { Keys, Identities }
