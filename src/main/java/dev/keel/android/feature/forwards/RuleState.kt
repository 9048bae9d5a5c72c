package dev.keel.android.feature.forwards

/** Runtime state of one rule's tunnel. */
enum class RuleState { Stopped, Starting, Running, Error }
