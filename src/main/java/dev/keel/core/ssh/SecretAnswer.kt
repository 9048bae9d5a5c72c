package dev.keel.core.ssh

/** The user's answer; [save] = persist the answer (when allowed). */
data class SecretAnswer(val value: String, val save: Boolean = false)
