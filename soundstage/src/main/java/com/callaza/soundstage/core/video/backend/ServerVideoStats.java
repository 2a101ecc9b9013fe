/*
 * Builds a bounded snapshot of the server's video state for display or sending. Every compact
 * constructor cuts lists to their limits and clips text with clip, so the snapshot's size has a
 * fixed upper bound. Null text becomes empty, and a null encoder list becomes empty. Pictures.of
 * turns rows into counts: running rows are counted by the way they are made, and other rows are
 * grouped into Waiting entries by state and reason. Activity bundles those counts with
 * ServerActivity's rates and totals, and the NONE constants stand in when nothing is known.
 */
package com.callaza.soundstage.core.video.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's video state: its providers, folder, rows, strip, notices, activity and encoders,
 * each list cut to its limit and each text clipped.
 */
public record ServerVideoStats(
    List<Provider> providers, String folder, List<Row> rows, Strip strip,
    List<String> notices, Activity activity, List<Encoder> encoders) {

  /** The most providers kept. */
  public static final int MAX_PROVIDERS = 12;

  /** The most rows kept. */
  public static final int MAX_ROWS = 64;

  /** The most notices kept. */
  public static final int MAX_NOTICES = 4;

  /** The longest a short text is kept. */
  public static final int MAX_TEXT = 200;

  /** The longest a longer message is kept. */
  public static final int MAX_MESSAGE = 512;

  /** The longest a folder path is kept. */
  public static final int MAX_PATH = 194;

  /** The most waiting reasons kept. */
  public static final int MAX_WAITING = 12;

  /** The most encoders kept. */
  public static final int MAX_ENCODERS = 8;

  /** How a picture is served. */
  public enum Way {
    /** Sent as it is. */
    PASSED_THROUGH,

    /** Copied on the processor. */
    PROCESSOR,

    /** Copied on a graphics card. */
    CARD,

    /** Only sound. */
    SOUND_ONLY,

    /** Copied by an add-on provider. */
    PROVIDER
  }

  /** A request: running, waiting or held out. */
  public enum State { RUNNING, WAITING, HELD_OUT }

  /**
   * An encoder's state. {@link #READY} is the only state in which it is used.
   */
  public enum EncoderState {
    /**
     * Only this state, together with on, makes an encoder used.
     */
    READY,
    NEEDS_AGREEMENT,
    SWITCHED_OFF,
    FAILED
  }

  /**
   * An encoder, the codecs it makes, whether it is switched on, and its state.
   */
  public record Encoder(String id, boolean pack, String codecs, boolean on,
                        EncoderState state, String reason) {
    public Encoder {
      // IDs and codec lists are clipped to 40 and 60 characters, shorter than the shared text
      // limits.
      id = clip(id, 40);
      codecs = clip(codecs, 60);
      // A null state is stored as FAILED, so such an encoder is never used.
      state = state == null ? EncoderState.FAILED : state;
      reason = clip(reason, MAX_TEXT);
    }

    /** True when it is switched on and ready. */
    public boolean used() {
      return on && state == EncoderState.READY;
    }
  }

  /**
   * One add-on provider, what it decodes and its state.
   */
  public record Provider(String id, String title, String decodes,
                         String state, boolean on, boolean pack, String agreement) {
    public Provider {
      id = clip(id, 40);
      title = clip(title, MAX_TEXT);
      decodes = clip(decodes, MAX_MESSAGE);
      state = clip(state, MAX_MESSAGE);
      agreement = clip(agreement, MAX_TEXT);
    }
  }

  /**
   * One picture being served or waiting.
   */
  public record Row(long position, String title, Way way, String encoder,
                    int sourceWidth, int sourceHeight, int width, int height,
                    int paceTenths, int aheadMillis, int milliCores, int stepLines,
                    State state, String reason) {
    public Row {
      title = clip(title, MAX_TEXT);
      encoder = clip(encoder, 40);
      reason = clip(reason, MAX_TEXT);
    }
  }

  /** The strip's load, places, ceiling and latest change. */
  public record Strip(int load, int places, int ceiling, String change,
                      boolean settling, boolean resting, int sessions) {
    public Strip {
      change = clip(change, MAX_TEXT);
    }
  }

  /**
   * The running pictures by where they are made, and why the others wait.
   */
  public record Pictures(int onProcessor, int onCard, int byAddon, int passedOn, List<Waiting> waiting) {
    public static final Pictures NONE = new Pictures(0, 0, 0, 0, List.of());

    public Pictures {
      // Only the first MAX_WAITING reasons are kept, in their given order. A null list throws
      // rather than becoming empty.
      waiting = List.copyOf(waiting.size() > MAX_WAITING ? waiting.subList(0, MAX_WAITING) : waiting);
    }

    /**
     * Counts the rows, grouping those not running by state and reason.
     */
    public static Pictures of(List<Row> rows) {
      int processor = 0;
      int card = 0;
      int addon = 0;
      int passed = 0;
      // Keeps the waiting reasons in the order the rows first show them.
      Map<String, Waiting> waiting = new LinkedHashMap<>();
      for (Row row : rows) {
        if (row.state() != State.RUNNING) {
          // Rows are grouped by state name and reason, so one reason under WAITING and under
          // HELD_OUT gives two entries.
          String key = row.state().name() + ":" + row.reason();
          Waiting was = waiting.get(key);
          // The count starts at 1 and grows by one for each further row with the same key.
          waiting.put(key, new Waiting(row.state(), row.reason(), was == null ? 1 : was.count() + 1));
          continue;
        }
        // Only running rows reach here. Sound-only rows fall through uncounted.
        switch (row.way()) {
          case PASSED_THROUGH -> passed++;
          case CARD -> card++;
          case PROVIDER -> addon++;
          case PROCESSOR -> processor++;
          case SOUND_ONLY -> {
            // Sound only, no picture to count.
          }
        }
      }
      // More than MAX_WAITING distinct reasons are cut by the constructor to the first twelve
      // seen.
      return new Pictures(processor, card, addon, passed, new ArrayList<>(waiting.values()));
    }
  }

  /** One reason rows wait and how many do. */
  public record Waiting(State state, String reason, int count) {
    public Waiting {
      reason = clip(reason, MAX_TEXT);
    }
  }

  /** Sound being sent: in all, sound only, and surround. */
  public record Sound(int sending, int soundOnly, int surround) {
    public static final Sound NONE = new Sound(0, 0, 0);
  }

  /** How many are watching and hearing. */
  public record Audience(int watching, int hearing) {
    public static final Audience NONE = new Audience(0, 0);
  }

  /** Bytes held for relaying and for surround. */
  public record Memory(long relayBytes, long surroundBytes) {
    public static final Memory NONE = new Memory(0, 0);
  }

  /**
   * The server's activity: receivers playing, pictures, sound, audience, send rates, memory and totals.
   */
  public record Activity(int receiversPlaying, Pictures pictures, Sound sound, Audience audience,
                         ServerActivity.Rates sent, Memory memory, ServerActivity.Totals since) {
    public static final Activity NONE = new Activity(
        0, Pictures.NONE, Sound.NONE, Audience.NONE, ServerActivity.Rates.NONE, Memory.NONE,
        ServerActivity.Totals.NONE);
  }

  public ServerVideoStats {
    // Providers, rows and notices must not be null. Each is cut to its first entries and copied
    // into an unmodifiable list.
    providers = List.copyOf(providers.size() > MAX_PROVIDERS
        ? providers.subList(0, MAX_PROVIDERS) : providers);
    folder = clip(folder, MAX_PATH);
    rows = List.copyOf(rows.size() > MAX_ROWS ? rows.subList(0, MAX_ROWS) : rows);
    notices = List.copyOf(notices.size() > MAX_NOTICES
        ? notices.subList(0, MAX_NOTICES) : notices);
    // A null activity becomes Activity.NONE.
    activity = activity == null ? Activity.NONE : activity;
    // A missing encoder list is taken as an empty one.
    encoders = encoders == null
        ? List.of() : List.copyOf(encoders.size() > MAX_ENCODERS
        ? encoders.subList(0, MAX_ENCODERS) : encoders);
  }

  /** The text cut to at most max characters; null becomes empty. */
  public static String clip(String text, int max) {
    if (text == null) {
      return "";
    }
    // Clips "abcdef" with max 4 to "abcd". Text at or under max comes back unchanged.
    return text.length() <= max ? text : text.substring(0, max);
  }
}
