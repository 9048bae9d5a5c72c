package dev.keel.core.members

import dev.keel.core.sync.PortableDoc

/**
 * What opening a members document yields: the document, the decrypted plaintext, the chain's
 * verdict, the epoch key, and the reader's own identity.
 */
data class OpenedMembers(
  val doc: PortableDoc,
  val plaintext: ByteArray,
  val state: ChainState,
  val epochKey: ByteArray,
  val me: KeelIdSecret,
)
