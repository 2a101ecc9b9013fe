/*
 * Immutable snapshot of the focused element, created only through Builder. toBuilder feeds the
 * current values back through the setters so a copy can be adjusted. Unlike ElementHit's builder,
 * these setters reject null with a NullPointerException instead of mapping it to empty, and that
 * is how the string fields stay non-null.
 */
package dev.calbevel.armaweave.embed;

import dev.calbevel.armaweave.data.Data;

import java.util.Objects;

/**
 * The page's focused element: its {@code id}, tag, {@code type} and whether it is editable. The string fields default to
 * empty and are never null.
 */
public final class FocusedElement implements Data
{
  private final String  id;
  private final String  tag;
  private final String  type;
  private final boolean editable;

  /**
   * No checks are needed here: the builder's defaults and its null rejection already guarantee
   * non-null strings.
   */
  private FocusedElement(Builder b)
  {
    this.id       = b.id;
    this.tag      = b.tag;
    this.type     = b.type;
    this.editable = b.editable;
  }

  public static Builder builder()
  {
    return new Builder();
  }

  public Builder toBuilder()
  {
    return builder().id(this.id).tag(this.tag).type(this.type).editable(this.editable);
  }

  /**
   * The element's {@code id}, empty when it has none.
   */
  public String id()
  {
    return this.id;
  }

  /**
   * The element's tag name.
   */
  public String tag()
  {
    return this.tag;
  }

  /**
   * The element's {@code type} attribute, empty when it has none.
   */
  public String type()
  {
    return this.type;
  }

  /** True when the element is editable. */
  public boolean editable()
  {
    return this.editable;
  }

  @Override
  public boolean equals(Object o)
  {
    // Plain String.equals can't meet a null here because every string field is guaranteed
    // non-null.
    return o instanceof FocusedElement f
        && this.id.equals(f.id)
        && this.tag.equals(f.tag)
        && this.type.equals(f.type)
        && this.editable == f.editable;
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(this.id, this.tag, this.type, this.editable);
  }

  @Override
  public String toString()
  {
    return "FocusedElement[id=" + this.id
        + ", tag=" + this.tag
        + ", type=" + this.type
        + ", editable=" + this.editable + ']';
  }

  public static final class Builder
  {
    private String  id       = "";
    private String  tag      = "";
    private String  type     = "";
    /**
     * Defaults to false, so a builder with only strings set describes a non-editable element.
     */
    private boolean editable;

    private Builder()
      {
      }

    public Builder id(String id)
      {
      // Throws with the message "id" on null; pass the empty string for an element without an id.
      this.id = Objects.requireNonNull(id, "id");
      return this;
      }

    public Builder tag(String tag)
      {
      this.tag = Objects.requireNonNull(tag, "tag");
      return this;
      }

    public Builder type(String type)
      {
      this.type = Objects.requireNonNull(type, "type");
      return this;
      }

    public Builder editable(boolean editable)
      {
      this.editable = editable;
      return this;
      }

    public FocusedElement build()
      {
      return new FocusedElement(this);
      }
  }
}
