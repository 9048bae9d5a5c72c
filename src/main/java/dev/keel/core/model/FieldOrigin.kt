/*
 * Tags where a resolved field value came from: the host itself, a specific group, or a default.
 */
package dev.keel.core.model

/** Origin of a resolved field value. */
public sealed interface FieldOrigin {
  public data object Host : FieldOrigin

  /** The value comes from [group]. */
  public data class FromGroup(
    public val group: Group,
  ) : FieldOrigin

  public data object Default : FieldOrigin
}
