/*
 * Three possible origins of a vault change: LOCAL, SYNC and IMPORT.
 */
package dev.keel.core.vault

enum class ChangeSource { LOCAL, SYNC, IMPORT }
