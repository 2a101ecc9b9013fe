// Stand-in for the Fabric loader's class loader: the game stand-in and the mods' classes (those the class path
// holds in folders, as the build leaves them) load through Mixin's transformer; the JDK, Mixin, this launch
// service and the libraries' jars come from the parent.
package launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.List;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    private static volatile MixinClassLoader instance;
    private final IMixinTransformer transformer;

    private MixinClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super("mixin", parent);
        this.transformer = transformer;
    }

    static MixinClassLoader instance() {
        return instance;
    }

    /** Boots Mixin with the launch service and runs a main class inside a new loader of this kind. */
    public static void launch(String mainClass, String[] args) throws Throwable {
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        // the stand-in holds the game's called members only: a mixin it can't take is logged and left out
        MixinEnvironment.getDefaultEnvironment().setOption(MixinEnvironment.Option.IGNORE_REQUIRED, true);
        instance = new MixinClassLoader(MixinClassLoader.class.getClassLoader(), LaunchMixinService.transformer());
        MixinExtrasBootstrap.init();
        Thread.currentThread().setContextClassLoader(instance);
        try {
            Class.forName(mainClass, true, instance).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Adds the mods' mixin configs; they apply to each class this loader loads after. */
    public static void apply(List<String> configs) {
        for (String config : configs) Mixins.addConfiguration(config);
        LaunchMixinService.enterDefaultPhase();
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                byte[] bytes = own(name) ? transformed(name) : null;
                if (bytes == null) return super.loadClass(name, resolve);
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(type);
            return type;
        }
    }

    /** Classes of the build's own folders (or none: Mixin may generate them), but not this loader and its service. */
    private static boolean own(String name) {
        if (name.startsWith("org.spongepowered.") || name.startsWith("com.llamalad7.")
                || name.equals(MixinClassLoader.class.getName()) || name.startsWith(LaunchMixinService.class.getName())) {
            return false;
        }
        URL url = MixinClassLoader.class.getClassLoader().getResource(name.replace('.', '/') + ".class");
        return url == null || url.getProtocol().equals("file");
    }

    private byte[] transformed(String name) {
        byte[] bytes = bytes(name);
        return bytes != null ? transformer.transformClassBytes(name, name, bytes)
                : transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
    }

    /** The class file's bytes as the class path holds them, or null. */
    static byte[] bytes(String name) {
        try (InputStream in = MixinClassLoader.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in != null ? in.readAllBytes() : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
