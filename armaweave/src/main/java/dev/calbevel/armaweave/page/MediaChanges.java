/*
 * Spreads changes that affect the whole surface (panel size, view settings, font set) into the
 * page's layers as marks rather than doing the work at once. Each entry point first gathers
 * incrementally updatable layers through layers(), which asks each shared BoxBuilder once which
 * style rules flipped and sends layers it can't handle to a rebuild. It then walks the box trees,
 * marking affected instances for style or construction and requesting layout. Finally done() sets
 * the check flag for the next pass and tells the live document that geometry changed.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Slots;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.css.StyleSheet;
import dev.calbevel.armaweave.embed.ViewSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** 面全体に効く変化 (サイズ、描画設定、フォント) を各層へ印として配る。 */
final class MediaChanges {
	private final PageView pv;

	MediaChanges(PageView pv) {
		this.pv = pv;
	}

	/**
	 * 描画面のサイズ変化。ビューポート寸法に依る宣言を持つ要素と、描画幅で画像を選ぶ要素に
	 * 印を立て、各層のレイアウトを要求する。
	 */
	void resized() {
		// A resize only marks viewport-dependent elements and sets layoutNeeded on each layer.
		List<PageView.Layer> marked = layers("resize");
		for (PageView.Layer l : marked) {
			sizeBound(l.builder, l.box, false);
			l.layoutNeeded = true;
		}
		if (!marked.isEmpty()) done();
	}

	/** 描画設定の差分を配る。 */
	void settings(ViewSettings was, ViewSettings now) {
		boolean mode = !was.displayMode().equals(now.displayMode());
		boolean window = !was.window().equals(now.window());
		// A change of display mode or window renames the $window page.
		if (mode || window) pv.pipeline.pageNameChanged("$window");
		// スタイル全体の掛け直しが要る差
		boolean everything = mode
				|| was.colorScheme() != now.colorScheme()
				|| was.contrast() != now.contrast()
				|| !was.environment().equals(now.environment());
		// Pixel ratio is compared on its own because it affects image choice without needing a
		// full recascade.
		boolean scaled = PageView.pixelRatio(was) != PageView.pixelRatio(now);
		// 媒体クエリの結果に効き得る差
		boolean media = everything
				|| scaled
				|| was.reducedMotion() != now.reducedMotion()
				|| was.hover() != now.hover()
				|| was.pointer() != now.pointer();
		if (media) settingsChanged("settings", everything, scaled);
		// A mode change also forces layout of the first layer.
		if (mode) pv.layers.get(0).layoutNeeded = true;
		// 記録像に効く差は記録器を捨てて撮り直す
		boolean recorder = mode
				|| was.viewportScrollbars() != now.viewportScrollbars()
				|| !Objects.equals(was.background(), now.background());
		// Dropping the recorder means a fresh one is made; a window-only change keeps it and only
		// records again.
		if (recorder) pv.recorder = null;
		if (recorder || window) pv.recordAgain();
		if (media) pv.elements.environmentChanged();
		if (!was.captionLanguages().equals(now.captionLanguages())) pv.textTracks.preferencesChanged();
		if (!pv.rootClasses(was).equals(pv.rootClasses(now))) rootClassesChanged();
	}

	/** 根の classes が変化した: 構築済みの根の名前だけを読み直す。 */
	private void rootClassesChanged() {
		PageView.Layer l = pv.layers.isEmpty() ? null : pv.layers.get(0);
		// Nothing is done unless the first layer exists, isn't awaiting a rebuild, and has a
		// builder and a root box with a source.
		if (l == null || l.build || l.box == null || l.builder == null || l.box.source == null) return;
		pv.schedule();
		Instance i = l.box.inst;
		// done() runs only when reread reports a change.
		if (pv.live.names.reread(l, i, DomChanges.Names.of(i), Set.of(), false)) done();
	}

	/**
	 * 環境値の変化。{@code everything} なら全要素を再カスケードし、{@code scaled} なら
	 * ピクセル比に依る画像選択を見直す。
	 */
	void settingsChanged(String why, boolean everything, boolean scaled) {
		List<PageView.Layer> marked = layers(why);
		// forget runs before any marks are set, and only when everything changed.
		if (everything) forget(marked);
		for (PageView.Layer l : marked) {
			if (everything) recascade(l.box.inst);
			if (scaled) sizeBound(l.builder, l.box, true);
		}
		if (!marked.isEmpty()) done();
	}

	/** フォント集合の変化: フォントに依るスタイルを持つ要素に印を立て、レイアウトを要求する。 */
	void fontsChanged(String why) {
		List<PageView.Layer> marked = layers(why);
		// A font change always calls forget, unlike settingsChanged.
		forget(marked);
		for (PageView.Layer l : marked) {
			fontBound(l.box);
			l.layoutNeeded = true;
		}
		if (!marked.isEmpty()) done();
	}

	/**
	 * 増分更新できる層を集める。構築器ごとに一度 {@code viewportChanged} を問い、結果の変わった
	 * 規則の印を立てる。問いが {@code null} の層は再構築へ回す。
	 */
	private List<PageView.Layer> layers(String why) {
		pv.schedule();
		List<PageView.Layer> out = new ArrayList<>();
		Map<BoxBuilder, List<StyleSheet.Rule>> flips = new IdentityHashMap<>();
		for (PageView.Layer l : pv.layers) {
			// With incremental updates off, every layer is first marked for rebuild.
			if (!LiveUpdates.LIVE_INCREMENTAL) l.markBuild(why);
			if (l.build || l.box == null || l.builder == null) continue;
			// Layers that share a builder get one viewportChanged call. The map is keyed by
			// identity, so two distinct builders are each asked even if they compare equal.
			if (!flips.containsKey(l.builder)) flips.put(l.builder, l.builder.viewportChanged());
			var f = flips.get(l.builder);
			// A null answer means the flip can't be handled through style rules, so the layer is
			// rebuilt and not returned.
			if (f == null) {
				l.markBuild("a flipped @media outside style rules");
				continue;
			}
			// Only a non-empty set of flipped rules is marked, starting at the root instance.
			if (!f.isEmpty()) l.builder.marks.rulesChanged(l.box.inst, f, Set.of());
			out.add(l);
		}
		return out;
	}

	/** 層が構築器を共有し得るので、キャッシュの破棄は構築器ごとに一度。 */
	private static void forget(List<PageView.Layer> marked) {
		Set<BoxBuilder> done = Collections.newSetFromMap(new IdentityHashMap<>());
		for (PageView.Layer l : marked) if (done.add(l.builder)) l.builder.forgetStyles();
	}

	/** 次パスでの確認を予約し、幾何の変化を伝える。 */
	private void done() {
		pv.live.checkDue = true;
		if (pv.liveDoc != null) pv.liveDoc.geometryChanged();
	}

	/**
	 * ビューポート寸法に依るスタイルを持つ箱に最寄りの要素の段印を立て、画像の選択が
	 * 変わり得る要素に構築印を立てる。
	 */
	private void sizeBound(BoxBuilder b, Box box, boolean scaled) {
		Instance i = box.inst;
		// own holds only for the element's main box, not a generated or anonymous one, so image
		// checks run once per element.
		boolean own = box.kind == Box.Kind.ELEMENT
				&& box.source != null
				&& !box.generated
				&& i.box == box;
		// 生成箱や匿名箱なら、印は最寄りの要素の箱へ立てる
		if (!scaled && box.style != null && box.style.viewportBound) {
			Box at = box;
			while (at != null && (at.source == null || at.generated || at.kind != Box.Kind.ELEMENT)) at = at.parent;
			if (at != null) at.inst.markStyle(1);
		}
		// An img is rebuilt when its picked source changed, and on a pixel-ratio change any
		// element whose content uses image-set() is rebuilt too; the same style is passed as both
		// old and new.
		if (own && (box.tag.equals("img") && pickChanged(b, box) || scaled && picksByRatio(i)))
			ConstructionClimb.mark(b, i, i.style, i.style);
		for (Box k : box.kids) sizeBound(b, k, scaled);
		// Hidden branches are visited only for size changes, not for pixel-ratio changes.
		if (!scaled && box.hiddenKids != null) for (Box h : box.hiddenKids) hiddenBound(h);
	}

	/** 非表示の枝でビューポート寸法に依るスタイルを持つ要素に印を立てる。 */
	private static void hiddenBound(Box b) {
		if (b.style == null) return;
		if (b.inst.box == b && b.style.viewportBound) b.inst.markStyle(1);
		// The mark is set even when the box's styles were dropped, but its descendants are then
		// skipped.
		if (b.stylesDropped) return;
		for (Box k : b.kids) hiddenBound(k);
		if (b.hiddenKids != null) for (Box h : b.hiddenKids) hiddenBound(h);
	}

	/**
	 * 今の媒体で選び直した画像の出所が構築時と違うか。srcset を持つか親が picture の
	 * img だけを尋ね、遅延読込で保留中のものは除く。
	 */
	private static boolean pickChanged(BoxBuilder b, Box img) {
		// Only an img with srcset or a picture parent can change its pick.
		if (!img.source.has("srcset")
				&& (img.source.parent() == null || !"picture".equals(img.source.parent().tag())))
			return false;
		SrcSet.Chosen c = SrcSet.choose(img.source, b.state.media());
		// With no candidate chosen the result falls back to srcPicked; otherwise the chosen URL is
		// compared with the current src attribute.
		boolean changed = c != null ? !c.url().equals(img.attrs.get("src")) : img.srcPicked;
		// Images held back by lazy loading are never reported as changed.
		return changed && !b.state.lazyHeld(img.source);
	}

	private static final int I_CONTENT = Slots.id("content");

	/** 要素か {@code ::before}/{@code ::after} の content が image-set() を含むか。 */
	private static boolean picksByRatio(Instance i) {
		return imageSet(i.style) || imageSet(i.before) || imageSet(i.after);
	}

	private static boolean imageSet(Style s) {
		String c = s == null ? null : s.get(I_CONTENT);
		// The match is a case-insensitive substring test, so any image-set( inside content counts.
		return c != null && c.toLowerCase(Locale.ROOT).contains("image-set(");
	}

	/** 部分木の全要素に再カスケードの印を立てる。 */
	private static void recascade(Instance i) {
		i.markStyle(4);
		// The walk follows instance kids rather than boxes.
		for (Instance k : i.kids) recascade(k);
	}

	/** フォントに依るスタイル (擬似要素と SVG 子孫を含む) を持つ要素に印を立てる。 */
	private static void fontBound(Box box) {
		Instance i = box.inst;
		// An element is marked if its own style, a pseudo-element or first-line style, or an SVG
		// descendant depends on fonts.
		if (box.kind == Box.Kind.ELEMENT && i.box == box
				&& (bound(i.style) || bound(i.before) || bound(i.after) || bound(i.marker) || bound(i.firstLineSelf)
						|| svgBound(box)))
			i.markStyle(1);
		for (Box k : box.kids) fontBound(k);
		if (box.hiddenKids != null) for (Box h : box.hiddenKids)
			if (h.style != null && !h.stylesDropped) fontBound(h);
	}

	private static boolean bound(Style s) {
		return s != null && s.fontBound;
	}

	/** SVG 子孫のどれかがフォントに依るスタイルを持つか。 */
	private static boolean svgBound(Box box) {
		if (box.svgKids == null) return false;
		for (Box k : box.svgKids) {
			if (bound(k.style) || svgBound(k)) return true;
		}
		return false;
	}
}
