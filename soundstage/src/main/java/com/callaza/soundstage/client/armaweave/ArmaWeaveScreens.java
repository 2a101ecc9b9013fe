/*
 * Keeps a single open page screen as static state (the screen, its model and its close hook) and
 * routes every way of opening a page through it: straight into the game, into a host such as a
 * popout window, or as a modal layer over the receiver page. show stands the previous page down
 * through finish before installing the new one, so each close hook runs once. tick checks every
 * frame that the screen is still in front. It stands the page down when another screen replaced
 * it, unless ask noted that screen, re-hands attach hooks when the view is rebuilt, ticks the
 * layers and marks arrived art. Receiver packets and art arrivals go both to the open page and to
 * Popouts.
 */
package com.callaza.soundstage.client.armaweave;

import com.callaza.soundstage.api.ReceiverPage;
import com.callaza.soundstage.block.PartyBoxBlockEntity;
import com.callaza.soundstage.block.ScreenBlockEntity;
import com.callaza.soundstage.block.SpeakerEndpoint;
import com.callaza.soundstage.network.ReceiverNoticeS2CPacket;
import com.callaza.soundstage.network.ReceiverViewS2CPacket;

import dev.calbevel.armalib.ui.UiScreens;
import dev.calbevel.armalib.ui.surface.ModResources;
import dev.calbevel.armalib.ui.surface.PageScreen;
import dev.calbevel.armaweave.bind.Actions;
import dev.calbevel.armaweave.data.Open;
import dev.calbevel.armaweave.embed.AppPage;
import dev.calbevel.armaweave.embed.View;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The one handle on the armaweave pages: which page is open, over which model,
 * and pushing states and freshly fetched art to it.
 */
public final class ArmaWeaveScreens {

  private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

  /** The CDN the typefaces are loaded from. */
  private static final String FONT_HOST = "cdn.jsdelivr.net";

  /** The resource root the pages load from. */
  private static final ModResources RESOURCES =
      ModResources.ownJar(ArmaWeaveScreens.class, "assets/soundstage/ui").fontsFrom(FONT_HOST);

  /** The card faces' root. */
  private static final ModResources CARDS = new ModResources(
      ArmaWeaveScreens.class, "assets/soundstage/ui", "soundstage").fontsFrom(FONT_HOST);

  /**
   * Set only after UiScreens.show returns; current() counts it as open only while UiScreens still
   * shows this exact screen.
   */
  private static PageScreen open;
  /**
   * The open page's model; currentModel hides it whenever the page is not in front.
   */
  private static Object model;
  /**
   * Read and cleared by finish before it runs, so it runs at most once per page.
   */
  private static Runnable onClose;
  /** The receiver's layers — {@code null} for every other page. */
  private static Layers layers;
  /** The host the last page shown over a receiver was pushed to, for {@link #leaveOver()}. */
  private static PageHost over;
  /**
   * What stood on screen after a question was asked over the open page, so the
   * tick does not stand the page down while that screen is up.
   */
  private static Object asked;
  /** The toasts, shown over the open page's view. */
  private static final PageToasts TOASTS = new PageToasts(() -> {
    // Resolved on every call, so toasts follow whichever page is in front and get no view while
    // none is.
    PageScreen screen = current();
    return screen == null ? null : screen.view();
  });

  /**
   * The hooks the current page handed the {@link Shown} it asked for, handed
   * again whenever the page's face is rebuilt.
   */
  private static Consumer<Shown> attach;
  /** The face the hooks were last handed to. */
  private static View attachedTo;

  /** The modal layers one page puts over the receiver's page. */
  static final class Layers implements PageHost {

    /**
     * Read again on every push, leave and tick, so a rebuilt view is caught by identity
     * comparison.
     */
    private final Supplier<View> surfaces;
    private final PageToasts toasts;
    /**
     * At most one layer stands at a time; push closes the previous one first.
     */
    private SurfaceShown layer;
    /**
     * The standing layer's close hook, run once by finishLayer.
     */
    private Runnable closed;

    Layers(Supplier<View> surfaces, PageToasts toasts) {
      this.surfaces = surfaces;
      this.toasts = toasts;
    }

    @Override
    public PageToasts toasts() {
      return toasts;
    }

    @Override
    public boolean popped() {
      return true;
    }

    /** Opens {@code page} as a modal layer over the surface, closing any layer already open. */
    @Override
    public Shown push(String title, String page, Object model, Runnable closed) {
      View surface = surfaces.get();
      // A missing or closed view means no layer can open; the caller gets null.
      if (surface == null || surface.closed()) return null;
      if (layer != null) surface.closeLayer(layer.layer());
      // The old layer's hook runs here, before the new hook is stored, so hooks never cross
      // layers.
      finishLayer();
      try {
        // The page's actions are bound from the model it shows; if this throws, layer stays null
        // and the old hook has already run.
        int id = surface.openLayer(Open.modal(), AppPage.of(RESOURCES.address(page), model)
            .withActions(new Actions().from(model)));
        layer = new SurfaceShown(surface, id, model);
        toasts.raise();
        // Stored only once the layer has opened.
        this.closed = closed;
        return layer;
      } catch (Exception e) {
        LOGGER.warn("Could not open the {} page over the receiver", page, e);
        return null;
      }
    }

    /** Closes the open layer and runs its close hook; with none open, runs {@code inGame} instead. */
    @Override
    public void leave(Runnable inGame) {
      if (layer == null) {
        if (inGame != null) inGame.run();
        return;
      }
      View surface = surfaces.get();
      boolean open = !layer.surface().closed();
      // The layer is closed on its surface only while that surface is open and still current (or
      // none is current); otherwise only the bookkeeping and hook run.
      if (open && (surface == null || surface == layer.surface())) {
        layer.surface().closeLayer(layer.layer());
      }
      finishLayer();
    }

    /** The surface closed a layer. */
    void layerClosed(int id) {
      toasts.layerClosed(id);
      // Toasts hear of every closed layer; the standing layer ends only when its own id matches.
      if (layer != null && layer.layer() == id) finishLayer();
    }

    /** Every frame: end a layer whose surface was swapped away, else refresh it. */
    void tick() {
      if (layer == null) return;
      // A rebuilt view means this layer belonged to the old one, so it is dropped and its hook
      // run.
      if (surfaces.get() != layer.surface()) {
        finishLayer();
        return;
      }
      layer.refresh();
    }

    /** Clears the layer, then runs its close hook once. */
    void finishLayer() {
      Runnable done = closed;
      // Fields are cleared before the hook runs, so a hook that pushes a new layer keeps it and
      // cannot rerun itself.
      layer = null;
      closed = null;
      if (done != null) done.run();
    }
  }

  private ArmaWeaveScreens() {}

  /**
   * Open a page near a receiver: into its popout window when one stands, into
   * the game otherwise.
   */
  private static boolean openNear(PagePos receiver, Function<PageHost, Boolean> open) {
    // With no receiver there is no popout, so the page goes into the game.
    PageHost popout = receiver == null ? null : Popouts.hostFor(receiver);
    if (popout == null) return open.apply(PageHost.GAME);
    // The popout is raised only when the page actually opened in it.
    if (!open.apply(popout)) return false;
    Popouts.raise(receiver);
    return true;
  }

  /** Open a speaker's page for whichever block this is. */
  public static boolean openSpeaker(SpeakerEndpoint speaker) {
    // A party box is its own receiver, so its own position is used; other speakers use the
    // receiver they belong to, which may be null.
    PagePos receiver = speaker instanceof PartyBoxBlockEntity
        ? PageGame.GAME.posOf(speaker) : PageGame.GAME.receiverOf(speaker);
    return openNear(receiver, host -> openSpeaker(host, speaker));
  }

  /** Open a speaker's page into {@code host}. */
  public static boolean openSpeaker(PageHost host, SpeakerEndpoint speaker) {
    var model = new SpeakerSettingsModel(PageGame.GAME, speaker);
    model.host(host);
    // Success is whether present returned a Shown; no close hook is passed.
    return PageHost.present(host, model.getTitle(), "speaker.html", model, null) != null;
  }

  /** Open a display's page. */
  public static boolean openDisplay(ScreenBlockEntity screen) {
    return openNear(PageGame.GAME.receiverOf(screen), host -> openDisplay(host, screen));
  }

  /** Open a display's page into {@code host}. */
  public static boolean openDisplay(PageHost host, ScreenBlockEntity screen) {
    var model = new DisplayMenuModel(PageGame.GAME, screen);
    model.setHost(host);
    Shown shown = PageHost.present(host, PageGame.GAME.text("gui.soundstage.display"),
        "display.html", model, model::closed);
    if (shown == null) return false;
    // attach hands the hooks now and, for a root face, keeps them for later rebuilds.
    attach(shown, model::attached);
    return true;
  }

  /** Open the decoders page into {@code host}, the server's model when {@code server} is set. */
  public static boolean openDecoders(PageHost host, PagePos receiver, Runnable back,
                                     boolean server) {
    // server picks the server-side factory and also makes the page return back.
    DecodersModel model = server ? DecodersModel.forServer(PageGame.GAME, receiver, back)
        : new DecodersModel(PageGame.GAME, receiver, back);
    model.setHost(host);
    model.setReturnsBack(server);
    Shown shown = PageHost.present(host, PageGame.GAME.text("gui.soundstage.page.decoders.title"),
        "decoders.html", model, model::release);
    if (shown == null) {
      model.release();   // never shown, so its close hook will not run
      return false;
    }
    attach(shown, model::attached);
    return true;
  }

  /** Open a display's caption style page into {@code host}. */
  public static boolean openCaptionStyle(PageHost host, PagePos display, Runnable back) {
    CaptionStyleModel model = new CaptionStyleModel(PageGame.GAME, display, back);
    model.setHost(host);
    Shown shown = PageHost.present(host, PageGame.GAME.text("gui.soundstage.caption.title"),
        "caption.html", model, model::closed);
    if (shown == null) {
      model.closed();   // never shown, so its close hook will not run
      return false;
    }
    attach(shown, model::attached);
    return true;
  }

  /** Open the OAuth confirmation page. */
  public static boolean openOAuth(String address, String code) {
    // Shown directly in the game rather than through a host.
    return show(PageGame.GAME.text("gui.soundstage.oauth.title"), "oauth.html", new OAuthModel(PageGame.GAME, address, code), null);
  }

  /** Open the several-speaker settings page into {@code host}. */
  public static boolean openSeveral(PageHost host, SeveralSpeakersModel model) {
    model.host(host);
    return PageHost.present(host, model.getTitle(), "speaker.html", model, null) != null;
  }

  /** Open a receiver's menu, or raise its standing popout window. */
  public static boolean openReceiver(PagePos pos, boolean partyBox) {
    // A standing popout wins; only without one is a new model built and opened.
    return Popouts.raise(pos) || openReceiver(new ReceiverModel(PageGame.GAME, pos, partyBox));
  }

  /** Open the receiver page over {@code model}, with its layers, shortcuts and toasts wired. */
  public static boolean openReceiver(ReceiverModel model) {
    // show stands down any previous page first, running its close hook.
    if (!show(model.getReceiver().getName(), "receiver.html", model, model::closed)) return false;
    Shown shown = shown();
    // shown() is null when the new screen has no view yet or is not in front.
    if (shown == null) return false;
    attach(shown, model::attached);
    PageScreen screen = open;
    // The layers read the view through the screen each time, so they notice a rebuilt view; finish
    // drops them.
    layers = new Layers(screen::view, TOASTS);
    screen.onLayerClosed(layers::layerClosed);
    PageShortcuts shortcuts = new PageShortcuts(model);
    // Used keys and unused keys both go to the same shortcut handler.
    screen.onKeys(shortcuts).onUnusedKey(shortcuts::unused);
    // The model gets the layers as its host before opened is called.
    model.host(layers);
    model.opened();
    return true;
  }

  /**
   * Open a receiver's menu on {@code tab}: onto a standing popout window, or
   * over the game — switched when the menu stands, opened onto the tab when it
   * doesn't.
   */
  public static boolean openReceiverTab(PagePos pos, String tab) {
    ReceiverModel popped = Popouts.modelFor(pos);
    if (popped != null) {
      popped.tab(tab);
      Popouts.raise(pos);
      return true;
    }
    // A menu already showing this receiver is only switched; otherwise a new one opens, flagged as
    // a party box when one stands at pos.
    if (!showsReceiver(pos)
        && !openReceiver(new ReceiverModel(PageGame.GAME, pos, PageGame.GAME.partyBox(pos) != null))) {
      return false;
    }
    // The check skips the switch when the receiver model is not the one in front.
    if (currentModel() instanceof ReceiverModel shown) shown.tab(tab);
    return true;
  }

  /** Open the receiver menu a speaker belongs to, or its own for a party box. */
  public static boolean openFor(SpeakerEndpoint speaker) {
    boolean partyBox = speaker instanceof PartyBoxBlockEntity;
    PagePos receiver = PageGame.GAME.receiverOf(speaker);
    // A party box always opens at its own position, as does a speaker with no receiver.
    return openReceiver(partyBox || receiver == null ? PageGame.GAME.posOf(speaker) : receiver, partyBox);
  }

  /** True while the receiver's page is what is open. */
  public static boolean showsReceiver(PagePos pos) {
    // False when no page is in front, since currentModel is then null.
    return currentModel() instanceof ReceiverModel receiver && receiver.pos().equals(pos);
  }

  /**
   * Present a page over {@code receiver}'s menu — its popout window when one
   * stands, the open menu otherwise.
   */
  public static Shown presentOver(PagePos receiver, String title, String page,
                                  Object pageModel, Runnable closed) {
    PageHost host = Popouts.hostFor(receiver);
    boolean popout = host != null;
    // The popout comes first; the in-game layers serve only while the open page is this receiver's
    // menu.
    if (host == null && layers != null && showsReceiver(receiver)) host = layers;
    if (host == null) return null;
    Shown shown = host.push(title, page, pageModel, closed);
    // Only a page that actually opened is remembered.
    over = shown == null ? null : host;
    // The popout window is brought forward only after the page opened in it.
    if (shown != null && popout) Popouts.raise(receiver);
    return shown;
  }

  /** Leave the page {@link #presentOver} put over a receiver's menu. */
  public static void leaveOver() {
    PageHost host = over;
    // Cleared first, so a second call does nothing; leave(null) runs no fallback when no layer
    // stands.
    over = null;
    if (host != null) host.leave(null);
  }

  /** The interface a page is presented over {@code receiver} through. */
  public static ReceiverPage receiverPage(PagePos receiver) {
    // leave goes through leaveOver, closing the page last put over a receiver by presentOver.
    return (title, page, model, closed) -> {
      Shown shown = presentOver(receiver, title, page, model, closed);
      if (shown == null) return null;
      return new ReceiverPage.Shown() {
        @Override public void refresh() { shown.refresh(); }
        @Override public void leave() { leaveOver(); }
      };
    };
  }

  public static PageToasts toasts() {
    return TOASTS;
  }

  /** The resources the pages load from. */
  public static ModResources resources() {
    return RESOURCES;
  }

  /** The card faces' root. */
  public static ModResources cards() {
    return CARDS;
  }

  /** The model of the open page, or null when none is in front. */
  public static Object currentModel() {
    return current() == null ? null : model;
  }

  /** The open page, while it is the screen {@link UiScreens} shows. */
  public static PageScreen current() {
    // Compared by identity with the screen UiScreens shows.
    return open != null && UiScreens.current() == open ? open : null;
  }

  /** The root face of the open page. */
  static Shown shown() {
    PageScreen screen = current();
    View surface = screen == null ? null : screen.view();
    // Layer id 0 marks the root face, the id attach looks for.
    return surface == null ? null : new SurfaceShown(surface, 0, model);
  }

  private static void attach(Shown shown, Consumer<Shown> hooks) {
    hooks.accept(shown);
    // Only a root face's hooks are kept for re-handing; hooks for a layer are handed once.
    if (shown instanceof SurfaceShown s && s.layer() == 0) {
      attach = hooks;
      attachedTo = s.surface();
    }
  }

  /** A receiver view, passed to the open receiver page and its popout. */
  public static void view(ReceiverViewS2CPacket packet) {
    // The open page and the popouts are updated independently; either may be absent.
    if (currentModel() instanceof ReceiverModel receiver) receiver.update(packet);
    Popouts.view(packet);
  }

  /** A receiver notice, passed to the open receiver page and its popout. */
  public static void notice(ReceiverNoticeS2CPacket packet) {
    if (currentModel() instanceof ReceiverModel receiver) receiver.notice(packet);
    Popouts.notice(packet);
  }

  /** Show a question, and keep the open page up under whatever screen it brings. */
  static void ask(Runnable shows) {
    // Checked before shows runs, since the question's screen replaces the page.
    boolean page = current() != null;
    shows.run();
    // With no page open, asked is cleared.
    keepUnder(page ? UiScreens.current() : null);
  }

  /** Note the screen a question put over the open page. */
  private static void keepUnder(Object shown) {
    // Null when the question left the page itself in front, so tick has nothing to wait for.
    asked = shown == open ? null : shown;
  }

  /**
   * Open the {@link PageScreen}. {@code closed} runs once, when the page
   * stands down.
   */
  public static boolean show(String title, String page, Object model, Runnable closed) {
    return show(title, RESOURCES, page, model, closed);
  }

  /** Open a page from the given resources. */
  public static boolean show(String title, ModResources resources, String page, Object model, Runnable closed) {
    try {
      // If this throws, nothing changes and the previous page stays up.
      PageScreen screen = PageScreen.open(title, resources, page, model);
      screen.onLayerClosed(TOASTS::layerClosed);
      // The old page is stood down before the new screen is shown; if UiScreens.show then throws,
      // the old page is already gone and false is returned.
      finish();
      UiScreens.show(screen);
      open = screen;
      ArmaWeaveScreens.model = model;
      onClose = closed;
      return true;
    } catch (Throwable t) {
      LOGGER.warn("Could not open the {} page", page, t);
      return false;
    }
  }

  private static void finish() {
    Layers host = layers;
    layers = null;
    attach = null;
    attachedTo = null;
    // The layer's hook runs before the page's own close hook.
    if (host != null) host.finishLayer();
    Runnable closed = onClose;
    open = null;
    model = null;
    onClose = null;
    asked = null;
    // Runs last, after all state is cleared, so the hook may open another page.
    if (closed != null) closed.run();
  }

  /** Every client tick: drive the popouts, toasts and the open page. */
  public static void tick() {
    ReceiverPrep.tick();
    Popouts.tick();
    // Each set holds the addresses whose textures changed this tick; popouts get them even with no
    // page open.
    Set<String> art = BrowsePage.tickArt();
    if (!art.isEmpty()) Popouts.picturesArrived(art);
    Set<String> cards = PageGame.GAME.drawnCards();
    if (!cards.isEmpty()) Popouts.picturesArrived(cards);
    TOASTS.tick();
    // Popouts, prep and toasts are driven even with no page open.
    if (open == null) return;
    PageScreen screen = current();
    if (screen == null) {
      // Another screen is in front: unless it is the question noted by ask, the page is stood
      // down.
      if (asked == null || UiScreens.current() != asked) {
        finish();   // another screen replaced this page — stand it down
      }
      return;
    }
    // Back in front, so the noted question screen is forgotten.
    asked = null;
    if (model instanceof ReceiverModel receiver) {
      receiver.tick(System.nanoTime());
    }
    View surface = screen.view();
    // A closed view counts as none, so no hooks or textures go to it.
    if (surface != null && surface.closed()) surface = null;
    // A rebuilt face gets the page's hooks handed to it again.
    if (attach != null && surface != null && surface != attachedTo) {
      attachedTo = surface;
      attach.accept(new SurfaceShown(surface, 0, model));
    }
    if (layers != null) layers.tick();
    // Each arrived art id is marked changed, then the model is published once for the whole batch.
    if (!art.isEmpty() && surface != null) {
      for (String id : art) surface.surface().textureChanged(id);
      surface.publish(model);
    }
    // Drawn cards only mark their textures changed; the model is not republished.
    if (surface != null) for (String id : cards) surface.surface().textureChanged(id);
  }
}
