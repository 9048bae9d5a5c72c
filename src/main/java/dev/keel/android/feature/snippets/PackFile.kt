package dev.keel.android.feature.snippets

import kotlinx.serialization.Serializable

/** File envelope `{ "packs": [ ... ] }`. */
@Serializable
internal data class PackFile(val packs: List<SnippetPack>)
