package dev.keel.android.ui.theme

/** Color mode. `System` follows the device's dark-mode setting; Dark/Light
 *  force the palette regardless of the OS. */
enum class ThemeMode { System, Dark, Light }
