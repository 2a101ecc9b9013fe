/*
 * Lays out and drives a media control bar painted over a canvas. The constructor turns a
 * MediaState, the panel size and a text-width measure into fixed rectangles, each an [x, y, w, h]
 * float array or null when that part is hidden, and every later query reads only these. hit maps a
 * pointer position to a Part, and press and key turn a Part or key name into a MediaCommand. apply
 * folds that command into a predicted MediaState, and drawn reduces what would be painted to one
 * number so repaints can be skipped. Nothing is changed after construction, so a new instance is
 * built for each new state or size.
 */
package dev.calbevel.armaweave.page;

import static java.lang.Math.max;
import static java.lang.Math.min;

import dev.calbevel.armaweave.embed.MediaCommand;
import dev.calbevel.armaweave.embed.MediaState;

import java.util.List;
import java.util.function.ToDoubleFunction;

/**
 * 外蓋 canvas に描くメディア controller の幾何・状態・遷移。与えられた {@link MediaState} と
 * パネル寸法から部品のレイアウトを算出し、ヒット判定、再描画の指紋、状態更新の
 * {@link MediaCommand} を定める。
 */
final class MediaBar {

	/** バー行の高さ、ボタン幅、部品間の余白。 */
	static final float ROW = 40, BUTTON = 32, GAP = 4;
	/**
	 * MIN_TIMELINE is the narrowest timeline the layout will keep, VOLUME is the slider width, BIG
	 * is the side of the centred play square, and THUMB is the inset at each end of a slider track
	 * that along() leaves out.
	 */
	static final float MIN_TIMELINE = 48, VOLUME = 52, BIG = 52, THUMB = 6;

	/** 字幕メニュー項目の高さ。 */
	static final float ITEM = 28;

	/** 字幕メニューの横余白と、中央の再生ボタンを出す最小幅。 */
	static final float PAD = 12, MIN_BIG_WIDTH = 72;

	/** 再生中にバーを隠すまでの時間。 */
	static final long HIDE_NANOS = 2_500_000_000L;

	/** バー/メニューの部品 ({@link #MENU_ITEM} は開いた字幕メニュー全体)。 */
	enum Part {
		NONE, PICTURE, BIG_PLAY, PLAY, TIME, TIMELINE, MUTE, VOLUME, CAPTIONS, FULLSCREEN, MENU_ITEM
	}

	/**
	 * 字幕メニューの状態。{@code names} はトラックの表示名、{@code chosen} は選択中の
	 * {@code names} の添字 (-1 = Off)。{@code names} が空ならボタンは出ない。
	 */
	record Captions(List<String> names, int chosen, boolean open) {

		/** 字幕トラックを持たない媒体。 */
		static final Captions NONE = new Captions(List.of(), -1, false);
	}

	final boolean video;
	/**
	 * rowY is the top of the control row: video pins it to the bottom edge, audio centres it, and
	 * it never goes below 0.
	 */
	final float w, h, rowY;
	final MediaState state;
	/**
	 * The clock text is computed once from state, and its measured width also sets the width of
	 * the time slot.
	 */
	final String time;
	final Captions tracks;

	/**
	 * Part rectangles as [x, y, w, h], null when the layout dropped or never offered that part;
	 * every hit and draw path checks for null before use.
	 */
	final float[] play, timeText, timeline, mute, volume, captions, fullscreen, big;

	/** 開いている字幕メニューの矩形 {@code [x, y, w, h]}。閉じていれば {@code null}。 */
	final float[] menu;

	/**
	 * 字幕メニュー項目の矩形 ({@code [x, y, w, h]})。添字 0 = Off、添字 i = {@code names[i-1]}。
	 * {@code null} = メニュー閉鎖中。
	 */
	final float[][] items;

	private MediaBar(boolean video, float w, float h, MediaState state, Captions tracks,
			ToDoubleFunction<String> textWidth) {
		this.video = video;
		this.w = w;
		this.h = h;
		this.state = state;
		time = timeText(state);
		rowY = video ? max(0, h - ROW) : max(0, (h - ROW) / 2);
		float bh = min(BUTTON, h);
		// Buttons are at most BUTTON tall and centred in the row; with h=20 a video bar gets
		// rowY=0, bh=20 and by=0.
		float by = rowY + (min(ROW, h) - bh) / 2;
		// Eight pixels of padding are added to the measured clock text.
		float tw = (float) textWidth.applyAsDouble(time) + 8;
		boolean playing = state.paused() || state.ended();
		// The centred button appears only for paused or ended video, and only when the panel is at
		// least MIN_BIG_WIDTH wide and the area above the row can hold a BIG square.
		boolean showBig = video && playing && w >= MIN_BIG_WIDTH && rowY >= BIG;
		boolean hasVolume = true, hasTime = true, showMute = true;
		boolean hasFull = video && state.fullscreenOffered();
		boolean hasCaptions = video && !tracks.names().isEmpty();
		this.tracks = tracks;
		// タイムラインに最低 MIN_TIMELINE 幅を残すよう、収まらない部品から順に落とす
		float room = w - 2 * GAP - BUTTON;
		// room is what is left after the outer gaps and the play button, and acc totals the
		// optional parts. Parts are dropped in a fixed order (volume, time, captions, fullscreen,
		// mute) until the timeline gets MIN_TIMELINE. Example: w=300 with a 60 px clock gives
		// tw=68, room=260 and acc=196; with captions, 260-196-32=32 < 48, so volume goes
		// (acc=140), which leaves 88 and keeps everything else.
		float acc = GAP
				+ (hasTime ? tw : 0)
				+ (showMute ? BUTTON : 0)
				+ (hasVolume ? GAP + VOLUME : 0)
				+ (hasFull ? BUTTON : 0)
				+ GAP;
		if (room - acc - (hasCaptions ? BUTTON : 0) < MIN_TIMELINE) {
			hasVolume = false;
			acc -= GAP + VOLUME;
		}
		if (room - acc - (hasCaptions ? BUTTON : 0) < MIN_TIMELINE) {
			hasTime = false;
			acc -= tw;
		}
		if (room - acc - (hasCaptions ? BUTTON : 0) < MIN_TIMELINE) {
			// Captions are dropped without changing acc because they were never counted in it.
			hasCaptions = false;
		}
		if (room - acc < MIN_TIMELINE) {
			if (hasFull) acc -= BUTTON;
			hasFull = false;
		}
		if (room - acc < MIN_TIMELINE) {
			showMute = false;
		}
		float x = GAP;
		// Play is placed whenever the panel is at least one button wide, and its slot is always
		// reserved in x.
		play = w >= BUTTON ? new float[] { x, by, BUTTON, bh } : null;
		x += BUTTON;
		timeText = hasTime ? new float[] { x, by, tw, bh } : null;
		if (hasTime) x += tw;
		// Right-hand parts are placed from the right edge inward: fullscreen, then captions, then
		// volume with a GAP before it, then mute.
		float right = w - GAP;
		fullscreen = hasFull ? new float[] { right - BUTTON, by, BUTTON, bh } : null;
		if (hasFull) right -= BUTTON;
		captions = hasCaptions ? new float[] { right - BUTTON, by, BUTTON, bh } : null;
		if (hasCaptions) right -= BUTTON;
		volume = hasVolume ? new float[] { right - VOLUME, by, VOLUME, bh } : null;
		if (hasVolume) right -= GAP + VOLUME;
		mute = showMute ? new float[] { right - BUTTON, by, BUTTON, bh } : null;
		if (showMute) right -= BUTTON;
		// The timeline takes the space between the two groups minus a GAP on each side. Continuing
		// the example, right=200 and x=104 give tlw=88 starting at 108. Below MIN_TIMELINE the
		// timeline is left out.
		float tlw = right - x - 2 * GAP;
		timeline = tlw >= MIN_TIMELINE ? new float[] { x + GAP, by, tlw, bh } : null;
		// The big button is centred horizontally and centred in the space above the row.
		big = showBig ? new float[] { (w - BIG) / 2, (rowY - BIG) / 2, BIG, BIG } : null;
		// 字幕メニューは CC ボタンの右端に揃えてバー行の上へ開く。幅は Off と各ラベルの最大
		// (左右の余白とチェック印の分を足す)。項目は Off が先頭
		float[][] panelItems = null;
		float[] panel = null;
		// The menu exists only when the caption button was kept and the menu is open, with one
		// ITEM-high row per track plus Off.
		if (captions != null && tracks.open()) {
			int n = tracks.names().size() + 1;
			float need = (float) textWidth.applyAsDouble(OFF) + 2 * PAD + ITEM;
			for (String name : tracks.names()) {
				need = max(need, (float) textWidth.applyAsDouble(name) + 2 * PAD + ITEM);
			}
			// The width is the widest label plus padding and a check-mark slot, capped at the
			// panel width minus the gaps.
			float mw = min(need, w - 2 * GAP);
			float mh = n * ITEM;
			// The right edge lines up with the caption button's right edge and is then clamped
			// between GAP and w - GAP. my goes negative when the area above the row is shorter
			// than the menu.
			float mx = max(GAP, min(captions[0] + BUTTON - mw, w - GAP - mw));
			float my = rowY - GAP - mh;
			panel = new float[] { mx, my, mw, mh };
			panelItems = new float[n][];
			for (int i = 0; i < n; i++) {
				panelItems[i] = new float[] { mx, my + i * ITEM, mw, ITEM };
			}
		}
		menu = panel;
		items = panelItems;
	}

	/** 字幕メニューの Off 項目のラベル。 */
	static final String OFF = "Off";

	/** 字幕メニュー項目 {@code i} の表示ラベル (添字 0 は {@link #OFF})。 */
	String itemName(int i) {
		return i == 0 ? OFF : tracks.names().get(i - 1);
	}

	/** 字幕メニュー項目 {@code i} が現在選択中か ({@link #itemName} と同じ添字規約)。 */
	boolean itemChosen(int i) {
		// Index 0 matches chosen = -1 (Off), and index i matches chosen = i - 1.
		return i - 1 == tracks.chosen();
	}

	/** 字幕トラックなしの入口。 */
	static MediaBar of(boolean video, float w, float h, MediaState s, ToDoubleFunction<String> tw) {
		return new MediaBar(video, w, h, s, Captions.NONE, tw);
	}

	/** 字幕付きの入口 (動画のバーに CC ボタンと字幕メニューを足す)。 */
	static MediaBar of(boolean video, float w, float h, MediaState s, Captions tracks,
			ToDoubleFunction<String> tw) {
		return new MediaBar(video, w, h, s, tracks, tw);
	}

	/**
	 * バーを表示するか。音声は常に、動画は停止/終了中、操作中、フォーカス中、ホバー中、
	 * または表示期限内のとき。
	 */
	static boolean shows(boolean video, MediaState s, boolean dragging, boolean focusIn, boolean hovered,
			long now, long hoverUntil) {
		// Audio bars always show; a video bar hides only while it plays with no drag, focus or
		// hover and after the hover deadline.
		return !video
				|| s.paused()
				|| s.ended()
				|| dragging
				|| focusIn
				|| hovered
				|| now < hoverUntil;
	}

	/** 座標に最前面で触れている部品。 */
	Part hit(float x, float y) {
		// Points outside the panel never hit anything.
		if (x < 0 || y < 0 || x >= w || y >= h) return Part.NONE;
		// 開いた字幕メニューはバー/中央ボタンより手前
		if (menu != null && inside(menu, x, y)) return Part.MENU_ITEM;
		if (big != null && inside(big, x, y)) return Part.BIG_PLAY;
		// Inside the row only x is tested, so a part counts across the full row height, not just
		// within its button rectangle.
		if (y >= rowY && y < rowY + ROW) {
			if (inside(play, x)) return Part.PLAY;
			if (inside(timeline, x)) return Part.TIMELINE;
			if (inside(mute, x)) return Part.MUTE;
			if (inside(volume, x)) return Part.VOLUME;
			if (inside(fullscreen, x)) return Part.FULLSCREEN;
			if (inside(captions, x)) return Part.CAPTIONS;
			if (inside(timeText, x)) return Part.TIME;
			return Part.NONE;
		}
		// バー行の外は動画なら映像領域
		return video ? Part.PICTURE : Part.NONE;
	}

	/** 字幕メニューで {@code y} にある項目の添字 (0 = Off、1… = 字幕トラック)、外は -1。 */
	int item(float y) {
		if (items == null) return -1;
		for (int i = 0; i < items.length; i++) {
			// Only y is compared, so a point beside the menu still maps to the item at its height.
			if (y >= items[i][1] && y < items[i][1] + items[i][3]) return i;
		}
		return -1;
	}

	private static boolean inside(float[] r, float x) {
		return r != null && x >= r[0] && x < r[0] + r[2];
	}

	private static boolean inside(float[] r, float x, float y) {
		return inside(r, x) && y >= r[1] && y < r[1] + r[3];
	}

	/** 部品内の横位置を [0,1] に正規化する (両端のつまみ幅を除いたトラック上)。 */
	static float trackStart(float[] r) { return r[0] + THUMB; }
	/**
	 * The length never drops below 1, so along() never divides by zero on a narrow part.
	 */
	static float trackLength(float[] r) { return max(1, r[2] - 2 * THUMB); }
	static float along(float[] r, float x) {
		// Example: a 76 px slider at x=100 has its track start at 106 and run 64 px; x=138 gives
		// 0.5, and points past either end clamp to 0 or 1.
		return max(0, min(1, (x - trackStart(r)) / trackLength(r)));
	}

	float played() {
		double d = state.duration();
		// An unknown, zero or infinite duration gives a progress of 0.
		return d > 0 && Double.isFinite(d)
				? (float) max(0, min(1, state.currentTime() / d))
				: 0;
	}

	float level() {
		// A muted player shows an empty slider while its stored volume is kept.
		return state.muted() ? 0 : (float) max(0, min(1, state.volume()));
	}

	boolean silent() {
		return state.muted() || state.volume() <= 0;
	}

	/** タイムライン上の横位置 {@code x} の秒。タイムラインがないか長さ未定なら {@code NaN}。 */
	double timeAt(float x) {
		double d = state.duration();
		return timeline == null || d <= 0 || !Double.isFinite(d)
				? Double.NaN
				: along(timeline, x) * d;
	}

	/**
	 * 描画内容の指紋。値が変わったときだけ描き直せばよい。バーが非表示なら 0、
	 * 表示中は 0 以外を返す。
	 */
	long drawn(boolean shown) {
		if (!shown) return 0;
		// Each visible property is mixed in by multiplying by 31, starting from 1; the local h
		// hides the height field.
		long h = 1;
		h = h * 31 + (state.paused() ? 1 : 0) + (state.ended() ? 2 : 0) + (state.muted() ? 4 : 0)
				+ (state.fullscreen() ? 8 : 0) + (state.fullscreenOffered() ? 16 : 0);
		h = h * 31 + time.hashCode();
		if (timeline != null) {
			float len = trackLength(timeline);
			// Progress and buffered ranges are rounded to track pixels, so playback changes the
			// fingerprint only when a drawn pixel would move; a 64 px track ignores steps smaller
			// than 1/64.
			h = h * 31 + Math.round(played() * len);
			for (dev.calbevel.armaweave.embed.MediaState.Range r : state.buffered()) {
				// The start is multiplied by a prime so that ranges with swapped start and end
				// pixels hash differently.
				h = h * 31 + Math.round(fraction(r.start()) * len) * 7919L
						+ Math.round(fraction(r.end()) * len);
			}
		}
		if (volume != null) h = h * 31 + Math.round(level() * trackLength(volume));
		// 字幕の名前列・選択・メニュー開閉も描画に効く (Captions は record なので値等価)
		if (captions != null) h = h * 31 + tracks.hashCode();
		// A shown bar whose hash comes out as 0 reports 1, which keeps 0 meaning hidden.
		return h == 0 ? 1 : h; // 0 は非表示の印
	}

	float fraction(double t) {
		double d = state.duration();
		// Same clamping as played(), for any time.
		return d > 0 && Double.isFinite(d) ? (float) max(0, min(1, t / d)) : 0;
	}

	/** {@code 0:00 / 1:23:45} 形式の時計テキスト (長さが無限なら現在時刻のみ)。 */
	static String timeText(MediaState s) {
		double d = s.duration();
		boolean known = d >= 0 && Double.isFinite(d);
		// Hours are shown when either the known duration or the position reaches an hour, so both
		// halves share one format.
		boolean hours = known && d >= 3600 || s.currentTime() >= 3600;
		String now = clock(s.currentTime(), hours);
		// An infinite duration shows only the position; a NaN or negative duration prints 0:00
		// after the slash.
		return Double.isInfinite(d) ? now : now + " / " + clock(known ? d : 0, hours);
	}

	static String clock(double seconds, boolean hours) {
		// NaN and infinite inputs print as zero, and negative values clamp to zero.
		long t = max(0, Math.round(Double.isFinite(seconds) ? seconds : 0));
		long s = t % 60, m = (t / 60) % 60, hh = t / 3600;
		StringBuilder b = new StringBuilder(8);
		if (hours) b.append(hh).append(':').append(m < 10 ? "0" : "");
		// Without hours the minutes don't wrap: 3725 s prints 62:05, and with hours it prints
		// 1:02:05.
		b.append(hours ? m : t / 60).append(':').append(s < 10 ? "0" : "").append(s);
		return b.toString();
	}

	/** 再生/一時停止の切替コマンド。 */
	static MediaCommand toggle(Object element, MediaState s) {
		// Ended counts as paused, so pressing play on a finished clip issues play.
		return (s.paused() || s.ended()) ? MediaCommand.play(element) : MediaCommand.pause(element);
	}

	/** 部品の押下をコマンドへ。操作のない部品は {@code null}。 */
	MediaCommand press(Object element, Part part, float x) {
		return switch (part) {
			case PLAY, BIG_PLAY, PICTURE -> toggle(element, state); // 映像本体のクリックも再生/一時停止
			// Unmuting restores the stored volume, or full volume when it was 0, so the bar never
			// comes back silent; muting keeps the current volume.
			case MUTE -> silent()
					? MediaCommand.volume(element, state.volume() > 0 ? state.volume() : 1, false)
					: MediaCommand.volume(element, state.volume(), true);
			// Clicking the slider sets the volume and always clears mute.
			case VOLUME -> MediaCommand.volume(element, along(volume, x), false);
			// No seek is issued while the duration is unknown, zero or infinite.
			case TIMELINE -> Double.isNaN(timeAt(x)) ? null : MediaCommand.seek(element, timeAt(x));
			case FULLSCREEN -> MediaCommand.fullscreen(element, !state.fullscreen());
			case CAPTIONS, MENU_ITEM, NONE, TIME -> null;
		};
	}

	/**
	 * キー操作をコマンドへ。Space/Enter: 再生/一時停止、左右矢印: 長さの 1% シーク、
	 * 上下矢印: 音量 ±0.05、Home/End: 両端へシーク。該当なしは {@code null}。
	 */
	static MediaCommand key(Object element, MediaState s, String key) {
		double d = s.duration();
		boolean seekable = d > 0 && Double.isFinite(d);
		return switch (key) {
			case " ", "Enter" -> toggle(element, s);
			// Arrow seeks step by one percent of the duration and are clamped to [0, d]; with
			// d=200 and position 199, ArrowRight seeks to 200, not 201.
			case "ArrowLeft" -> seekable
					? MediaCommand.seek(element, max(0, min(d, s.currentTime() - d / 100)))
					: null;
			case "ArrowRight" -> seekable
					? MediaCommand.seek(element, max(0, min(d, s.currentTime() + d / 100)))
					: null;
			case "Home" -> seekable ? MediaCommand.seek(element, 0) : null;
			case "End" -> seekable ? MediaCommand.seek(element, d) : null;
			case "ArrowUp", "ArrowDown" -> {
				// Volume moves by 0.05 within [0, 1]; 0.35 up gives 0.4 after rounding to
				// hundredths.
				double v = max(0, min(1, s.volume() + (key.equals("ArrowUp") ? 0.05 : -0.05)));
				// ミュートは音量 0 のときだけ保つ。音量は 0.01 単位に丸めて誤差の累積を防ぐ
				yield MediaCommand.volume(element, Math.round(v * 100) / 100.0, s.muted() && v <= 0);
			}
			default -> null;
		};
	}

	/** コマンドを状態へ先回りで適用する (実状態は後のメディアイベントが上書きする)。 */
	static MediaState apply(MediaState s, MediaCommand c) {
		// Only the fields the command touches are overwritten; all others come from s.
		MediaState.Builder b = s.toBuilder();
		switch (c.kind()) {
			case PLAY -> b.paused(false).ended(false);
			case PAUSE -> b.paused(true);
			// Seeking clears ended, so a finished clip stops looking finished right away.
			case SEEK -> b.currentTime(c.time()).ended(false);
			case VOLUME -> b.volume(c.volume()).muted(c.muted());
			case FULLSCREEN -> b.fullscreen(c.fullscreen());
			default -> { }
		}
		return b.build();
	}
}
