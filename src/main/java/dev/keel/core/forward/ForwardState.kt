/*
 * Lifecycle states of a forward, including a failed ERROR state.
 */
package dev.keel.core.forward

enum class ForwardState { STOPPED, STARTING, RUNNING, ERROR }
