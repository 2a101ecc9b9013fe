// Stand-in for the game's current language: the en_us translations found under assets/*/lang on the classpath.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class Language {
    private static volatile Language instance;

    private final Map<String, String> translations;

    protected Language(Map<String, String> translations) {
        this.translations = translations;
    }

    public static Language getInstance() {
        Language current = instance;
        if (current == null) {
            synchronized (Language.class) {
                if (instance == null) instance = new Language(loadDefault());
                current = instance;
            }
        }
        return current;
    }

    public static void inject(Language language) {
        instance = language;
    }

    public boolean has(String key) {
        return translations.containsKey(key);
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return translations.getOrDefault(key, fallback);
    }

    /** Reads every assets/NAMESPACE/lang/en_us.json that the class path holds. */
    protected static Map<String, String> loadDefault() {
        Map<String, String> out = new HashMap<>();
        try {
            // Here every namespace's en_us.json is read; the game's default language loads only
            // the file from its own namespace.
            Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("file")) {
                    try (DirectoryStream<Path> spaces = Files.newDirectoryStream(Path.of(root.toURI()))) {
                        for (Path space : spaces) {
                            Path file = space.resolve("lang/en_us.json");
                            if (Files.isRegularFile(file)) {
                                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                                    read(reader, out);
                                }
                            }
                        }
                    }
                } else if (root.getProtocol().equals("jar") && root.openConnection() instanceof JarURLConnection jar) {
                    try (JarFile file = jar.getJarFile()) {
                        for (var entry : java.util.Collections.list(file.entries())) {
                            if (entry.getName().matches("assets/[^/]+/lang/en_us\\.json")) {
                                try (InputStream in = file.getInputStream(entry)) {
                                    read(new InputStreamReader(in, StandardCharsets.UTF_8), out);
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Could not read the language files", e);
        }
        return out;
    }

    private static void read(Reader reader, Map<String, String> out) {
        JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
        // Values are kept exactly as written here; the game's loader rewrites unsupported %d and
        // %f style specifiers to %s.
        object.entrySet().forEach(e -> out.put(e.getKey(), e.getValue().getAsString()));
    }
}
