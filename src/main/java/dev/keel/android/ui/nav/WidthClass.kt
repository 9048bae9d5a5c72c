package dev.keel.android.ui.nav

/** How much horizontal room the layout has. */
enum class WidthClass { Compact, Medium, Expanded }
