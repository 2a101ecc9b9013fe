/*
 * Immutable record of a navigation list: an unmodifiable copy of the entries plus the position of
 * the current one. Entry is a value class built from its address, with an optional title. current,
 * canGoBack and canGoForward all read the stored index, which the record does not compare against
 * the list size.
 */
package dev.calbevel.armaweave.embed;

import java.util.List;
import java.util.Objects;

/**
 * The navigation list: the document entries and the index of the current one.
 */
public record History(List<History.Entry> entries, int index)
{
  /** One document: its address and its title. */
  public static final class Entry
  {
    private final String url;
    private final String title;

    private Entry(Builder b)
    {
      // The address is only checked here, at build(), so builder(null) succeeds and the
      // NullPointerException comes when the entry is built.
      this.url   = Objects.requireNonNull(b.url, "url");
      this.title = (b.title == null) ? "" : b.title;
    }

    /**
     * A builder seeded with the document's address.
     */
    public static Builder builder(String url)
    {
      return new Builder(url);
    }

    public Builder toBuilder()
    {
      final Builder b = new Builder(this.url);
      b.title = this.title;
      return b;
    }

    /**
     * The document's address.
     */
    public String url()
    {
      return this.url;
    }

    /**
     * The document's title, empty when it had none.
     */
    public String title()
    {
      return this.title;
    }

    @Override
    public boolean equals(Object o)
      {
      if (this == o)
        {
        return true;
        }
      if (!(o instanceof Entry that))
        {
        return false;
        }
      return Objects.equals(this.url, that.url) && Objects.equals(this.title, that.title);
      }

    @Override
    public int hashCode()
      {
      int h = Objects.hashCode(this.url);
      h = 31 * h + Objects.hashCode(this.title);
      return h;
      }

    @Override
    public String toString()
      {
      return "Entry[url=" + this.url + ", title=" + this.title + ']';
      }

    public static final class Builder
    {
      private String url;
      private String title = "";

      private Builder(String url)
        {
        this.url = url;
        }

      /**
       * The document's title; null is built as empty.
       */
      public Builder title(String title)
        {
        this.title = title;
        return this;
        }

      public Entry build()
        {
        return new Entry(this);
        }
    }
  }

  public History
    {
    // List.copyOf gives an unmodifiable snapshot and throws on a null list or null entries; later
    // changes to the caller's list don't show here.
    entries = List.copyOf(entries);
    }

  /**
   * The current document.
   */
  public Entry current()
    {
    // Requires 0 <= index < entries.size(); an empty list or an out-of-range index throws
    // IndexOutOfBoundsException from List.get.
    return this.entries.get(this.index);
    }

  /**
   * Whether there is a document before the current one.
   */
  public boolean canGoBack()
    {
    return this.index > 0;
    }

  /**
   * Whether there is a document after the current one.
   */
  public boolean canGoForward()
    {
    // Example: three entries at index 1 gives 2 < 3, so true; at index 2 it gives 3 < 3, so false.
    return this.index + 1 < this.entries.size();
    }
}
