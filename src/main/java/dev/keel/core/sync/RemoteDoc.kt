package dev.keel.core.sync

/** A fetched remote doc: its text and version token. */
data class RemoteDoc(val text: String, val version: String)
