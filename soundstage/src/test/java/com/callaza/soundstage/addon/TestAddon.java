package com.callaza.soundstage.addon;

import com.callaza.soundstage.api.BrowseRequest;
import com.callaza.soundstage.api.Entry;
import com.callaza.soundstage.api.ExternalSubtitle;
import com.callaza.soundstage.api.Kind;
import com.callaza.soundstage.api.LibraryProvider;
import com.callaza.soundstage.api.MediaResolver;
import com.callaza.soundstage.api.Page;
import com.callaza.soundstage.api.PictureSubtitle;
import com.callaza.soundstage.api.Registrar;
import com.callaza.soundstage.api.Requester;
import com.callaza.soundstage.api.Resolved;
import com.callaza.soundstage.api.SettingRow;
import com.callaza.soundstage.api.SettingsProvider;
import com.callaza.soundstage.api.Side;
import com.callaza.soundstage.api.SoundstageAddon;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * The tests' add-on, found through its META-INF/services file: it keeps what the server side handed it, and offers a
 * library "shelf" holding one track whose cover is at {@link #cover} and a folder "Box" holding it again, settings "loud" and "volume" (0 to 50) on the operator page, and
 * links "test:clip" resolved to the video at {@link #clip} with subtitle files at {@link #subtitles} (the first by default)
 * and, configured by its owner, the picture subtitle tracks of the file at {@link #pictures}.
 */
public class TestAddon implements SoundstageAddon {
    public static volatile Registrar server;
    public static volatile String cover = "";
    public static volatile boolean loud;
    public static volatile int volume;
    public static volatile String clip = "";
    public static volatile List<String> subtitles = List.of();
    public static volatile List<Integer> pictures = List.of();

    @Override
    public String id() {
        return "test_addon";
    }

    @Override
    public String minimumApi() {
        return "1.1";
    }

    @Override
    public void register(Registrar registrar, Side side) {
        if (side != Side.SERVER) return;
        server = registrar;
        registrar.library(new LibraryProvider() {
            public String id() {
                return "shelf";
            }

            public String title() {
                return "Shelf";
            }

            public boolean enabled() {
                return true;
            }

            public CompletableFuture<Page> browse(BrowseRequest request) {
                Entry track = Entry.builder("one", Kind.PLAYABLE, "One").artwork(cover).build();
                if (!request.path().isEmpty()) return CompletableFuture.completedFuture(new Page(List.of(track), 1, "Box"));
                Entry box = Entry.builder("box", Kind.FOLDER, "Box").build();
                return CompletableFuture.completedFuture(new Page(List.of(track, box), 2, "Shelf"));
            }
        });
        registrar.resolver(new MediaResolver() {
            public String prefix() {
                return "test:";
            }

            public CompletableFuture<Optional<Resolved>> resolve(String reference, Requester requester) {
                List<ExternalSubtitle> files = subtitles.stream().map(url -> ExternalSubtitle.builder(url)
                        .defaultTrack(url.equals(subtitles.getFirst())).build()).toList();
                return CompletableFuture.completedFuture(Optional.of(Resolved.builder(clip).title("Clip").subtitles(files)
                        .ownerConfigured(!pictures.isEmpty()).pictureSubtitles(pictures.stream()
                                .map(index -> PictureSubtitle.builder(index).build()).toList()).build()));
            }
        });
        registrar.settings(new SettingsProvider() {
            public String title() {
                return "Test";
            }

            public List<SettingRow> rows() {
                return List.of(SettingRow.toggle("loud", "Loud", "", loud), SettingRow.number("volume", "Volume", "", volume, 0, 50));
            }

            public String change(String key, Object value) {
                if (key.equals("volume")) volume = (Integer) value;
                else loud = (Boolean) value;
                return "";
            }
        });
    }

    /** One that needs a newer add-on API than Soundstage offers. */
    public static final class TooNew extends TestAddon {
        public static volatile boolean registered;

        @Override
        public String id() {
            return "too_new";
        }

        @Override
        public String minimumApi() {
            return "1.2";
        }

        @Override
        public void register(Registrar registrar, Side side) {
            registered = true;
        }
    }
}
