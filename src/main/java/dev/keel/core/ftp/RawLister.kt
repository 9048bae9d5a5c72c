/*
 * Lets callers run data-returning raw commands on plain or TLS clients alike.
 */
package dev.keel.core.ftp

/** A data-returning raw command that both FTP client types support. */
interface RawLister {
    fun rawLines(command: String, arg: String?): List<String>?
}
