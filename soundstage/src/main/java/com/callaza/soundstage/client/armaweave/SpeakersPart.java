/*
 * Keeps the speakers page in step with the receiver's member list and its crossover setting. Every
 * reader goes through built(), which asks the PerChange field for a listing keyed on the current
 * members and language, so build() is only reached through that key. build() also refills the
 * linked positions as a side effect, which is why the edit actions walk linked() and never the
 * field directly. A crossover change goes out at once as a packet through send, and getCrossover
 * reconciles that hopeful value with what the server view later reports.
 */
package com.callaza.soundstage.client.armaweave;

import com.callaza.soundstage.block.SpeakerEndpoint;
import com.callaza.soundstage.client.armaweave.map.NodeMap;
import com.callaza.soundstage.core.dsp.SpeakerCrossovers;
import com.callaza.soundstage.core.view.ReceiverView;
import com.callaza.soundstage.network.SpeakerControlC2SPacket;

import dev.calbevel.armaweave.Font;
import dev.calbevel.armaweave.bind.UiAction;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.Getter;

/** The speakers page's map, its crossover control, and opening editors. Several chosen at
 *  once open one editor for the lot; a single row can be edited by its id. Changing the
 *  crossover sends a packet right away and shows the value you asked for until the server
 *  reports it, or until {@link #HELD_NANOS} run out. */
public final class SpeakersPart {

    /** How long a sent crossover, or a refused edit, stays shown. */
    private static final long HELD_NANOS = 4_000_000_000L;

    /** Node size and top offset on the map. */
    private static final double NODE_WIDTH = 14;
    private static final double NODE_TOP = 7;

    /** Where a speaker sits on the map. */
    public record Speaker(String id, String name, String channel, boolean loaded, int dx, int dz, int y, String where) {}

    /**
     * The receiver's own position: map offsets and distances are measured from it, and the
     * crossover packet is addressed to its block.
     */
    private final PagePos pos;
    /**
     * Read afresh on every call, so members and controls always come from the latest receiver
     * view.
     */
    private final Supplier<ReceiverView> server;
    private final Consumer<Object> send;
    /**
     * Checked before any crossover packet is built; while it is false, crossover() returns without
     * changing anything.
     */
    private final BooleanSupplier editable;
    /** The node map of the linked speakers. */
    @Getter private final NodeMap map;
    /** The kept view over the map. */
    private final MapView.Kept view;
    /** The listing, rebuilt when the members or the language change. */
    private final PerChange<Built> built = new PerChange<>(this::build);
    /** What the current build lists, matching it line for line. */
    private final List<PagePos> linked = new ArrayList<>();
    private final PageWorld game;
    /** The crossover you last chose, and when; null once the server's answer stands. */
    private Integer crossoverSent;
    /**
     * A System.nanoTime stamp, compared only by subtraction, so the raw value never matters.
     */
    private long crossoverSentAt;
    /** When a chosen editor had no speaker behind it. */
    private long refusedAt;
    /**
     * Stays GAME until host() is called; both editor-opening actions pass it along.
     */
    private PageHost host = PageHost.GAME;

    SpeakersPart(PageWorld game, PagePos pos, Supplier<ReceiverView> server,
                 Consumer<Object> send, BooleanSupplier editable) {
        this.game = game;
        this.pos = pos;
        this.server = server;
        this.send = send;
        this.editable = editable;
        // Passing this::nodes means the map pulls nodes from the current listing each time it
        // asks, not from a copy taken here.
        this.map = map(game, this::nodes);
        this.view = new MapView.Kept(map, NODE_WIDTH, NODE_TOP);
    }

    /** A node map over a source of nodes, shared by {@link #map} and {@link #view}. */
    static NodeMap map(PageWorld game, Supplier<List<NodeMap.Node>> nodes) {
        NodeMap map = new NodeMap(nodes, NODE_WIDTH, NODE_TOP);
        map.labelFont = Font.of("Noto Sans", 7f, false, false);
        map.labelHeight = 8;
        map.heightLabel = (label, height) -> game.text("gui.soundstage.page.speakers.at_height", label, height);
        return map;
    }

    /** A standalone map view over a fixed list of nodes. */
    static MapView view(PageWorld game, List<NodeMap.Node> nodes) {
        return MapView.of(map(game, () -> nodes), NODE_WIDTH, NODE_TOP);
    }

    /** Where editors are opened. */
    void host(PageHost host) { this.host = host; }

    /** The current view of the map. */
    public MapView getView() { return view.get(); }

    /**
     * Only build() fills linked, so calling built() first makes sure the list matches the current
     * members before anyone walks it.
     */
    private List<PagePos> linked() { built(); return linked; }

    private SpeakerEndpoint speaker(PagePos at) { return game.speaker(at); }

    private static String id(PagePos at) { return at.id(); }

    /** The listing as map nodes. */
    List<NodeMap.Node> nodes() { return built().nodes(); }

    /** The listed speakers. */
    public List<Speaker> getList() { return built().list(); }

    /** How many listed speakers are not loaded. */
    public int getUnloadedCount() { return built().unloaded(); }

    /** Whether an edit found no speaker within the last {@link #HELD_NANOS}. */
    public boolean isRefused() {
        return refusedAt != 0 && System.nanoTime() - refusedAt < HELD_NANOS;
    }

    /** Whether any loaded member is a subwoofer. */
    public boolean isSub() { return built().sub(); }

    /** The listing for the current members and language, built once per change. */
    private Built built() {
        return built.get(server.get().members(), game.language());
    }

    private Built build() {
        List<Speaker> list = new ArrayList<>();
        List<NodeMap.Node> nodes = new ArrayList<>();
        int unloaded = 0;
        boolean sub = false;
        // Cleared and refilled in member order, so entry i of linked, list and nodes always stands
        // for the same member.
        linked.clear();
        for (ReceiverView.Member member : server.get().members()) {
            var at = PageGame.unpack(member.pos());
            linked.add(at);
            // A member counts as unloaded when its kind is empty or when memberTitle gives back an
            // empty title for it.
            String title = member.kind().isEmpty() ? "" : game.memberTitle(member.kind());
            var s = title.isEmpty() ? unloaded(at) : loaded(at, title, member);
            list.add(s);
            // Only loaded members can set sub; unloaded ones add to the unloaded count instead.
            if (title.isEmpty()) unloaded++; else sub |= game.subwooferKind(member.kind());
            String label = s.loaded() ? s.channel()
                    : game.text("gui.soundstage.page.speakers.not_loaded");
            nodes.add(new NodeMap.Node(s.id(), s.dx(), s.dz(), s.y(), s.loaded(), s, label));
        }
        return new Built(StableList.frozen(list), StableList.frozen(nodes), unloaded, sub);
    }

    private Speaker unloaded(PagePos at) {
        // Offsets are relative to the receiver: a speaker at x=12, z=-3 beside a receiver at x=10,
        // z=0 gives dx=2, dz=-3, while y stays absolute.
        return new Speaker(id(at), "", "", false, at.x() - pos.x(), at.z() - pos.z(), at.y(), "");
    }

    private Speaker loaded(PagePos at, String title, ReceiverView.Member member) {
        // Distance rounds to the nearest whole block, and only exactly 1 picks the singular text:
        // 1.4 rounds to 1 and is singular, 1.6 rounds to 2 and is plural.
        int d = (int) Math.round(at.distance(pos));
        String where = game.text(d == 1 ? "gui.soundstage.receiver.speaker_where_one"
                        : "gui.soundstage.armaweave.speaker_where", at.x(), at.y(), at.z(), d);
        return new Speaker(id(at), title, SpeakerSettingsModel.label(game, member.channel()),
                true, at.x() - pos.x(), at.z() - pos.z(), at.y(), where);
    }

    /** The crossover to show: the one you chose while it differs from the server's and is
     *  recent, otherwise the server's. */
    public int getCrossover() {
        int actual = server.get().controls().crossoverHz();
        // Example: you choose 80 while the server still reports 120, so 80 shows for up to four
        // seconds. Once the server reports 80, or the time runs out, the next line drops the sent
        // value and the server's figure shows from then on.
        if (crossoverSent != null && crossoverSent != actual
                && System.nanoTime() - crossoverSentAt < HELD_NANOS) return crossoverSent;
        crossoverSent = null;
        return actual;
    }

    /** The crossover choices, in hertz. */
    public List<Integer> getCrossovers() {
        List<Integer> hz = new ArrayList<>();
        for (int c : SpeakerCrossovers.choices()) hz.add(c);
        return hz;
    }

    /** Sets the crossover, if editable and one of the choices, and remembers it for the
     *  grace window. */
    @UiAction
    public void crossover(int hz) {
        if (!editable.getAsBoolean() || !getCrossovers().contains(hz)) return;
        // Recorded before the packet goes out, so getCrossover shows the new value on the very
        // next read.
        crossoverSent = hz;
        crossoverSentAt = System.nanoTime();
        send.accept(new SpeakerControlC2SPacket(PageGame.block(pos),
                SpeakerControlC2SPacket.Action.SET_CROSSOVER, "", hz));
    }

    /** Opens what you chose: one speaker gets its own screen, several share one. */
    @UiAction
    public void editSelected() {
        List<SpeakerSettingsModel> picked = new ArrayList<>();
        // Rows are matched to the map's selection by id. A selected row with no speaker behind it
        // sets refusedAt, so isRefused turns true even when other rows still open.
        for (var at : linked()) if (map.selected.contains(id(at))) {
            var speaker = speaker(at);
            if (speaker != null) picked.add(new SpeakerSettingsModel(game, speaker));
            else refusedAt = System.nanoTime();
        }
        // Exactly one pick opens that speaker's own editor, two or more share one editor, and none
        // opens nothing.
        if (picked.size() == 1) ArmaWeaveScreens.openSpeaker(host, picked.get(0).speaker());
        else if (!picked.isEmpty()) ArmaWeaveScreens.openSeveral(host, new SeveralSpeakersModel(game, picked));
    }

    /** Opens the editor for the speaker with the given id. */
    @UiAction
    public void edit(String id) {
        // Ids are compared with equals. If no linked position matches, nothing opens and refusedAt
        // stays as it was.
        for (var at : linked()) if (id(at).equals(id)) {
            var speaker = speaker(at);
            if (speaker != null) ArmaWeaveScreens.openSpeaker(host, speaker);
            else refusedAt = System.nanoTime();
        }
    }

    /** The listing and how to read it, built from one member list in one pass. */
    private record Built(List<Speaker> list, List<NodeMap.Node> nodes, int unloaded, boolean sub) {}
}
