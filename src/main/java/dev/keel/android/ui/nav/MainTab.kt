/*
 * Each tab carries a display label that matches its constant name exactly.
 */
package dev.keel.android.ui.nav

/** The top‑level destinations. */
enum class MainTab(val label: String) {
    Hosts("Hosts"),
    Files("Files"),
    Keychain("Keychain"),
    Snippets("Snippets"),
    Forwarding("Forwarding"),
    Settings("Settings"),
}
