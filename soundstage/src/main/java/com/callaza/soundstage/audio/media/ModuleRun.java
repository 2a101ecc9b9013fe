/*
 * A CopyRun that opens a module feed on a media file and plays its chosen sound stream into
 * LavaPlayer's processing context through the server's decoders. play opens the feed and a
 * ModuleSound on its sound track, then returns a Playing whose provide runs the feed to the end
 * and records an exit code. Closeables registered through owning are closed on abandon, on close,
 * or when the Playing closes. The abandoned flag is also handed to the feed as a supplier, so the
 * feed can see a later abandon.
 */
package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.core.video.ModuleFeed;
import com.callaza.soundstage.core.video.ModuleSound;
import com.callaza.soundstage.core.video.ModuleSoundFormats;
import com.callaza.soundstage.core.video.RunListener;
import com.callaza.soundstage.core.video.SurroundTap;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.playback.AudioProcessingContext;

import dev.calbevel.armalib.media.ArmaMedia;
import dev.calbevel.armaweave.media.AudioDecoder;
import dev.calbevel.armaweave.media.AudioDecoderConfig;
import dev.calbevel.armaweave.media.DecoderProvider;
import dev.calbevel.armaweave.media.MediaException;
import dev.calbevel.armaweave.media.container.ByteSource;
import dev.calbevel.armaweave.media.container.ContainerReader;
import dev.calbevel.armaweave.media.container.MediaTrack;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/**
 * A copy run that reads a media file through the media module and plays its sound with the
 * server's decoders.
 */
final class ModuleRun implements CopyRun {

	/** Opens the file's byte source. */
	interface Opener {
		ByteSource open() throws IOException;
	}

	/**
	 * Opens what a run reads: one module feed per starting point.
	 */
	interface Feeds {
		ModuleFeed open(long startMillis, BooleanSupplier abandoned) throws IOException;
	}

	/** Opens containers through the server's decoders. */
	static final ContainerReader OTHERS = (file, clock) -> {
		try {
			return ServerDecoders.of(ArmaMedia.host()).containers().open(file, clock);
		} catch (MediaException ex) {
			throw new IOException(ex.getMessage(), ex);
		}
	};

	private final Feeds feeds;
	/**
	 * The time this run plays from, or {@link #ASKED} to play from the time it is asked for.
	 */
	private final long startMillis;

	/**
	 * A sentinel that startsAt compares by equality.
	 */
	private static final long ASKED = Long.MIN_VALUE;

	private final String name;

	/** What gets closed when this run ends: sources and decoders opened for it, in whatever order. */
	private final List<Closeable> owned = new CopyOnWriteArrayList<>();

	/**
	 * {@code volatile}: set from other threads.
	 */
	private volatile boolean abandoned;
	/**
	 * {@code volatile}: set on the playing thread, read by {@link #awaitExit} from others.
	 */
	private volatile boolean ended;

	/** {@code volatile}: written on the playing thread, read by others. */
	private volatile int exit = -1;

	/**
	 * A run whose bytes are opened when its feed is.
	 *
	 * @param opener opens the source
	 * @param sound the index of the stream whose sound is played
	 * @param picture whether the picture is read too
	 * @param name the folder's name for this copy, for inspection
	 */
	ModuleRun(Opener opener, int sound, boolean picture, String name) {
		// Each feed opening calls opener.open anew, so every starting point reads from a fresh
		// byte source.
		this((startMillis, abandoned) -> ModuleFeed.open(opener.open(), sound, picture, startMillis, abandoned, OTHERS), name);
	}

	/**
	 * A run opening its feed at the time asked for.
	 *
	 * @param feeds opens one feed per starting point
	 * @param name the folder's name for this copy, for inspection
	 */
	ModuleRun(Feeds feeds, String name) {
		this(feeds, ASKED, name);
	}

	/**
	 * A run with a fixed starting point.
	 *
	 * @param feeds opens one feed per starting point
	 * @param startMillis the fixed starting point, or {@link #ASKED} to play from the time asked for
	 * @param name the folder's name for this copy, for inspection
	 */
	ModuleRun(Feeds feeds, long startMillis, String name) {
		this.feeds = feeds;
		this.startMillis = startMillis;
		this.name = name;
	}

	@Override
	public long startsAt(long askedMillis) {
		// With a fixed start of 5000, any request returns 5000; with ASKED, the requested time
		// comes back unchanged.
		return startMillis == ASKED ? askedMillis : startMillis;
	}

	@Override
	public Playing play(RunListener listener, AudioProcessingContext context, long startMillis,
			String describes, LongSupplier madeMillis, SurroundTap tap) throws IOException {
		// Passed as a supplier so the feed sees an abandon that happens after it opens.
		ModuleFeed feed = feeds.open(startMillis, () -> abandoned);
		ModuleFeed.Sound sound;
		try {
			// The sound stream was chosen when the feed was opened; this only reads it.
			MediaTrack track = feed.soundTrack();
			sound = ModuleSound.open(context, track, tap, ModuleRun::openDecoder);
		} catch (IOException | RuntimeException | LinkageError ex) {
			// The feed is closed here because the Playing that would close it is never returned.
			// LinkageError, as from missing decoder classes, is wrapped too.
			feed.close();
			// Anything else leaves as an IOException.
			throw ex instanceof IOException io
					? io
					: new IOException("the sound of " + name + " can't be read", ex);
		}
		return new Playing() {
			@Override
			public void provide() throws Exception {
				try {
					feed.run(sound, listener);
					// 0 after a normal end and 1 after a read or runtime failure. ended is set in
					// finally, so awaitExit stops answering -1 once provide returns or throws.
					exit = 0;
				} catch (IOException ex) {
					exit = 1;
					throw new FriendlyException("The file could not be read.", FriendlyException.Severity.SUSPICIOUS, ex);
				} catch (RuntimeException ex) {
					exit = 1;
					throw ex;
				} finally {
					ended = true;
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
				// The sound closes first, then the feed, then whatever was registered through
				// owning.
				sound.close();
				feed.close();
				ModuleRun.this.release();
			}
		};
	}

	/**
	 * Opens the decoder of one sound stream through the server's decoders.
	 *
	 * @throws IOException the module is absent, or declines this stream
	 */
	private static AudioDecoder openDecoder(AudioDecoderConfig config) throws IOException {
		try {
			return ServerDecoders.of(ArmaMedia.host()).openAudio(config);
		} catch (MediaException ex) {
			throw new IOException("the media module could not decode " + config.codec() + " sound: "
					+ ex.getMessage(), ex);
		}
	}

	/** Whether the server's decoders can decode this track; tracks the module does not decode count as decodable. */
	static boolean decodable(MediaTrack track) {
		// A null track, or one whose codec and channels the module does not take, is reported
		// decodable.
		if (track == null || !ModuleSoundFormats.byModule(track.codecId, track.channels)) {
			return true; // not the module's stream: nothing for it to refuse
		}
		try {
			return ServerDecoders.of(ArmaMedia.host()).supports(ModuleSound.moduleConfig(track))
					!= DecoderProvider.Support.NO;
		} catch (MediaException | RuntimeException | LinkageError ex) {
			return false;
		}
	}

	@Override
	public ModuleRun owning(Closeable closeable) {
		owned.add(closeable);
		// `abandon` may have run before this registration, on another thread: then nothing would ever
		// close it. Re-run closing on all of it - idempotent - so order never decides.
		if (abandoned) {
			release();
		}
		return this;
	}

	private void release() {
		// The CopyOnWriteArrayList is iterated over a snapshot, so removing during the loop is
		// allowed. Closing only what remove returned true for closes each Closeable once, even
		// when abandon and owning release at the same time.
		for (Closeable closeable : owned) {
			if (owned.remove(closeable)) {
				// A failed close must not stop what is released after.
				try {
					closeable.close();
				} catch (IOException | RuntimeException ex) {
					// Nothing to dispose of, nothing to log.
				}
			}
		}
	}

	@Override
	public long cpuNanos() {
		return -1; // not measured
	}

	@Override
	public void abandon() {
		abandoned = true;
		release();
	}

	@Override
	public boolean isAbandoned() {
		return abandoned;
	}

	@Override
	public int awaitExit() {
		// Already exited: the exit code is captured. Not yet: -1.
		return ended ? exit : -1;
	}

	@Override
	public void close() {
		abandoned = true;
		release();
	}
}
