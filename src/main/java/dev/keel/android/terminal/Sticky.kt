package dev.keel.android.terminal

/** A sticky modifier: off, on for the next key only, or locked on. */
enum class Sticky { Off, Once, Locked }
