/*
 * Shares one engine and one texture backend among all game views and drives them once per client
 * frame. Pages ask for textures through the game profile's handler. An ask made off the render
 * thread, or one for artwork not held yet, goes into a queue; each frame start moves the queue
 * into a waiting list and retries it until the ask is answered or its time runs out. The frame
 * hook installed by register does nothing until get has built the instance on the render thread.
 * After that it answers textures, follows contrast and font changes, passes on changed texture
 * ids, advances the engine and lets each registered world surface paint.
 */
package dev.calbevel.armalib.ui.surface;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.GpuTexture;

import dev.calbevel.armalib.media.ArmaMedia;
import dev.calbevel.armalib.platform.client.event.ClientFrameEvents;
import dev.calbevel.armalib.ui.ArmaUi;
import dev.calbevel.armalib.ui.ArtworkCache;
import dev.calbevel.armaweave.embed.Engine;
import dev.calbevel.armaweave.embed.Profile;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.embed.ResourceResponse;
import dev.calbevel.armaweave.embed.Surface;
import dev.calbevel.armaweave.embed.Texture;
import dev.calbevel.armaweave.embed.TextureStats;
import dev.calbevel.armaweave.embed.TranslationTable;
import dev.calbevel.armaweave.embed.View;
import dev.calbevel.armaweave.embed.ViewClient;
import dev.calbevel.armaweave.embed.ViewSettings;
import dev.calbevel.armaweave.media.MediaException;
import dev.calbevel.armaweave.media.play.MediaElements;
import dev.calbevel.armaweave.media.play.NullAudioSink;
import dev.calbevel.armaweave.text.Fonts;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;

/**
 * The shared engine and backend beneath every game surface.
 *
 * <p>
 * A {@link View} paints into any {@link SurfaceTarget} it is handed, so
 * surfaces can share a pool by rendering one after another. This class
 * owns that pool: one {@link BlazeBackend}, one {@link Engine}, and a
 * per-frame pass that lets every {@link WorldSurface} paint.
 *
 * <p>
 * Per client frame, on the render thread, {@code frameStart} answers
 * waiting texture requests, follows settings changes, advances the
 * engine once ({@code beginFrame} + {@code prepare}) and then lets every
 * {@link WorldSurface} paint.
 *
 * <p>
 * The shared instance is only handed out on the render thread.
 */
public final class GameSurfaces {
	/**
	 * The URL scheme under which pages ask for game textures, by
	 * registry id or by [ArtworkCache] key.
	 */
	public static final String TEXTURE_SCHEME = "mc";
	/**
	 * Maps an id as asked, prefix included, to its parsed location, so repeated lookups skip
	 * parsing. Artwork keys are never stored here and are looked up in the cache each time.
	 */
	private static final Map<String, Identifier> LOCATIONS = new ConcurrentHashMap<>();
	/**
	 * When the map already holds this many entries it is emptied whole before the next insert, so
	 * it never grows past 1024.
	 */
	private static final int MAX_LOCATIONS = 1024;
	/**
	 * Stripped from ids before they are parsed or looked up, so "mc:x" and "x" name the same
	 * texture.
	 */
	private static final String TEXTURE_PREFIX = TEXTURE_SCHEME + ":";
	/** Prefix of names held by the [ArtworkCache]. */
	private static final String ART_PREFIX = "art:";
	/** The texture budget handed to the engine. */
	public static final long TEXTURE_BUDGET = 128L * 1024 * 1024;

	/**
	 * How long a request for artwork that is not delivered yet may wait
	 * before it is answered as not found.
	 */
	private static final long TEXTURE_WAIT = 30_000_000_000L;

	/**
	 * Asks from any thread land here, which is why it is a concurrent queue; only answerTextures
	 * drains it.
	 */
	private static final Queue<TextureAsk> ASKED = new ConcurrentLinkedQueue<>();
	/**
	 * Asks moved over from ASKED that could not be answered yet; only answerTextures touches this
	 * list.
	 */
	private static final List<TextureAsk> WAITING = new ArrayList<>();
	/**
	 * Texture ids with the mc: prefix, marked changed since the last frame. A set, so an id marked
	 * several times is passed on once, in the order it was first marked.
	 */
	private static final Set<String> CHANGED = new LinkedHashSet<>();

	/** A texture request waiting for its answer, at the latest until {@code until}. */
	private record TextureAsk(String url, CompletableFuture<ResourceResponse> answer, long until) {
		/** Answers the request when it can; false while it should keep waiting. */
		boolean answer(long now) {
			// An ask that is already answered only needs to leave the waiting list.
			if (answer.isDone())
				return true;
			int[] size;
			// A lookup that throws counts as a missing texture, so it is answered as not found
			// unless it is artwork still within its deadline.
			try {
				size = GameSurfaces.size(url);
			} catch (final RuntimeException e) {
				size = null;
			}
			// a texture with a known size is answered at once
			if (size != null)
				return answer.complete(ResourceResponse.texture(url, Texture.of(url, size[0], size[1])));
			// artwork not delivered yet keeps waiting until its deadline
			if (now - until < 0L && url.startsWith(TEXTURE_PREFIX + ART_PREFIX))
				return false;
			// Everything else is answered as not found and leaves the list, including artwork
			// whose thirty seconds have run out. The deadline test above compares the difference
			// with zero rather than the two times, which stays correct even if nanoTime wraps.
			answer.complete(ResourceResponse.notFound(url));
			return true;
		}
	}

	/**
	 * Built lazily by get on the render thread; the frame hook skips frames while this is null.
	 */
	private static GameSurfaces instance;
	private static Profile gameProfile;
	/**
	 * Set when the instance is built. Until then no thread matches it, so every texture ask is
	 * queued.
	 */
	private static Thread renderThread;

	private final Engine engine;
	private final BlazeBackend backend = new BlazeBackend();
	private final List<WorldSurface> worlds = new ArrayList<>();
	/**
	 * The language the translation table was last read for, compared by identity to tell when to
	 * read again.
	 */
	private Language language;
	/**
	 * The last seen value of the high contrast option, compared each frame by followSettings.
	 */
	private boolean highContrast;
	private TranslationTable translations = TranslationTable.NONE;
	/**
	 * The base settings handed to new views; followSettings replaces it when fonts or contrast
	 * change.
	 */
	private ViewSettings settings;
	/**
	 * Nanoseconds the last frame start spent answering textures, following settings and preparing
	 * the engine; composite reports it to stats.
	 */
	private long prepareNanos;

	private GameSurfaces() {
		// Only get calls this, after asserting the render thread, so this records the render
		// thread.
		renderThread = Thread.currentThread();
		// The engine runs on System.nanoTime, the same clock used for texture deadlines and frame
		// timing; the budget is 128 × 1024 × 1024 = 134,217,728 bytes.
		engine = Engine.builder()
			.clock(System::nanoTime)
			.textureBudget(TEXTURE_BUDGET)
			.build();
		highContrast = highContrast();
		settings = settings(highContrast, GameFonts.fonts());
	}

	// view settings: the game's fonts, a fine pointer with hover, and the contrast preference
	private static ViewSettings settings(final boolean contrast, final Fonts fonts) {
		// Background, pointer, hover and reduced motion are fixed here; followSettings only ever
		// changes fonts and contrast.
		return ViewSettings.builder()
			.fonts(fonts)
			.pointer(ViewSettings.PointerKind.FINE)
			.hover(true)
			.reducedMotion(false)
			.background(0)
			.contrast(contrast ? ViewSettings.Contrast.MORE : ViewSettings.Contrast.NO_PREFERENCE)
			.build();
	}

	/**
	 * Installs the backend, the game fonts and the frame hook. The
	 * shared surface itself is created on first use.
	 */
	public static void register() {
		BlazeBackend.register();
		GameFonts.register();
		// The hook is registered once here and fires every frame, but does nothing until get has
		// built the instance.
		ClientFrameEvents.START.register(client -> {
			if (instance != null) instance.frameStart();
		});
	}

	/**
	 * The shared surface, created on first use. Only available on the
	 * render thread; asking elsewhere is a caller error.
	 */
	public static GameSurfaces get() {
		// Asserting before creating keeps the instance and renderThread bound to the render
		// thread.
		RenderSystem.assertOnRenderThread();
		if (instance == null) instance = new GameSurfaces();
		return instance;
	}

	/** The shared backend. */
	public BlazeBackend backend() { return backend; }

	/** The shared engine. */
	public Engine engine() { return engine; }

	/** What the views paint with; changes when high contrast or the game fonts change. */
	public ViewSettings settings() { return settings; }

	/** Bytes held by the backend's texture pool. */
	public long textureBytes() { return backend.poolBytes(); }

	/** The engine's texture statistics for the shared backend. */
	public TextureStats engineTextures() { return engine.textureStats(backend); }

	/**
	 * A new view whose artwork resolves through the game's own profile
	 * ([#gameProfile]).
	 *
	 * @param name the view's name
	 * @param priority the view's surface priority
	 * @return the view, owned by the caller
	 */
	public View create(final String name, final Surface.Priority priority) {
		// Null resources selects the shared game profile in the overload below.
		return create(name, priority, null, ViewClient.NONE);
	}

	/**
	 * A new view whose artwork resolves through the game's own profile,
	 * or through the given [ModResources] when there are any.
	 *
	 * @param name the view's name
	 * @param priority the view's surface priority
	 * @param resources the resources to resolve through, or null for the game's own
	 * @param client the view's client; [ViewClient#NONE] without one
	 * @return the view, owned by the caller
	 */
	public View create(
		final String name,
		final Surface.Priority priority,
		final ModResources resources,
		final ViewClient client
	) {
		// A view made with any resources still paints through the shared backend and is prepared
		// by the shared engine along with the rest.
		final Profile profile = resources == null ? gameProfile() : resources.profile();
		final View v = engine.view(name, backend, profile, client);
		v.surface().priority(priority);
		// translations() reads the table again when the game language has changed since the last
		// call, so a new view gets the current language.
		v.translations(translations());
		// New views take the shared settings; later font or contrast changes reach them through
		// followSettings.
		v.settings(settings);
		// The page's audio and video elements play through the media host's decoders.
		try {
			MediaElements.attach(v, profile, ArmaMedia.host().decoders(), NullAudioSink::new);
		} catch (MediaException e) {
			ArmaUi.LOGGER.warn("Page {} plays no media: {}", name, e.getMessage());
		}
		return v;
	}

	/**
	 * The one profile the game's own pages share; its [TEXTURE_SCHEME]
	 * URLs are answered by [#texture(ResourceRequest)].
	 */
	public static synchronized Profile gameProfile() {
		// Synchronized because profiles may be asked for from any thread; every caller gets the
		// same profile, whose mc handler is texture(ResourceRequest).
		if (gameProfile == null)
			gameProfile = Profile.builder()
					.handler(TEXTURE_SCHEME, GameSurfaces::texture)
					.build();
		return gameProfile;
	}

	/**
	 * Answers a texture request with the size of what is held under its
	 * URL. Artwork not yet delivered may wait up to [TEXTURE_WAIT]
	 * before it is answered as not found.
	 */
	static CompletableFuture<ResourceResponse> texture(final ResourceRequest request) {
		// The deadline is fixed when the ask is made: 30,000,000,000 ns, thirty seconds from now.
		final var ask = new TextureAsk(
				request.url(),
				new CompletableFuture<>(),
				System.nanoTime() + TEXTURE_WAIT);

		// on the render thread it is answered at once when possible;
		// everything else waits for answerTextures
		if (Thread.currentThread() == renderThread && ask.answer(System.nanoTime()))
			return ask.answer;
		// Reached off the render thread, or on it when artwork is still awaited; the returned
		// future completes later, in answerTextures.
		ASKED.add(ask);
		return ask.answer;
	}

	/**
	 * Marks a texture as changed, so every view is told on the next frame.
	 *
	 * @param id the registry id of the texture that changed
	 */
	public static void textureChanged(final String id) {
		// Example: "block/stone" is stored as "mc:block/stone", the same URL form pages ask with.
		CHANGED.add(TEXTURE_PREFIX + id);
	}

	/**
	 * Answers what was asked since the last call and everything still
	 * waiting, keeping what cannot be answered yet.
	 */
	public static void answerTextures() {
		// frameStart calls this once per frame on the render thread.
		TextureAsk ask;
		// Draining first lets asks made since the last frame be tried in this same pass.
		while ((ask = ASKED.poll()) != null)
			WAITING.add(ask);
		if (WAITING.isEmpty()) return;
		// One timestamp for the whole pass, so every waiting ask is judged against the same
		// instant.
		final long now = System.nanoTime();
		for (final Iterator<TextureAsk> it = WAITING.iterator(); it.hasNext(); ) {
			// Removing through the iterator keeps the walk valid while answered asks leave.
			if (it.next().answer(now)) it.remove();
		}
	}

	/** True when the game's high contrast option is on. */
	private static boolean highContrast() {
		return Minecraft.getInstance().options.highContrast().get();
	}

	/**
	 * Follows the high contrast option and the game fonts, so open views
	 * update at once.
	 */
	private void followSettings() {
		final boolean now = highContrast();
		final Fonts fonts = GameFonts.fonts();
		// Fonts are compared by identity, so a new Fonts object from GameFonts counts as a change
		// even if it holds the same fonts.
		if (now == highContrast && fonts == settings.fonts()) return;
		highContrast = now;
		settings = settings.toBuilder()
			.fonts(fonts)
			.contrast(now ? ViewSettings.Contrast.MORE : ViewSettings.Contrast.NO_PREFERENCE)
			.build();
		// Each open view keeps its own other settings; only fonts and contrast are replaced, so
		// changes a view made to itself survive.
		for (final View v : engine.views())
			v.settings(v.settings().toBuilder()
				.fonts(fonts)
				.contrast(settings.contrast())
				.build());
	}

	/**
	 * The game texture behind an id, or the held artwork for an
	 * [ArtworkCache] key, or null when there is none. Parsed locations
	 * are remembered, up to [MAX_LOCATIONS] before the memory is cleared.
	 */
	public static AbstractTexture texture(final String id) {
		// A cached id skips prefix stripping and parsing; the texture itself is still fetched from
		// the texture manager on every call.
		final Identifier known = LOCATIONS.get(id);
		if (known != null) return Minecraft.getInstance().getTextureManager().getTexture(known);
		// Example: "mc:minecraft:block/x" becomes "minecraft:block/x"; an id without the prefix is
		// used as is.
		final String name = id.startsWith(TEXTURE_PREFIX)
			? id.substring(TEXTURE_PREFIX.length()) : id;
		final TextureManager textures = Minecraft.getInstance().getTextureManager();
		if (name.startsWith(ART_PREFIX)) {
			// Example: "mc:art:k" looks up ArtworkCache key "k" and returns the texture under that
			// art's id, without going through LOCATIONS.
			final ArtworkCache.Art held = ArtworkCache.get(name.substring(ART_PREFIX.length()));
			return held == null ? null : textures.getTexture(held.id());
		}
		final Identifier location = Identifier.tryParse(name);
		// An id that does not parse gives null and is not remembered, so it is parsed again on the
		// next call.
		if (location == null) return null;
		if (LOCATIONS.size() >= MAX_LOCATIONS) LOCATIONS.clear();
		LOCATIONS.put(id, location);
		return textures.getTexture(location);
	}

	/**
	 * The identity of the texture behind an id.
	 *
	 * @param id a registry id, or one that names held artwork
	 * @return the full id of what will be drawn, or null for nothing
	 */
	public static String key(final String id) {
		// The same prefix stripping as texture(String), so both agree on what an id names.
		final String name = id.startsWith(TEXTURE_PREFIX)
			? id.substring(TEXTURE_PREFIX.length()) : id;
		if (name.startsWith(ART_PREFIX)) {
			final ArtworkCache.Art held = ArtworkCache.get(name.substring(ART_PREFIX.length()));
			return held == null ? null : held.id().toString();
		}
		// A name without a colon gets the minecraft namespace: "stone" gives "minecraft:stone",
		// while "mymod:stone" stays as it is.
		return name.indexOf(':') >= 0 ? name : "minecraft:" + name;
	}

	/**
	 * A texture's width and height, or null when it is missing or its
	 * GPU texture is not available.
	 */
	public static int[] size(final String id) {
		final String name = id.startsWith(TEXTURE_PREFIX)
			? id.substring(TEXTURE_PREFIX.length()) : id;
		if (name.startsWith(ART_PREFIX)) {
			final ArtworkCache.Art held = ArtworkCache.get(name.substring(ART_PREFIX.length()));
			// Artwork size comes from the cache record, without touching any GPU texture.
			return held == null ? null : new int[]{held.width(), held.height()};
		}
		// Passes the original id, so the LOCATIONS entry stored under that id is found.
		final AbstractTexture texture = texture(id);
		if (texture == null) return null;
		final GpuTexture gpu = texture.getTexture();
		if (gpu == null || gpu.isClosed()) return null;
		// Level 0 is the full-size mip, so this is the texture's base width and height.
		return new int[]{gpu.getWidth(0), gpu.getHeight(0)};
	}

	/** Each live [WorldSurface] registers to be painted, unregisters on dispose. */
	void add(final WorldSurface world) { worlds.add(world); }

	/**
	 * frameStart's index walk copes with a surface calling this while it paints.
	 */
	void remove(final WorldSurface world) { worlds.remove(world); }

	/**
	 * The game's translations, shared by every view and read again when
	 * the language changes. Reached by reflection because the client
	 * language does not expose its map.
	 */
	public TranslationTable translations() {
		// Compared by identity: the table is rebuilt only when the Language instance itself is
		// replaced.
		final Language now = Language.getInstance();
		if (now == language) return translations;
		language = now;
		// Reset first, so when no field matches or reading fails, views get NONE and no new read
		// is tried until the language instance changes.
		translations = TranslationTable.NONE;
		if (now instanceof ClientLanguage) {
			try {
				// The first field that matches is used and the walk stops there.
				for (final var f : ClientLanguage.class.getDeclaredFields()) {
					if (!isStringMap(f)) continue;
					f.setAccessible(true);
					@SuppressWarnings("unchecked")
					final Map<String, String> storage = (Map<String, String>) f.get(now);
					// The second argument is the armaweave.markMissing system property, which is
					// true only when it is set to "true", ignoring case.
					translations = new TranslationTable(
						storage,
						Boolean.getBoolean("armaweave.markMissing"));
					break;
				}
			} catch (final ReflectiveOperationException | RuntimeException e) {
				ArmaUi.LOGGER.warn("The game's translations could not be read for pages", e);
			}
		}
		return translations;
	}

	/**
	 * Matches only an instance field declared exactly as Map<String, String>; a raw Map, a subtype
	 * such as HashMap, or a static field is passed over.
	 */
	private static boolean isStringMap(final Field f) {
		return f.getType() == Map.class
			&& !Modifier.isStatic(f.getModifiers())
			&& f.getGenericType() instanceof ParameterizedType t
			&& t.getActualTypeArguments().length == 2
			&& t.getActualTypeArguments()[0] == String.class
			&& t.getActualTypeArguments()[1] == String.class;
	}

	/**
	 * Composites `surface` onto `target` through the shared backend.
	 */
	public void composite(final Surface surface, final SurfaceTarget target) {
		// Without stats, no timing is recorded.
		composite(surface, target, null);
	}

	/**
	 * Composites `surface` onto `target` through the shared backend and,
	 * when `stats` is given, records the frame's timing in it.
	 */
	public void composite(
		final Surface surface,
		final SurfaceTarget target,
		final ScreenStats stats
	) {
		// prepareNanos is a duration, so stats receive the current time moved back by this frame's
		// shared preparation.
		if (stats != null) stats.frameStart(System.nanoTime() - prepareNanos);
		// The backend paints into whichever target it was last given; the finally resets it to
		// null even when compositing throws, so no later paint reaches this target.
		backend.into(target);
		try {
			surface.composite();
		} finally {
			backend.into(null);
		}
		// Skipped when composite throws, leaving the frame started in stats.
		if (stats != null) stats.frameEnd();
	}

	/**
	 * Runs once per client frame on the render thread: answers texture
	 * requests, follows settings, passes on changed textures, advances
	 * the engine once and lets every [WorldSurface] paint.
	 */
	private void frameStart() {
		PageScreen.settleClosed();
		// Taken after settleClosed, so that call is not counted in prepareNanos.
		final long start = System.nanoTime();
		answerTextures();
		followSettings();
		// Every changed id goes to every live view, then the set is cleared so each change is
		// passed on once.
		if (!CHANGED.isEmpty()) {
			for (final View v : engine.views()) {
				for (final String id : CHANGED) v.surface().textureChanged(id);
			}
			CHANGED.clear();
		}
		// beginFrame then prepare, once per frame for all views, and before any world surface
		// paints.
		engine.beginFrame();
		engine.prepare();
		prepareNanos = System.nanoTime() - start;
		// index-iterated: a surface may remove itself from this list
		// while it paints
		for (int i = 0; i < worlds.size(); i++) {
			final WorldSurface world = worlds.get(i);
			world.frameStart(this);
			// Example: with [A, B, C], B removes itself at i = 1; the list becomes [A, C], get(1)
			// is C, not B, so i drops to 0 and the next step paints C rather than skipping it.
			if (i < worlds.size() && worlds.get(i) != world) i--;
		}
	}

}
