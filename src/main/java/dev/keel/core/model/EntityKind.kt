/*
 * Maps each entity kind to its wire string, which kotlinx.serialization also uses through the
 * matching @SerialName values and which fromWire reverses.
 */
package dev.keel.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Strongly-typed entity kind with its wire string. */
@Serializable
public enum class EntityKind(
  public val wire: String,
) {
  @SerialName("host") HOST("host"),
  @SerialName("group") GROUP("group"),
  @SerialName("identity") IDENTITY("identity"),
  @SerialName("key") KEY("key"),
  @SerialName("snippet") SNIPPET("snippet"),
  @SerialName("forward") FORWARD("forward"),
  @SerialName("knownHost") KNOWN_HOST("knownHost"),
  @SerialName("workspace") WORKSPACE("workspace"),
  ;

  public companion object {
    /**
     * Linear scan over entries; a null or unrecognised string matches no wire value and yields
     * null.
     */
    public fun fromWire(s: String?): EntityKind? = entries.firstOrNull { it.wire == s }
  }
}
