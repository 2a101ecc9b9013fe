/*
 * Immutable result of a hit test, produced only through Builder, with NONE as the shared empty
 * result. Link and image fields use null for absence, while selectionText uses empty, so readers
 * must check each field by its own rule. The available edit commands sit in a set queried through
 * can. toBuilder copies every field into a fresh builder, so a result can be adjusted without
 * touching the original.
 */
package dev.calbevel.armaweave.embed;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/**
 * What is under a point: the link, image and selection text there, whether it is editable, and which {@link EditCommand edit
 * commands} are available.
 */
public final class HitTestResult
{
  /**
   * No hit: no link, no selection, no edit command.
   */
  public static final HitTestResult NONE = HitTestResult.builder().build();

  private final String             linkUrl;
  private final String             linkText;
  private final String             imageUrl;
  private final String             selectionText;
  private final boolean            editable;
  private final Set<EditCommand>   edits;

  private HitTestResult(Builder b)
  {
    this.linkUrl       = b.linkUrl;
    this.linkText      = b.linkText;
    this.imageUrl      = b.imageUrl;
    this.selectionText = b.selectionText;
    this.editable      = b.editable;
    // Copies the builder's set so later can(...) calls on the builder can't change a built result;
    // an empty set becomes the shared Set.of(). Either way the stored set is read-only.
    this.edits         = b.edits.isEmpty() ? Set.of() : Collections.unmodifiableSet(EnumSet.copyOf(b.edits));
  }

  public static Builder builder()
  {
    return new Builder();
  }

  public Builder toBuilder()
  {
    final Builder b = new Builder();
    b.linkUrl  = this.linkUrl;
    b.linkText = this.linkText;
    b.imageUrl = this.imageUrl;
    b.selectionText = this.selectionText;
    b.editable = this.editable;
    // Fills the new builder's own EnumSet, so edits made on the copy never reach this result.
    b.edits.addAll(this.edits);
    return b;
  }

  /**
   * The link under the hit, or null.
   */
  public String linkUrl()
  {
    return this.linkUrl;
  }

  /**
   * The text of the link under the hit, empty when none was given, or null when there is no link.
   */
  public String linkText()
  {
    return this.linkText;
  }

  /**
   * The image under the hit, or null.
   */
  public String imageUrl()
  {
    return this.imageUrl;
  }

  /**
   * The selected text, or empty when none.
   */
  public String selectionText()
  {
    return this.selectionText;
  }

  /**
   * Whether the hit is in editable content.
   */
  public boolean editable()
  {
    return this.editable;
  }

  /**
   * Whether {@code command} is available.
   */
  public boolean can(EditCommand command)
  {
    return this.edits.contains(command);
  }

  @Override
  public boolean equals(Object o)
  {
    // Link, link text and image go through Objects.equals because they may be null; selectionText
    // is never null, so its plain equals can't throw.
    return o instanceof HitTestResult h
        && this.editable == h.editable
        && this.edits.equals(h.edits)
        && Objects.equals(this.linkUrl, h.linkUrl)
        && Objects.equals(this.linkText, h.linkText)
        && Objects.equals(this.imageUrl, h.imageUrl)
        && this.selectionText.equals(h.selectionText);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(this.linkUrl, this.linkText, this.imageUrl, this.selectionText, this.editable, this.edits);
  }

  @Override
  public String toString()
  {
    // Prints the selection's length rather than its text, for example "selection=12 chars".
    return "HitTestResult[link=" + this.linkUrl
        + ", image=" + this.imageUrl
        + ", selection=" + this.selectionText.length() + " chars"
        + ", editable=" + this.editable
        + ", edits=" + this.edits + ']';
  }

  public static final class Builder
  {
    private String         linkUrl;
    private String         linkText;
    private String         imageUrl;
    private String         selectionText = "";
    private boolean        editable;
    private final Set<EditCommand> edits = EnumSet.noneOf(EditCommand.class);

    private Builder()
      {
      }

    /**
     * Sets the link under the hit. A null {@code text} defaults to the empty string; a null {@code url} clears the link and its text.
     */
    public Builder link(String url, String text)
      {
      this.linkUrl  = url;
      // Example: link(null, "Home") stores null for both; link("u", null) stores "u" with text "".
      // This keeps linkText null exactly when linkUrl is null.
      this.linkText = (url == null) ? null : ((text == null) ? "" : text);
      return this;
      }

    public Builder imageUrl(String url)
      {
      this.imageUrl = url;
      return this;
      }

    public Builder selectionText(String text)
      {
      this.selectionText = (text == null) ? "" : text;
      return this;
      }

    public Builder editable(boolean editable)
      {
      this.editable = editable;
      return this;
      }

    public Builder can(EditCommand command, boolean can)
      {
      // true adds and false removes, so a later call overrides an earlier one for the same
      // command; adding a null command throws from the EnumSet.
      if (can)
        {
        this.edits.add(command);
        }
      else
        {
        this.edits.remove(command);
        }
      return this;
      }

    public HitTestResult build()
      {
      return new HitTestResult(this);
      }
  }
}
