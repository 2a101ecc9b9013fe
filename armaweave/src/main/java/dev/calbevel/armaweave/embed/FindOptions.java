/*
 * Immutable set of three find-in-page flags built through Builder. toBuilder copies the flags
 * straight into a fresh builder, so one flag can be changed while the others are kept. Equality,
 * hashing and toString cover exactly the three flags.
 */
package dev.calbevel.armaweave.embed;

/**
 * Options for a find-in-page. {@link #DEFAULT} has every option {@code false}. For example: {@snippet lang=java id=findopt-build :
 * FindOptions.builder().wholeWord(true).matchCase(true)
 *     .build()
 * }
 */
public final class FindOptions
{
  private final boolean matchCase;
  private final boolean wholeWord;
  private final boolean backwards;

  /**
   * Copies the builder's flags at build time, so changing the builder afterwards leaves built
   * options unchanged.
   */
  private FindOptions(Builder b)
  {
    this.matchCase = b.matchCase;
    this.wholeWord = b.wholeWord;
    this.backwards = b.backwards;
  }

  /** The all-{@code false} options. */
  public static final FindOptions DEFAULT = FindOptions.builder().build();

  /** A builder, its every field defaulting to {@code false}. */
  public static Builder builder()
  {
    return new Builder();
  }

  public Builder toBuilder()
  {
    final Builder b = new Builder();
    b.matchCase = this.matchCase;
    b.wholeWord = this.wholeWord;
    b.backwards = this.backwards;
    return b;
  }

  /** Whether the find distinguishes letter case. */
  public boolean matchCase()
  {
    return this.matchCase;
  }

  /** Whether the find matches whole words only. */
  public boolean wholeWord()
  {
    return this.wholeWord;
  }

  /** Direction: {@code false} searches forward, {@code true} backward. */
  public boolean backwards()
  {
    return this.backwards;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
      {
      return true;
      }
    if (!(o instanceof FindOptions that))
      {
      return false;
      }
    return this.matchCase == that.matchCase
        && this.wholeWord == that.wholeWord
        && this.backwards == that.backwards;
  }

  @Override
  public int hashCode()
  {
    // Boolean.hashCode gives 1231 for true and 1237 for false, so DEFAULT hashes to ((1237 * 31 +
    // 1237) * 31) + 1237 = 1228341.
    int h = Boolean.hashCode(this.matchCase);
    h = 31 * h + Boolean.hashCode(this.wholeWord);
    h = 31 * h + Boolean.hashCode(this.backwards);
    return h;
  }

  @Override
  public String toString()
  {
    return "FindOptions[matchCase=" + this.matchCase
        + ", wholeWord=" + this.wholeWord
        + ", backwards=" + this.backwards + ']';
  }

  public static final class Builder
  {
    private boolean matchCase;
    private boolean wholeWord;
    private boolean backwards;

    /**
     * Private, so builders only come from builder() or toBuilder(); unset flags stay false.
     */
    private Builder()
      {
      }

    public Builder matchCase(boolean b)
      {
      this.matchCase = b;
      return this;
      }

    public Builder wholeWord(boolean b)
      {
      this.wholeWord = b;
      return this;
      }

    public Builder backwards(boolean b)
      {
      this.backwards = b;
      return this;
      }

    public FindOptions build()
      {
      return new FindOptions(this);
      }
  }
}
