package com.callaza.soundstage.addon;

import com.callaza.soundstage.api.Registrar;
import com.callaza.soundstage.api.Side;
import com.callaza.soundstage.api.SoundstageAddon;

/** The tests' add-on, found through its META-INF/services file: it keeps what the server side handed it. */
public class TestAddon implements SoundstageAddon {
    public static volatile Registrar server;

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
        if (side == Side.SERVER) server = registrar;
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
