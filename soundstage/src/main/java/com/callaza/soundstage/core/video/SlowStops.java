/*
 * Holds at most one stop per item in a ConcurrentHashMap, each with its choice position, track and
 * the SlowRetry it belongs to. kept returns that SlowRetry only while the caller is still at the
 * same choice and track, and throws the entry away otherwise. holds checks the choice alone and
 * changes nothing.
 */
package com.callaza.soundstage.core.video;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stopped sound captures, recorded under the item they stopped for, with the
 * choice and track they were made at.
 *
 * @param <K> what an item is known by
 */
public final class SlowStops<K>
{
    /**
     * A recorded stop.
     *
     * @param choices the position of the choice it was made at
     * @param track   the track it was made on
     * @param retry   the retry count it belongs to
     */
    private record Stop(int choices, int track, SlowRetry retry) {}

    private final Map<K, Stop> stops = new ConcurrentHashMap<>();

    /**
     * Records a stop for the item, replacing any earlier one.
     *
     * @param item    whose capture stopped
     * @param choices the position of the choice it was made at
     * @param track   the track it was made on
     * @param retry   the retry count it belongs to
     */
    public void stopped(K item, int choices, int track, SlowRetry retry)
    {
        // A later stop for the same item replaces the earlier one, its SlowRetry included.
        stops.put(item, new Stop(choices, track, retry));
    }

    /**
     * The retry count of the item's stop, where it was made at the same choice
     * and track.
     *
     * @param choices the position of the choice
     * @param track   the track
     * @return the recorded retry count, or {@code null} where there is no
     * matching stop
     */
    public SlowRetry kept(K item, int choices, int track)
    {
        Stop stop = stops.get(item);
        if (stop == null)
        {
            return null;
        }
        // remove(item, stop) removes only this exact entry, so a stop recorded meanwhile by
        // another thread is kept.
        if (stop.choices() != choices || stop.track() != track)
        {
            // A stop made elsewhere no longer applies and is dropped.
            stops.remove(item, stop);
            return null;
        }
        return stop.retry();
    }

    /**
     * Whether the item has a stop recorded at this choice.
     *
     * @param choices the position of the choice
     */
    public boolean holds(K item, int choices)
    {
        Stop stop = stops.get(item);
        // The track is not compared here, so a stop on another track at the same choice still
        // counts.
        return stop != null && stop.choices() == choices;
    }

    /** Forgets the item's stop. */
    public void forget(K item)
    {
        stops.remove(item);
    }

    /** Forgets every stop. */
    public void clear()
    {
        stops.clear();
    }
}
