/*
 * Holds a receiver's whole state as one immutable value made of nested records, and works out
 * which of its five sections differ between two snapshots. A sender keeps the view it last sent
 * and calls changed with the current view and the milliseconds since sending, which returns a
 * bitmask of sections. with then copies those sections from one view onto another. The compact
 * constructors turn null text into empty strings and copy the lists, so the equality checks in
 * changed never meet null fields or lists that could still be edited.
 */
package com.callaza.soundstage.core.view;

import com.callaza.soundstage.core.ChannelMode;
import com.callaza.soundstage.core.LockRule;
import com.callaza.soundstage.core.PlayState;
import com.callaza.soundstage.core.video.AudioChoice;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * The immutable description of a receiver's full state, split into five sections: controls, track, queue, members
 * and displays. A pure value: no text components, textures or screen positions.
 * <p>
 * Sections can be diffed with {@code changed} and patched onto an older view with {@code with}.
 */
public record ReceiverView(Controls controls, Track track, List<QueueRow> queue, List<Member> members,
        Displays displays) {

    /** Section bits, the unit of {@code changed} and {@code with}. */
    public static final int CONTROLS = 1, TRACK = 1 << 1, QUEUE = 1 << 2, MEMBERS = 1 << 3, DISPLAYS = 1 << 4,
            ALL = CONTROLS | TRACK | QUEUE | MEMBERS | DISPLAYS;

    /** How far, in milliseconds, a track's position may drift from the expected one and still count as the same. */
    public static final long DRIFT_MILLIS = 1500L;

    /**
     * A view to diff against before anything has been sent: changed against it flags every section
     * that differs from the defaults.
     */
    public static final ReceiverView EMPTY = new ReceiverView(Controls.DEFAULT, Track.NONE, List.of(), List.of(),
            Displays.NONE);

    /**
     * A missing section fails at once. List.copyOf gives unmodifiable copies, so later edits to
     * the caller's lists cannot alter this view or its equality. It also throws on a null list or
     * a null element.
     */
    public ReceiverView {
        controls = Objects.requireNonNull(controls);
        track = Objects.requireNonNull(track);
        queue = List.copyOf(queue);
        members = List.copyOf(members);
        displays = Objects.requireNonNull(displays);
    }

    /** The receiver's control state — everything a viewer adjusts rather than reads. */
    public record Controls(int volume, int loopMode, boolean shuffle, boolean locked, UUID owner,
            boolean picture, boolean levelling, int crossoverHz, boolean browse, boolean playing) {
        /**
         * Defaults are volume 50, loop mode 0, no shuffle, unlocked with no owner, picture and
         * browse on, levelling off, crossover 80 and not playing.
         */
        public static final Controls DEFAULT = new Controls(50, 0, false, false, null, true, false,
                80, true, false);

        public boolean mayControl(UUID player, boolean operator) {
            // Only the lock flag and owner held here are passed on, so the answer can change only
            // when this section does.
            return LockRule.mayControl(locked, owner, player, operator);
        }

        public boolean mayToggleLock(UUID player, boolean operator) {
            return LockRule.mayToggle(owner, player, operator);
        }

        /** Whether {@code player} is the lock owner. */
        public boolean owns(UUID player) {
            // A null owner means nobody holds the lock, so nobody matches it, not even a null
            // player.
            return owner != null && owner.equals(player);
        }
    }

    /**
     * What plays and where it is. {@code position}/{@code duration} are in milliseconds.
     *
     * @param seeks how many times the source has jumped position, so a jump can be told apart from plain advancing.
     * @param audio the track's alternative audio offer, {@code null} when there is none.
     */
    public record Track(String title, String artist, String thumbnail, PlayState state, long position, long duration,
            int seeks, AudioChoice.Offer audio) {
        /**
         * Duration 0 makes positionAfter skip clamping, so NONE always reports position 0.
         */
        public static final Track NONE = new Track("", "", "", PlayState.PAUSED, 0, 0, 0, null);

        /**
         * Null becomes empty text and PAUSED, so sameAs can call equals on the strings and compare
         * state by identity without null checks.
         */
        public Track {
            title = title == null ? "" : title;
            artist = artist == null ? "" : artist;
            thumbnail = thumbnail == null ? "" : thumbnail;
            state = state == null ? PlayState.PAUSED : state;
        }

        /**
         * Where this track is {@code elapsedMillis} after the carried {@code position} was captured — advanced when
         * playing, held when not, and clamped to {@code duration} when that is known.
         */
        public long positionAfter(long elapsedMillis) {
            // Negative elapsed time counts as zero, so a clock that steps back cannot rewind a
            // playing track. Example: position 10000, PLAYING, elapsed 2500 gives 12500, which
            // duration 12000 clamps to 12000; when PAUSED the result stays 10000.
            long at = position + (state == PlayState.PLAYING ? Math.max(0, elapsedMillis) : 0);
            return duration > 0 ? Math.min(at, duration) : at;
        }

        /**
         * Whether two tracks are the same frame a viewer can keep — everything but {@code position} equal, and {@code
         * position} at most {@link #DRIFT_MILLIS} away from where this track would be by now.
         */
        public boolean sameAs(Track now, long elapsedMillis) {
            // Every field except position must match exactly, and seeks catches a jump that
            // happens to land near the expected spot. Example: sent at 10000 while playing, 3000
            // ms later the expected position is 13000; 14200 is within 1500 and counts as the
            // same, 14600 does not.
            return title.equals(now.title)
                    && artist.equals(now.artist)
                    && thumbnail.equals(now.thumbnail)
                    && state == now.state
                    && duration == now.duration
                    && seeks == now.seeks
                    && Objects.equals(audio, now.audio)
                    && Math.abs(now.position - positionAfter(elapsedMillis)) <= DRIFT_MILLIS;
        }
    }

    /** One row of the shared queue. */
    public record QueueRow(long id, String title, String artist, long durationMillis) {
        public QueueRow {
            // Empty text instead of null keeps QueueRow equality, and so the QUEUE bit of changed,
            // free of null handling.
            title = title == null ? "" : title;
            artist = artist == null ? "" : artist;
        }
    }

    /** One seat at the receiver. {@code pos} is where the seat is. */
    public record Member(long pos, String kind, ChannelMode channel) {
        public Member {
            // A missing channel counts as MONO.
            kind = kind == null ? "" : kind;
            channel = channel == null ? ChannelMode.MONO : channel;
        }
    }

    /**
     * One resolved display. {@code anchor} is the packed position of the anchoring screen, {@code width x height} its
     * size, and {@code facing} an index into {@link #FACINGS}.
     */
    public record Wall(long anchor, int width, int height, int facing, boolean fill) {
        public static final List<String> FACINGS = List.of("down", "up", "north", "south", "west", "east");

        public String facingName() {
            // An index outside 0 to 5 falls back to "north", index 2, instead of throwing.
            return facing >= 0 && facing < FACINGS.size() ? FACINGS.get(facing) : FACINGS.get(2);
        }
    }

    /** The completed displays a receiver drives, and how many more are still unloaded. */
    public record Displays(List<Wall> walls, int unloaded) {
        public static final Displays NONE = new Displays(List.of(), 0);

        public Displays {
            // Copied so that equality of the DISPLAYS section cannot be changed through the
            // caller's list.
            walls = List.copyOf(walls);
        }
    }

    /**
     * This view, with each section in {@code sections} taken from {@code from}.
     */
    public ReceiverView with(int sections, ReceiverView from) {
        // A mask with no section bits returns this same instance rather than an equal copy; bits
        // above ALL are ignored.
        if ((sections & ALL) == 0) {
            return this;
        }
        // Each chosen section is taken by reference from from, and the rest stay this view's.
        return new ReceiverView(
                (sections & CONTROLS) != 0 ? from.controls : controls,
                (sections & TRACK) != 0 ? from.track : track,
                (sections & QUEUE) != 0 ? from.queue : queue,
                (sections & MEMBERS) != 0 ? from.members : members,
                (sections & DISPLAYS) != 0 ? from.displays : displays);
    }

    /**
     * The sections that differ between {@code sent} and {@code now}.
     * <p>
     * Field equality is the unit, except for the track, which is compared with {@code sameAs} so that a position that
     * merely advanced does not count as a change.
     */
    public static int changed(ReceiverView sent, ReceiverView now, long elapsedMillis) {
        // Sections are tested independently, so any combination of bits can come back, and 0 means
        // nothing needs sending. elapsedMillis is used only for the track, where sent's position
        // is projected forward before it is compared.
        int changed = 0;
        if (!sent.controls.equals(now.controls)) {
            changed |= CONTROLS;
        }
        if (!sent.track.sameAs(now.track, elapsedMillis)) {
            changed |= TRACK;
        }
        if (!sent.queue.equals(now.queue)) {
            changed |= QUEUE;
        }
        if (!sent.members.equals(now.members)) {
            changed |= MEMBERS;
        }
        if (!sent.displays.equals(now.displays)) {
            changed |= DISPLAYS;
        }
        return changed;
    }
}
