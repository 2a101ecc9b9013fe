/*
 * Tests CopyRuns directly with stub collaborators and no launcher. The first test gives a
 * CopyPlanner whose encoder facts allow only software encoding, plus a sink whose unwatched answer
 * a one-element array flips. It checks that planPicture refuses while unwatched, and that once
 * watched a copy retake asks for a seek and planning succeeds. The second test shares one sink
 * between two CopyRuns and checks that a shrink to 360 made on the first becomes the starting
 * format height of the next.
 */
package com.callaza.soundstage.audio.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaza.soundstage.audio.video.VideoCapableTrack;
import com.callaza.soundstage.audio.video.VideoSink;
import com.callaza.soundstage.core.video.Passthrough;
import com.callaza.soundstage.core.video.PicturePressure;
import com.callaza.soundstage.core.video.ProcessorLoad;
import com.callaza.soundstage.core.video.VideoAccessUnit;
import com.callaza.soundstage.core.video.VideoCodec;
import com.callaza.soundstage.core.video.VideoStream;
import com.callaza.soundstage.core.video.backend.CopyPlanner;
import com.callaza.soundstage.core.video.backend.EncoderFacts;
import com.callaza.soundstage.core.video.backend.Plan;

import org.junit.jupiter.api.Test;

/**
 * A run planned as a copy whose screens nobody watches is parked, its row telling why, and planned again once watched;
 * a step the pressure made is remembered by the screens for the next picture on them.
 */
class CopyRunsTest {

    @Test
    void aCopyNobodyWatchesIsParkedUntilSomeoneWatches() {
        // the encoder the absent natives would give: the processor encodes every copy
        CopyRuns runs = new CopyRuns("a test film", new CopyPlanner(new EncoderFacts() {
            public boolean cardEncodes(VideoStream stream, int width, int height) { return false; }
            public boolean cardDecodes(VideoStream stream, int width, int height) { return false; }
            public boolean softwareEncodes(VideoStream stream, int width, int height) { return true; }
        }));
        // A one-element array lets the anonymous sink read a value that the test changes later.
        boolean[] unwatched = {true};
        runs.setVideoSink(new VideoSink() {
            public void begin(int screen, long generation) {}
            public void accept(int screen, long generation, VideoAccessUnit unit) {}
            public void end(int screen) {}
            public boolean unwatched() { return unwatched[0]; }
        });
        runs.know(new CopyRuns.Source() {
            public CopyRun start(long startMillis, CopyRuns.Sizing sizing, boolean surround, boolean picture) { return null; }
            public CopyRuns.Next ended(CopyRuns.RunEnd end) { return CopyRuns.Next.END; }
            public boolean hasVideo() { return true; }
            // The source has video, asks for a copy, marks its picture optional, and gives the
            // planner a 720-line H.264 SDR source.
            public Passthrough.Decision passthrough() { return Passthrough.Decision.copy("its viewers don't decode it"); }
            public boolean pictureOptional() { return true; }
            public Plan.Source planSource() { return new Plan.Source(720, VideoCodec.H264, false, VideoStream.Transfer.SDR); }
        });
        // While nobody watches, planning is refused and the panel row's reason is the unwatched
        // key.
        assertFalse(runs.planPicture());
        assertEquals("gui.soundstage.page.decoders.reason_unwatched", runs.panel().row().reason());
        unwatched[0] = false;
        // Once the screens are watched, copyRetake(true) must answer SEEK, and planning then
        // succeeds.
        assertEquals(VideoCapableTrack.PictureRetake.SEEK, runs.copyRetake(true));
        assertTrue(runs.planPicture());
    }

    @Test
    void theNextPictureOnScreensSteppedDownStartsAtTheStep() {
        // remembered holds the height passed to stepped and returned by rememberedStep, and it
        // stays 0 until a step is made.
        int[] remembered = {0};
        VideoSink screens = new VideoSink() {
            public void begin(int screen, long generation) {}
            public void accept(int screen, long generation, VideoAccessUnit unit) {}
            public void end(int screen) {}
            public int rememberedStep() { return remembered[0]; }
            public void stepped(int height) { remembered[0] = height; }
        };
        // Both runs take a null planner, because only format heights are compared here.
        CopyRuns first = new CopyRuns("a first film", null), next = new CopyRuns("a next film", null);
        first.setVideoSink(screens);
        // full is read before any step is remembered, as the height the first run starts at.
        int full = first.formatHeight();
        // A SHRINK decision to 360 is requested on the first run, and judgePace then acts on it,
        // so the shared sink has 360 remembered afterwards.
        first.request(new PicturePressure.Decision(PicturePressure.Change.SHRINK, first, 360, ProcessorLoad.Reading.NONE));
        first.judgePace();
        // The next run joins the same screens after the step, and it must start at 360, below the
        // full height.
        next.setVideoSink(screens);
        assertTrue(full > 360);
        assertEquals(360, next.formatHeight());
    }
}
