package dev.keel.android.ui.nav

/** How much horizontal room the layout has. */
internal enum class WidthClass { Compact, Medium, Expanded }
