/*
 * Immutable value describing an element located at a point, carrying id, tag, class set, layout
 * box and an optional scroll offset. Instances are only made through Builder, which holds the
 * defaults and normalizes input, so the private constructor copies fields without checks.
 * toBuilder turns an instance back into a builder so one field can be changed. Equality and
 * hashing cover all five fields, and box and scroll are compared through Objects.equals.
 */
package dev.calbevel.armaweave.embed;

import java.util.Objects;
import java.util.Set;

/**
 * An element found at a point: its identity, its box and, when set, its scroll offset. The contentless {@link #builder()} result has
 * an empty identity, a zero box and no scroll.
 */
public final class ElementHit
{
  private final String        id;
  private final String        tag;
  private final Set<String>   classes;
  private final ElementBox    box;
  private final ScrollOffset  scroll;

  /**
   * Relies on the builder: id and tag are already non-null, classes is already an unmodifiable
   * copy and box is non-null.
   */
  private ElementHit(Builder b)
  {
    this.id      = b.id;
    this.tag     = b.tag;
    this.classes = b.classes;
    this.box     = b.box;
    this.scroll  = b.scroll;
  }

  public static Builder builder()
  {
    return new Builder();
  }

  public Builder toBuilder()
  {
    // Passing classes back through classes() copies the set again, and a null scroll stays null,
    // so the new builder starts out equal to this hit.
    return builder().id(this.id).tag(this.tag).classes(this.classes).box(this.box).scroll(this.scroll);
  }

  /** The element's {@code id}, or empty when it has none. */
  public String id()
  {
    return this.id;
  }

  /** The element's tag name, or empty when none was given. */
  public String tag()
  {
    return this.tag;
  }

  /** The element's CSS classes, never null and read-only, empty when it names none. */
  public Set<String> classes()
  {
    return this.classes;
  }

  /** Whether the element names {@code name} as one of its classes. */
  public boolean hasClass(String name)
  {
    return this.classes.contains(name);
  }

  public ElementBox box()
  {
    return this.box;
  }

  /** The element's scroll offset, or null when none was given. */
  public ScrollOffset scroll()
  {
    return this.scroll;
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof ElementHit h
        && this.id.equals(h.id) && this.tag.equals(h.tag) && this.classes.equals(h.classes)
        && Objects.equals(this.box, h.box) && Objects.equals(this.scroll, h.scroll);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(this.id, this.tag, this.classes, this.box, this.scroll);
  }

  @Override
  public String toString()
  {
    // Example: tag "div", id "main" and no scroll give "ElementHit[div#main, classes=...,
    // box=...]"; an empty id drops the "#" part and a null scroll drops the scroll part.
    return "ElementHit[" + this.tag + (this.id.isEmpty() ? "" : "#" + this.id) + ", classes=" + this.classes + ", box=" + this.box
        + ((this.scroll == null) ? "" : ", scroll=" + this.scroll) + ']';
  }

  public static final class Builder
  {
    private String       id = "";
    private String       tag = "";
    private Set<String>  classes = Set.of();
    private ElementBox   box = new ElementBox(0f, 0f, 0f, 0f);
    private ScrollOffset scroll;

    private Builder() { }

    public Builder id(String id)
    {
      this.id = (id == null) ? "" : id;
      return this;
    }

    public Builder tag(String tag)
    {
      this.tag = (tag == null) ? "" : tag;
      return this;
    }

    public Builder classes(Set<String> classes)
    {
      // Set.copyOf makes an unmodifiable snapshot, so later changes to the caller's set don't
      // reach the built hit; it throws on null elements.
      this.classes = (classes == null) ? Set.of() : Set.copyOf(classes);
      return this;
    }

    public Builder box(ElementBox box)
    {
      this.box = Objects.requireNonNull(box, "box");
      return this;
    }

    public Builder scroll(ScrollOffset scroll)
    {
      this.scroll = scroll;
      return this;
    }

    public ElementHit build()
    {
      return new ElementHit(this);
    }
  }
}
