// Stand-in for Fabric API's level render events; the stand-in client fires them in each frame it renders.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Camera;

public final class LevelRenderEvents {
    public static final Event<AfterSolidFeatures> AFTER_SOLID_FEATURES = new Event<>(l -> c -> l.forEach(x -> x.afterSolidFeatures(c)));

    public static final Event<EndMain> END_MAIN = new Event<>(l -> c -> l.forEach(x -> x.endMain(c)));

    private LevelRenderEvents() {}

    @FunctionalInterface
    public interface EndMain {
        void endMain(Context context);
    }

    @FunctionalInterface
    public interface AfterSolidFeatures {
        void afterSolidFeatures(Context context);
    }

    /** What is being rendered. */
    public record Context(Camera camera) {
    }
}
