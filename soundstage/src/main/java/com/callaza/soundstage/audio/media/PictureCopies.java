/*
 * Tracks the server's picture copies in three concurrent sets, which CopyRuns fills and empties
 * through started/ended, copying/copied and unlisted. started and copying each start a single
 * daemon ticker if none runs; once a second it samples every copying copy, reads processor load
 * and lets PicturePressure pick a decision that goes to at most one copy. The ticker shuts itself
 * down once both running and copying sets are empty. PanelStats reads the listing, counts, last
 * reading and pressure, while the admission reads the room.
 */
package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.core.video.PictureAdmission;
import com.callaza.soundstage.core.video.PicturePressure;
import com.callaza.soundstage.core.video.ProcessorLoad;
import com.callaza.soundstage.core.video.backend.ServerActivity;

import dev.calbevel.armalib.core.thread.DaemonThreads;
import dev.calbevel.armalib.platform.Platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's picture copies: those running, those copying and those the panel lists, and the once-a-second tick that weighs them
 * against the processors.
 */
public final class PictureCopies
{
    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /**
     * The copies being converted; its size is reported to ServerActivity and the pressure copies
     * each tick come from it.
     */
    private static final Set<CopyRuns> RUNNING = ConcurrentHashMap.newKeySet();

    /** The copies whose processor use is sampled each tick. */
    private static final Set<CopyRuns> COPYING = ConcurrentHashMap.newKeySet();

    /** The copies the panel lists; stopped ones are dropped when listed. */
    private static final Set<CopyRuns> LISTED = ConcurrentHashMap.newKeySet();

    /**
     * The processor load source, chosen once: the server's share when it runs inside a game client, otherwise this whole process.
     */
    private static volatile ProcessorLoad processors;

    /** Arbitrates the copies against the machine's processor count. */
    private static final PicturePressure PRESSURE = new PicturePressure(Runtime.getRuntime().availableProcessors());

    /**
     * True while a ticker is meant to run; compareAndSet on it lets only one ticker start at a
     * time.
     */
    private static final AtomicBoolean TICKING = new AtomicBoolean();

    /** The admission's view of whether the copies are held back. */
    private static final PictureAdmission.Room ROOM = new PictureAdmission.Room()
    {
        @Override
        public boolean copiesHeldBack()
        {
            return allHeldBack();
        }

        // Unlike copiesHeldBack, which looks at running copies, this looks at copying ones; both
        // answer true when their set is empty.
        @Override
        public boolean everyCopyHeldBack()
        {
            for(CopyRuns runs : COPYING)
            {
                if(!runs.heldBack())
                    return false;
            }
            return true;
        }
    };

    /**
     * Written only inside tick, which runs on the caller's thread first and then on the ticker.
     */
    private static boolean tickFailed;

    /** The newest processor reading the tick took. */
    private static volatile ProcessorLoad.Reading lastReading = ProcessorLoad.Reading.NONE;

    private PictureCopies() {}

    /** The newest processor reading the tick took. */
    public static ProcessorLoad.Reading lastReading()
    {
        return lastReading;
    }

    /** The copies the panel shows; those that have stopped leave the listing now. */
    static List<CopyRuns> listed()
    {
        // Removing from LISTED mid-iteration works because a ConcurrentHashMap key set's iterator
        // is weakly consistent and never throws ConcurrentModificationException.
        List<CopyRuns> out = new ArrayList<>(LISTED.size());
        for(CopyRuns runs : LISTED)
        {
            if(runs.isStopped())
                LISTED.remove(runs);
            else
                out.add(runs);
        }
        return out;
    }

    /** The copies the server is converting for right now. */
    static int pictureCopies()
    {
        return RUNNING.size();
    }

    static void started(CopyRuns runs)
    {
        RUNNING.add(runs);
        // The count is reported only on start, after adding; ended reports nothing.
        ServerActivity.SERVER.converting(RUNNING.size());
        tickEverySecond();
    }

    static void ended(CopyRuns runs)
    {
        // The copy stays listed, so the panel keeps it until it reports stopped or is unlisted.
        RUNNING.remove(runs);
    }

    static void copying(CopyRuns runs)
    {
        COPYING.add(runs);
        LISTED.add(runs);
        tickEverySecond();
    }

    static void copied(CopyRuns runs)
    {
        COPYING.remove(runs);
    }

    /** Removes a copy from the panel's listing. */
    static void unlisted(CopyRuns runs)
    {
        LISTED.remove(runs);
    }

    /** The room the admission weighs pictures against. */
    public static PictureAdmission.Room room()
    {
        return ROOM;
    }

    /** Whether every running copy is held back. */
    public static boolean allHeldBack()
    {
        // With no running copies this answers true.
        for(CopyRuns runs : RUNNING)
        {
            if(!runs.heldBack())
                return false;
        }
        return true;
    }

    /** The pressure state that arbitrates the copies. */
    public static PicturePressure pressure()
    {
        return PRESSURE;
    }

    /** Whether the pressure state arbitrates this copy right now. */
    static boolean arbitrated(CopyRuns runs)
    {
        return PRESSURE.arbitrates(System.nanoTime(), runs);
    }

    private static ProcessorLoad processors()
    {
        // Chosen lazily on the first tick and then fixed.
        ProcessorLoad known = processors;
        if(known != null)
            return known;
        // A platform that cannot answer counts as not inside a game.
        boolean insideAGame;
        try
        {
            // LinkageError is caught too, so a platform that cannot even be loaded also falls back
            // to measuring the whole process.
            insideAGame = Platform.isClient();
        }
        catch(RuntimeException | LinkageError e)
        {
            insideAGame = false;
        }
        known = insideAGame
            ? ProcessorLoad.ofTheServerInsideAGame(PictureCopies::programProcessors)
            : ProcessorLoad.ofThisProcess();
        processors = known;
        return known;
    }

    /** The processors the copying copies claim: the sum of each copy's milli-core estimate, in whole processors. */
    private static double programProcessors()
    {
        // Two copies estimating 250 and 1500 milli-cores claim 1.75 processors.
        double thousandths = 0;
        for(CopyRuns runs : COPYING)
            thousandths += runs.milliCores();
        return thousandths / 1000;
    }

    /** Reports a run that a copy stepped by itself to the pressure state. */
    static void steppedItself(CopyRuns runs, int run)
    {
        PRESSURE.outside(System.nanoTime(), runs, run);
    }

    /**
     * Starts the tick that measures the processors and weighs the copies against them each second, or does nothing when it already runs.
     * The first tick runs right away on the caller's thread.
     */
    public static void tickEverySecond()
    {
        // Only the caller that flips the flag from false to true creates a ticker; all others
        // return.
        if(!TICKING.compareAndSet(false, true))
            return;
        ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(DaemonThreads.named("Soundstage-Pictures"));
        // Scheduled ticks start one second in and run one second after each previous tick ends;
        // the direct tick below gives a reading right away.
        ticker.scheduleWithFixedDelay(() ->
        {
            if(stopsIdle(ticker))
                return;
            tick();
        }, 1, 1, TimeUnit.SECONDS);
        tick();
    }

    /**
     * Shuts the ticker down once no copies remain, and says whether it did. A copy that arrived meanwhile keeps it running, unless another
     * ticker has already taken the flag.
     */
    private static boolean stopsIdle(ScheduledExecutorService ticker)
    {
        // Any remaining copy keeps the ticker going.
        if(!COPYING.isEmpty() || !RUNNING.isEmpty())
            return false;
        // Clears the flag, then rechecks: if still idle, or if another caller has meanwhile
        // started a new ticker, this one shuts down; if a copy arrived but no new ticker started,
        // this one retakes the flag and keeps running.
        TICKING.set(false);
        if((COPYING.isEmpty() && RUNNING.isEmpty()) || !TICKING.compareAndSet(false, true))
        {
            ticker.shutdown();
            return true;
        }
        return false;
    }

    private static void tick()
    {
        try
        {
            // Every copying copy is sampled first, then the running copies that offer a pressure
            // view are gathered, skipping those that return null.
            for(CopyRuns runs : COPYING)
                runs.sample();
            List<PicturePressure.Copy> copies = new ArrayList<>();
            for(CopyRuns runs : RUNNING)
            {
                PicturePressure.Copy copy = runs.pressureCopy();
                if(copy != null)
                    copies.add(copy);
            }
            ProcessorLoad.Reading reading = processors().read();
            lastReading = reading;
            // A decision is acted on only when its key is a CopyRuns; then that copy alone
            // receives the request.
            PicturePressure.Decision decision = PRESSURE.tick(System.nanoTime(), reading, copies);
            if(decision.key() instanceof CopyRuns runs)
                runs.request(decision);
        }
        catch(RuntimeException | LinkageError e)
        {
            // Only the first failure is logged.
            if(!tickFailed)
            {
                tickFailed = true;
                LOGGER.error("Soundstage: the server's picture sizes could not be weighed against its processors; later failures are not logged.", e);
            }
        }
    }
}
