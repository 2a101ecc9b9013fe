/*
 * Answers page questions from the running Minecraft client. Text comes from the game's
 * translations, settings and packets go to the server through ClientNetwork, and block entities
 * come from the loaded client level. Audio, video, caption and card state comes from static client
 * registries. Positions cross the boundary as PagePos and are turned into BlockPos with page and
 * block, and a null position mostly yields null, "" or false rather than an exception. Textures
 * reach pages as "mc:namespace:path" strings built by src. Two row caches live as unlocked
 * instance fields on the single GAME instance and are rebuilt when the subtitle packet or the
 * selected language changes.
 */
package com.callaza.soundstage.client.armaweave;

import com.callaza.soundstage.addon.Addons;
import com.callaza.soundstage.audio.PortableAudio;
import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.block.PartyBoxBlockEntity;
import com.callaza.soundstage.block.PortableMiniBlockEntity;
import com.callaza.soundstage.block.ScreenBlock;
import com.callaza.soundstage.block.ScreenBlockEntity;
import com.callaza.soundstage.block.SpeakerEndpoint;
import com.callaza.soundstage.block.speaker.SpeakerKind;
import com.callaza.soundstage.block.speaker.SpeakerMount;
import com.callaza.soundstage.client.ClientNetworkHandler;
import com.callaza.soundstage.client.TrackText;
import com.callaza.soundstage.client.audio.AudioDecoder;
import com.callaza.soundstage.client.audio.ClientAudioReceiver;
import com.callaza.soundstage.client.video.CaptionPages;
import com.callaza.soundstage.client.video.ClientDisplayInfo;
import com.callaza.soundstage.client.video.ClientSubtitleOptions;
import com.callaza.soundstage.client.video.ClientVideoReceivers;
import com.callaza.soundstage.client.video.NowPlayingCards;
import com.callaza.soundstage.client.video.PageVideo;
import com.callaza.soundstage.client.video.ServerVideoStatsClient;
import com.callaza.soundstage.client.video.VideoBackends;
import com.callaza.soundstage.client.video.VisualizerStyles;
import com.callaza.soundstage.core.ChannelMode;
import com.callaza.soundstage.core.SpeakerId;
import com.callaza.soundstage.core.video.CaptionStyle;
import com.callaza.soundstage.core.video.DecodeMetrics;
import com.callaza.soundstage.core.video.DisplayLayout;
import com.callaza.soundstage.core.video.SubtitleChoice;
import com.callaza.soundstage.core.video.backend.ReceiverStats;
import com.callaza.soundstage.core.video.backend.ServerVideoStats;
import com.callaza.soundstage.network.SubtitleOptionsS2CPacket;
import com.callaza.soundstage.registry.ModBlocks;
import com.callaza.soundstage.util.PlayerMessage;
import com.callaza.soundstage.util.WorldAccess;

import dev.calbevel.armalib.config.SettingsPayloads;
import dev.calbevel.armalib.config.client.ServerSettingsSource;
import dev.calbevel.armalib.config.client.SettingsPages;
import dev.calbevel.armalib.platform.client.ClientNetwork;
import dev.calbevel.armalib.ui.ArtworkCache;
import dev.calbevel.armalib.ui.UiScreens;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** {@link PageWorld} backed by the game: resources, packets, worlds, block entities. */
public final class PageGame implements PageWorld {

	/**
	 * The constructor is private, so this is the only instance, and every caller shares its
	 * subtitle and language caches.
	 */
	public static final PageWorld GAME = new PageGame();

	/**
	 * Longest visualizer scene title, in characters, shown in the picker; longer titles are cut
	 * short with no ellipsis.
	 */
	private static final int MAX_SCENE_TITLE = 40;

	private PageGame() {}

	/**
	 * Null passes through; otherwise the three coordinates are copied into a new PagePos.
	 */
	public static PagePos page(BlockPos pos) {
		return pos == null ? null : new PagePos(pos.getX(), pos.getY(), pos.getZ());
	}

	public static BlockPos block(PagePos pos) {
		return pos == null ? null : new BlockPos(pos.x(), pos.y(), pos.z());
	}

	/**
	 * Decodes a packed long through SpeakerId.fromLong and keeps only its x, y and z.
	 */
	public static PagePos unpack(long packed) {
		SpeakerId id = SpeakerId.fromLong(packed);
		return new PagePos(id.x(), id.y(), id.z());
	}

	/**
	 * Null passes through; anything else is reformatted by TrackText.artist.
	 */
	public static String artist(String artist) {
		return artist == null ? null : TrackText.artist(artist);
	}

	@Override
	public String text(String key, Object... args) {
		// Resolves the key and its arguments in the client's current language, and getString
		// flattens it to plain text.
		return Component.translatable(key, args).getString();
	}

	@Override
	public Object language() {
		return Language.getInstance();
	}

	@Override
	public boolean hasText(String key) {
		return Language.getInstance().has(key);
	}

	@Override
	public String decoded(String encoded) {
		// Null or empty input returns "" without reaching PlayerMessage; anything else is decoded
		// for the player's selected locale.
		return encoded == null || encoded.isEmpty() ? "" : PlayerMessage.decoded(encoded, reader()).getString();
	}

	private static Locale reader() {
		// Game language codes use underscores, such as en_us, so swapping in a hyphen gives en-us,
		// which forLanguageTag can parse.
		return Locale.forLanguageTag(Minecraft.getInstance().getLanguageManager().getSelected().replace('_', '-'));
	}

	@Override
	public void send(Object packet) {
		// Throws ClassCastException when the object is not a CustomPacketPayload.
		ClientNetwork.sendToServer((CustomPacketPayload) packet);
	}

	@Override
	public void serverSetting(String id, Object value) {
		// Changes and actions are always sent under the "soundstage" settings namespace.
		ClientNetwork.sendToServer(new SettingsPayloads.Change("soundstage", id, value));
	}

	@Override
	public void serverSettingAction(String id, String action) {
		ClientNetwork.sendToServer(new SettingsPayloads.Action("soundstage", id, action));
	}

	@Override
	public Object serverSettingsState() {
		return SettingsPages.latest("soundstage");
	}

	@Override
	public String serverSettingRefusal(String id) {
		SettingsPayloads.State state = SettingsPages.latest("soundstage");
		// A problem is reported only when the latest state refused exactly this id, and the
		// problem string serves as both key and fallback; any other id, or no state, gives "".
		if (state != null && id.equals(state.refused())) {
			return ServerSettingsSource.text(state.problem(), state.problem());
		}
		return "";
	}

	@Override
	public boolean acceptsSignIn(String address) {
		return ClientNetworkHandler.acceptsSignIn(address);
	}

	@Override
	public void signInClicked() {
		ClientNetworkHandler.signInClicked();
	}

	@Override
	public void copy(String text) {
		Minecraft.getInstance().keyboardHandler.setClipboard(text);
	}

	@Override
	public boolean localServer() {
		return Minecraft.getInstance().isLocalServer();
	}

	@Override
	public void closeScreen() {
		// Showing a null screen closes whatever UI is open.
		UiScreens.show(null);
	}

	@Override
	public void execute(Runnable task) {
		// Queues the task on the client's main thread instead of running it here.
		Minecraft.getInstance().execute(task);
	}

	/** The dimension of the loaded client level, or {@code null} when there is none. */
	@Override
	public Object dimension() {
		ClientLevel level = Minecraft.getInstance().level;
		return level == null ? null : level.dimension();
	}

	/** The identifier of {@link #dimension()} as {@code namespace:path}. */
	@Override
	public String dimensionId() {
		ClientLevel level = Minecraft.getInstance().level;
		// Returns "" rather than null when no level is loaded, unlike dimension.
		if (level == null) return "";
		return level.dimension().identifier().toString();
	}

	/**
	 * The block entity at a position, when its chunk is loaded; goes through {@link WorldAccess} and hands back
	 * nothing otherwise.
	 * <p>
	 * Portable positions are answered from the in-flight carrier instead, and only when that carrier belongs to
	 * this player.
	 */
	private static BlockEntity loaded(PagePos pos) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		// No level or no position means nothing to look up.
		if (level == null || pos == null) return null;
		BlockPos bp = block(pos);
		// Virtual portable positions are not real blocks, so they are resolved through the audio
		// decoder's carrier instead of the level.
		if (PortableAudio.isVirtualPos(bp)) {
			AudioDecoder.Carrier carrier = AudioDecoder.carrier(bp);
			// The carrier's view is returned only when its entity id is the local player's;
			// another player's carrier, a missing carrier or no player all give null.
			return carrier == null || mc.player == null
					|| carrier.entityId() != mc.player.getId() ? null : carrier.view();
		}
		// Only chunks that are already loaded are consulted, so an unloaded position gives null.
		return WorldAccess.blockEntityIfLoaded(level, bp);
	}

	@Override
	public IAudioReceiver receiver(PagePos pos) {
		// The pattern match turns a null or any non-receiver block entity into null.
		return loaded(pos) instanceof IAudioReceiver receiver ? receiver : null;
	}

	/**
	 * The receiver the player is aiming at, when it is loaded: the block under the crosshair, or {@code null}.
	 */
	@Override
	public PagePos aimedReceiver() {
		Minecraft mc = Minecraft.getInstance();
		// A null hitResult fails the instanceof check, and a miss fails the BLOCK test, so both
		// return null.
		if (mc.level == null || !(mc.hitResult instanceof BlockHitResult hit)
				|| hit.getType() != HitResult.Type.BLOCK) return null;
		// Reads the level directly rather than through loaded, so virtual carrier positions are
		// never reported here.
		return mc.level.getBlockEntity(hit.getBlockPos()) instanceof IAudioReceiver
				? page(hit.getBlockPos()) : null;
	}

	@Override
	public PartyBoxBlockEntity partyBox(PagePos pos) {
		return loaded(pos) instanceof PartyBoxBlockEntity box ? box : null;
	}

	@Override
	public SpeakerEndpoint speaker(PagePos pos) {
		// Implementing SpeakerEndpoint is not enough; the block entity must also report isSpeaker.
		return loaded(pos) instanceof SpeakerEndpoint speaker && speaker.isSpeaker() ? speaker : null;
	}

	@Override
	public ScreenBlockEntity screen(PagePos pos) {
		return loaded(pos) instanceof ScreenBlockEntity screen ? screen : null;
	}

	@Override
	public PagePos posOf(Object blockEntity) {
		return blockEntity instanceof BlockEntity entity ? page(entity.getBlockPos()) : null;
	}

	@Override
	public PagePos receiverOf(SpeakerEndpoint speaker) {
		// Null when the speaker plays for nothing, because page maps null to null.
		return page(speaker.playsFor());
	}

	@Override
	public PagePos receiverOf(ScreenBlockEntity screen) {
		return page(screen.getReceiverPos());
	}

	@Override
	public boolean isPartyBox(Object blockEntity) {
		return blockEntity instanceof PartyBoxBlockEntity;
	}

	@Override
	public String receiverTitleKey(PagePos pos, boolean partyBox) {
		// Virtual positions and portable mini blocks both take the portable title; otherwise the
		// caller's partyBox flag picks between party box and receiver.
		if (pos != null && (PortableAudio.isVirtualPos(block(pos)) || loaded(pos) instanceof PortableMiniBlockEntity)) {
			return "block.soundstage.portable_mini";
		}
		return partyBox ? "block.soundstage.party_box" : "block.soundstage.receiver";
	}

	@Override
	public boolean mayControl(IAudioReceiver receiver) {
		LocalPlayer player = Minecraft.getInstance().player;
		// Permissive by default: a null receiver or a missing player gives true, and
		// receiver.mayControl is asked only when both exist.
		return receiver == null || player == null || receiver.mayControl(player);
	}

	@Override
	public boolean operator() {
		LocalPlayer player = Minecraft.getInstance().player;
		// No player means no operator.
		return player != null && IAudioReceiver.operator(player);
	}

	@Override
	public UUID self() {
		LocalPlayer player = Minecraft.getInstance().player;
		return player == null ? null : player.getUUID();
	}

	@Override
	public String memberTitle(String kind) {
		SpeakerKind known = kindNamed(kind);
		// Unknown kinds give "" instead of a block name.
		return known == null ? "" : ModBlocks.speaker(known).get().getName().getString();
	}

	@Override
	public boolean subwooferKind(String kind) {
		SpeakerKind known = kindNamed(kind);
		return known != null && known.isSubwoofer();
	}

	/**
	 * Scans by exact, case-sensitive constant name, so an unknown or null name gives null rather
	 * than the IllegalArgumentException that valueOf would throw.
	 */
	private static SpeakerKind kindNamed(String kind) {
		for (SpeakerKind known : SpeakerKind.values()) {
			if (known.name().equals(kind)) return known;
		}
		return null;
	}

	@Override
	public String title(SpeakerEndpoint speaker) {
		return speaker.block().getName().getString();
	}

	@Override
	public ChannelMode[] channelModes(SpeakerEndpoint speaker) {
		return speaker.kind().validModes();
	}

	@Override
	public boolean grille(SpeakerEndpoint speaker) {
		return speaker.isGrille();
	}

	@Override
	public boolean subwoofer(SpeakerEndpoint speaker) {
		return speaker.kind().isSubwoofer();
	}

	@Override
	public SpeakerMount[] allowedMounts(SpeakerEndpoint speaker) {
		return speaker.allowedMounts();
	}

	@Override
	public boolean supportsTilt(SpeakerEndpoint speaker) {
		return speaker.supportsTilt();
	}

	@Override
	public float maxPitch(SpeakerEndpoint speaker) {
		return speaker.kind().maxUserPitch();
	}

	@Override
	public float pitchStep(SpeakerEndpoint speaker) {
		return speaker.kind().pitchStep();
	}

	@Override
	public boolean supportsMirror(SpeakerEndpoint speaker) {
		return speaker.kind().supportsMirror();
	}

	@Override
	public String profileNote(SpeakerEndpoint speaker) {
		// The kind supplies only a translation key, and text resolves it in the current language.
		return text(speaker.kind().profileKey());
	}

	@Override
	public PageWorld.Display displayOf(ScreenBlockEntity screen) {
		var level = screen.getLevel();
		Direction facing = screen.getBlockState().getValue(ScreenBlock.FACING);
		// The multi-block display is found from this cell's position and facing, then its anchor
		// cell is derived from that layout.
		DisplayLayout layout = ScreenBlockEntity.findDisplay(level, screen.getBlockPos(), facing);
		BlockPos anchor = ScreenBlockEntity.anchorPosition(screen.getBlockPos(), facing, layout);
		// Fill is read from the anchor's block entity, not this cell, so every cell of one display
		// reports the same fit; with no level, or no screen at the anchor, it is false.
		boolean fill = level != null
				&& level.getBlockEntity(anchor) instanceof ScreenBlockEntity anchorBlock
				&& anchorBlock.getFitMode() == ScreenBlockEntity.FitMode.FILL;
		return new PageWorld.Display(
				page(anchor), layout.widthCells(), layout.heightCells(), facing.getSerializedName(), fill);
	}

	public static int fitOrdinal(boolean fill) {
		// Depends on FitMode's declaration order, since the ordinal is what is returned.
		return (fill ? ScreenBlockEntity.FitMode.FILL : ScreenBlockEntity.FitMode.FIT).ordinal();
	}

	@Override
	public ClientAudioReceiver audio(PagePos receiver) {
		return AudioDecoder.getReceiver(block(receiver));
	}

	@Override
	public boolean pictureStopped(PagePos receiver) {
		// A null receiver counts as not stopped.
		return receiver != null && PageVideo.stopped(block(receiver));
	}

	@Override
	public boolean needsSetup(PagePos receiver) {
		// A null receiver never needs setup.
		return receiver != null && ClientVideoReceivers.needsSetup(block(receiver));
	}

	@Override
	public String decoderName(PagePos receiver) {
		// A null receiver has no decoder name, so "" is returned.
		return receiver == null ? "" : ClientVideoReceivers.decoderName(block(receiver));
	}

	@Override
	public ClientDisplayInfo.Info displayInfo(PagePos receiver) {
		return ClientDisplayInfo.get(block(receiver));
	}

	private static String src(Identifier id) {
		// Null passes through; for example, namespace soundstage and path art/1 become
		// "mc:soundstage:art/1".
		return id == null ? null : "mc:" + id.getNamespace() + ":" + id.getPath();
	}

	@Override
	public void openServerStats(PagePos receiver) {
		ServerVideoStatsClient.open(block(receiver));
	}

	@Override
	public void closeServerStats() {
		ServerVideoStatsClient.close();
	}

	@Override
	public ServerVideoStats serverStats() {
		return ServerVideoStatsClient.latest();
	}

	@Override
	public ReceiverStats receiverStats(PagePos receiver) {
		return ServerVideoStatsClient.latestReceiver(block(receiver));
	}

	@Override
	public DecodeMetrics.Snapshot decodeMetrics() {
		return VideoBackends.METRICS.snapshot();
	}

	@Override
	public String decoderTitle(String provider) {
		return VideoBackends.decoderTitle(provider);
	}

	@Override
	public String artwork(String url) {
		// A blank URL returns null without touching the cache.
		if (url == null || url.isBlank()) return null;
		ArtworkCache.Art art = ArtworkCache.get(url);
		// Null when the cache gives no art; otherwise its texture id in the src form.
		return art == null ? null : src(art.id());
	}

	@Override
	public String card(PagePos receiver, String style, int height, long stepNanos, int stillSteps) {
		if (receiver == null) return null;
		// The preview frame is drawn for this receiver in the requested style, height and timing;
		// no frame gives null.
		ClientVideoReceivers.Frame frame =
				NowPlayingCards.preview(block(receiver), style, height, stepNanos, stillSteps);
		return frame == null ? null : src(frame.texture());
	}

	@Override
	public java.util.Set<String> drawnCards() {
		java.util.Set<Identifier> drawn = NowPlayingCards.takeDrawnPreviews();
		// Returns an immutable empty set when nothing was drawn; otherwise each id is turned into
		// the same src strings that card hands out, so callers can match them.
		if (drawn.isEmpty()) return java.util.Set.of();
		java.util.Set<String> ids = new HashSet<>();
		for (Identifier id : drawn) ids.add(src(id));
		return ids;
	}

	@Override
	public void holdCards(PagePos receiver) {
		// A null receiver is ignored; releaseCards ends what this starts for the same position.
		if (receiver != null) NowPlayingCards.holdPreviews(block(receiver));
	}

	@Override
	public void releaseCards(PagePos receiver) {
		if (receiver != null) NowPlayingCards.releasePreviews(block(receiver));
	}

	@Override
	public void showCaptionSample(PagePos display) {
		// Shows the shared sample caption text on the display until hideCaptionSample is called.
		if (display != null) CaptionPages.showSample(block(display), CaptionPages.sampleText());
	}

	@Override
	public void hideCaptionSample(PagePos display) {
		if (display != null) CaptionPages.hideSample(block(display));
	}

	@Override
	public PageWorld.Caption caption(String key, int maxUnits, CaptionStyle style) {
		// Renders the shared sample text under the given key, width limit and style.
		CaptionPages.Shown shown = CaptionPages.preview(key, CaptionPages.sampleText(), maxUnits, style);
		// A missing preview, or one that laid out zero lines, gives null so that no caption is
		// shown.
		if (shown == null || shown.lines() == 0) return null;
		return new PageWorld.Caption(src(shown.texture()),
				shown.lines(), shown.widthUnits(), shown.heightUnits(), shown.footUnits());
	}

	@Override
	@SuppressWarnings("null") // the loaded client carries its font
	public int fontLineHeight() {
		return Minecraft.getInstance().font.lineHeight;
	}

	@Override
	public List<PageWorld.Choice> visualizers() {
		List<PageWorld.Choice> rows = new ArrayList<>();
		// The card option is always first and always present.
		rows.add(new PageWorld.Choice("card", text("gui.soundstage.display.visualizer.card")));
		List<Addons.Visual> scenes = VisualizerStyles.scenes();
		// The random options and the scene list appear only when at least one scene is registered.
		if (scenes.isEmpty()) return rows;
		PageWorld.Choice.add(rows, "random", text("gui.soundstage.display.visualizer.random"));
		PageWorld.Choice.add(rows, "random_track", text("gui.soundstage.display.visualizer.random_track"));
		for (Addons.Visual scene : scenes) {
			PageWorld.Choice.add(rows, scene.key(), sceneTitle(scene));
		}
		return rows;
	}

	private String sceneTitle(Addons.Visual scene) {
		String title;
		// The scene's factory supplies its title, and any Throwable it raises is caught so that
		// one bad scene cannot break the whole picker.
		try {
			title = scene.factory().title();
		} catch (Throwable t) {
			title = null; // a failing title must not empty the list
		}
		// A missing or blank title falls back to the scene key.
		if (title == null || title.isBlank()) return scene.key();
		// The title is treated as a translation key and trimmed; a 55-character result keeps only
		// its first 40 characters.
		title = text(title.strip()).strip();
		return title.length() > MAX_SCENE_TITLE ? title.substring(0, MAX_SCENE_TITLE) : title;
	}

	/**
	 * The rows last built, with the Language object and the packet instance they were built for.
	 */
	private List<PageWorld.Choice> subtitleRows = List.of();
	private Object subtitlesIn;
	private SubtitleOptionsS2CPacket subtitlesFor;

	@Override
	public List<PageWorld.Choice> subtitleTracks(PagePos receiver) {
		SubtitleOptionsS2CPacket packet = receiver == null ? null : ClientSubtitleOptions.get(block(receiver));
		Object language = language();
		// Rows are reused only for the same packet instance and the same Language instance; a null
		// packet always rebuilds.
		if (packet != null && packet == subtitlesFor && language == subtitlesIn) return subtitleRows;
		List<PageWorld.Choice> rows = subtitleChoices(packet);
		subtitlesFor = packet;
		subtitlesIn = language;
		subtitleRows = rows;
		return rows;
	}

	/** The picker's rows: the standing options, or the one fact when there are none. */
	private List<PageWorld.Choice> subtitleChoices(SubtitleOptionsS2CPacket packet) {
		List<PageWorld.Choice> rows = new ArrayList<>();
		// With no packet or no options, a single "auto" row carries the none text.
		if (packet == null || packet.options().isEmpty()) {
			rows.add(new PageWorld.Choice("auto", text("gui.soundstage.display.subtitle_track.none")));
			return rows;
		}
		// The auto row names the option whose key equals autoKey, using the last match, or shows
		// the auto_off text when there is none.
		String resolved = text("gui.soundstage.display.subtitle_track.auto_off");
		if (packet.autoKey() != null) {
			for (SubtitleChoice.Option option : packet.options()) {
				if (option.key().equals(packet.autoKey())) resolved = decoded(option.label());
			}
		}
		// Rows run auto, then off, then each option with its label decoded.
		rows.add(new PageWorld.Choice("auto", text("gui.soundstage.display.subtitle_track.auto", resolved)));
		PageWorld.Choice.add(rows, "off", text("gui.soundstage.display.subtitle_track.off"));
		for (SubtitleChoice.Option option : packet.options()) {
			PageWorld.Choice.add(rows, option.key(), decoded(option.label()));
		}
		return rows;
	}

	@Override
	public boolean subtitlesOffered(PagePos receiver) {
		SubtitleOptionsS2CPacket options = receiver == null ? null : ClientSubtitleOptions.get(block(receiver));
		return options != null && !options.options().isEmpty();
	}

	@Override
	public String chosenSubtitleTrack(PagePos receiver) {
		SubtitleOptionsS2CPacket options = receiver == null ? null : ClientSubtitleOptions.get(block(receiver));
		// With no packet the choice is "auto", which matches the only row subtitleChoices offers
		// in that case.
		return options == null ? "auto" : options.choice();
	}

	@Override
	public void rememberSubtitleTrack(PagePos receiver, String key) {
		ClientSubtitleOptions.remember(block(receiver), key);
	}

	/**
	 * The language rows last built, with the LanguageInfo object and the selected code they came
	 * from.
	 */
	private List<PageWorld.Choice> languageRows = List.of();
	private Object languagesFrom;
	private String languagesIn;

	@Override
	public List<PageWorld.Choice> subtitleLanguages() {
		net.minecraft.client.resources.language.LanguageManager manager =
				Minecraft.getInstance().getLanguageManager();
		String selected = manager.getSelected();
		Object chosen = manager.getLanguage(selected);
		// Rows are rebuilt when the selected code differs by equals, or when its info object
		// differs by identity.
		if (chosen == languagesFrom && selected.equals(languagesIn)) return languageRows;
		List<PageWorld.Choice> rows = new ArrayList<>();
		// The empty key stands for following the game's own language.
		rows.add(new PageWorld.Choice("", text("gui.soundstage.display.subtitle_language.game")));
		List<java.util.Map.Entry<String, String>> languages = new ArrayList<>();
		// Codes are lowercased under Locale.ROOT so the result does not depend on the user's
		// locale, for example a Turkish dotless i.
		manager.getLanguages().forEach((code, info) ->
				languages.add(java.util.Map.entry(code.toLowerCase(java.util.Locale.ROOT),
						info.toComponent().getString())));
		// Sorted by display name, ignoring case.
		languages.sort(java.util.Comparator.comparing(
				java.util.Map.Entry::getValue, String.CASE_INSENSITIVE_ORDER));
		for (java.util.Map.Entry<String, String> language : languages) {
			PageWorld.Choice.add(rows, language.getKey(), language.getValue());
		}
		languagesFrom = chosen;
		languagesIn = selected;
		languageRows = rows;
		return rows;
	}

	@Override
	public String captionLook(CaptionStyle style) {
		CaptionStyle.Look look = style.look();
		// A style with no look is labelled as custom.
		return text("gui.soundstage.caption.look."
				+ (look == null ? "custom" : look.key()));
	}
}
