/*
 * Finds the .jar files in an extensions folder under the plugin's data folder, loads each one in
 * its own URLClassLoader, and keeps each extension that loads, passes its license check and runs
 * onLoad, together with its loader. loadAllExtensions walks the jars in sorted order and stops
 * loading once the limit is reached, while loadExtension does the work for one jar and closes the
 * loader of any jar it does not keep. disableAllExtensions calls onDisable on the kept extensions
 * in load order, closes their loaders and empties the map.
 */
package io.github.valretra.mcextension.common;

import io.github.valretra.mcextension.api.IMCExtension;
import io.github.valretra.mcextension.util.manager.LicenseData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads the extension jars in the plugin's extensions folder. Each jar names its id and its
 * IMCExtension class in an extension.yml; an extension is only loaded when its license check
 * passes.
 */
public class MCExtensionManager {

    private final int maxExtensions;
    /**
     * Insertion order is load order, which disableAllExtensions follows. Each loader stays open
     * while its extension is here, since the extension's classes come from it.
     */
    private final Map<IMCExtension, URLClassLoader> loadedExtensions = new LinkedHashMap<>();

    /**
     * @param maxExtensions The most extensions to load; a negative value means no limit.
     */
    public MCExtensionManager(int maxExtensions) {
        this.maxExtensions = maxExtensions;
    }

    public void loadAllExtensions(JavaPlugin plugin, Executor executor) {
        File folder = new File(plugin.getDataFolder(), "extensions");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // listFiles returns null when the folder cannot be listed, for example when it is not a
        // directory, so the loop is skipped then.
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        // Sorted so that the limit always keeps the same extensions.
        Arrays.sort(jars);
        for (File jar : jars) {
            // Only extensions that were kept count toward the limit. With a limit of 2 and jars a,
            // b and c, a failing jar a leaves b and c loaded; a limit of 0 loads none.
            if (maxExtensions >= 0 && loadedExtensions.size() >= maxExtensions) {
                plugin.getLogger().warning("Extension limit of " + maxExtensions + " reached, skipping " + jar.getName());
                continue;
            }
            loadExtension(plugin, executor, jar);
        }
    }

    private void loadExtension(JavaPlugin plugin, Executor executor, File jar) {
        URLClassLoader loader = null;
        boolean loaded = false;
        try {
            // The parent is the plugin's class loader, so IMCExtension resolves to the same class
            // both here and inside the jar, and the isAssignableFrom check below can succeed.
            loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, plugin.getClass().getClassLoader());
            // findResource searches only this jar's URL, not the parent, so an extension.yml
            // elsewhere on the plugin's class path is not picked up.
            URL descriptor = loader.findResource("extension.yml");
            Map<?, ?> description = null;
            if (descriptor != null) {
                try (InputStream in = descriptor.openStream()) {
                    // A YAML document that is empty or is not a mapping leaves description null,
                    // and the jar is skipped.
                    description = new Yaml().load(in) instanceof Map<?, ?> map ? map : null;
                }
            }
            // Both id and main must be YAML strings; a number or a missing key fails the pattern,
            // and the jar is skipped.
            if (description == null || !(description.get("id") instanceof String id) || !(description.get("main") instanceof String main)) {
                plugin.getLogger().warning("Skipping " + jar.getName() + ": no valid extension.yml with id and main");
                return;
            }
            // Initializing the class runs its static initializers. A failure there arrives as an
            // ExceptionInInitializerError, which is a LinkageError and is caught below.
            Class<?> extensionClass = Class.forName(main, true, loader);
            if (!IMCExtension.class.isAssignableFrom(extensionClass)) {
                plugin.getLogger().warning("Skipping " + jar.getName() + ": " + main + " is not an IMCExtension");
                return;
            }
            // A class without a no-argument constructor throws NoSuchMethodException, which the
            // catch below logs.
            IMCExtension extension = (IMCExtension) extensionClass.getDeclaredConstructor().newInstance();

            // The license is checked before the extension does anything else.
            Map<?, ?> license = description.get("license") instanceof Map<?, ?> map ? map : Map.of();
            // With no license section, both url and token are null. A value that is not a string
            // makes the cast throw ClassCastException, which the catch below logs.
            LicenseData licenseData = new LicenseData(id, (String) license.get("url"), (String) license.get("token"));
            if (!extension.checkLicense(licenseData.url(), licenseData.token())) {
                plugin.getLogger().warning("Extension " + licenseData.extensionId() + " failed its license check and was not loaded");
                return;
            }

            extension.onLoad(plugin, executor);
            // The extension is stored only after onLoad returns. If onLoad throws, loaded stays
            // false and the finally block closes the loader.
            loadedExtensions.put(extension, loader);
            loaded = true;
            plugin.getLogger().info("Loaded extension " + id);
        } catch (Exception | LinkageError e) {
            // One bad jar does not stop the others.
            plugin.getLogger().warning("Failed to load extension " + jar.getName() + ": " + e);
        } finally {
            // Every path that does not keep the extension reaches this close, whether it is an
            // early return or the catch.
            if (!loaded && loader != null) {
                close(plugin, loader);
            }
        }
    }

    public void disableAllExtensions(JavaPlugin plugin, Executor executor) {
        for (Map.Entry<IMCExtension, URLClassLoader> entry : loadedExtensions.entrySet()) {
            try {
                // onDisable failures are logged and not rethrown, so this loader is still closed
                // and the remaining extensions still get disabled.
                entry.getKey().onDisable(plugin, executor);
            } catch (Exception | LinkageError e) {
                plugin.getLogger().warning("Extension " + entry.getKey().getClass().getName() + " failed to disable: " + e);
            }
            close(plugin, entry.getValue());
        }
        // The map is cleared after the loop rather than inside it, so it is not changed while
        // being iterated.
        loadedExtensions.clear();
    }

    private void close(JavaPlugin plugin, URLClassLoader loader) {
        try {
            loader.close();
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to close extension class loader: " + e);
        }
    }
}
