/*
 * Compiles small IMCExtension classes while the test runs, packs them into jars in the plugin's
 * extensions folder and starts the plugin through Harness. It then reads the shared CALLS list to
 * see which license checks, loads and disables ran, and in what order. The generated sources reach
 * CALLS through a static import of this class, so this class's own location is on their compile
 * classpath. CALLS is static, so clear() empties it before each test; otherwise entries would
 * carry over from earlier tests.
 */
package io.gitlab.torrotra.foliamc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.valretra.mcextension.api.IMCExtension;
import io.github.valretra.mcextension.common.MCExtensionManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Builds tiny extension jars, each reporting its calls in CALLS, and starts the plugin with them. */
public class ExtensionTest {
    /**
     * A thread-safe list, because onDisable adds its entry through the executor it is handed,
     * which need not run on the test's thread.
     */
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();

    @TempDir
    Path folder;
    Path extensions;

    @BeforeEach
    void clear() throws Exception {
        CALLS.clear();
        // The plugin is expected to scan this folder, which sits under the server folder that
        // Harness starts in.
        extensions = Files.createDirectories(folder.resolve("plugins/MCIdentity/extensions"));
    }

    /** A jar whose extension's license check answers licensed; descriptor null leaves extension.yml out. */
    private void jar(String file, String className, boolean licensed, String descriptor) throws Exception {
        Path build = Files.createDirectories(folder.resolve("build-" + className));
        Path source = build.resolve(className + ".java");
        // checkLicense records both of its arguments, so a descriptor with no license block shows
        // up as "license null null", as Beta's does.
        Files.writeString(source, "package ext;\n"
                + "import org.bukkit.plugin.java.JavaPlugin; import java.util.concurrent.Executor;\n"
                + "import static io.gitlab.torrotra.foliamc.ExtensionTest.CALLS;\n"
                + "public class " + className + " implements io.github.valretra.mcextension.api.IMCExtension {\n"
                + "  public boolean checkLicense(String url, String token) { CALLS.add(\"" + className + " license \" + url + \" \" + token); return " + licensed + "; }\n"
                + "  public void onLoad(JavaPlugin plugin, Executor executor) { CALLS.add(\"" + className + " load\"); }\n"
                + "  public void onDisable(JavaPlugin plugin, Executor executor) { executor.execute(() -> CALLS.add(\"" + className + " disable\")); }\n"
                + "}\n");
        String classpath = String.join(File.pathSeparator, location(IMCExtension.class), location(JavaPlugin.class), location(ExtensionTest.class));
        // The compiler returns 0 only on success; on a runtime without a compiler,
        // getSystemJavaCompiler gives null and this line throws.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classpath, "-d", build.toString(), source.toString()));
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(extensions.resolve(file)))) {
            out.putNextEntry(new JarEntry("ext/" + className + ".class"));
            out.write(Files.readAllBytes(build.resolve("ext/" + className + ".class")));
            if (descriptor != null) {
                out.putNextEntry(new JarEntry("extension.yml"));
                out.write(descriptor.getBytes());
            }
        }
    }

    private static String location(Class<?> type) throws Exception {
        return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    }

    @Test
    void loadsOnlyLicensedExtensionsAndDisablesThemAtStop() throws Exception {
        jar("a.jar", "Alpha", true, "id: alpha\nmain: ext.Alpha\nlicense:\n  url: http://localhost/check\n  token: abc\n");
        jar("b.jar", "Beta", false, "id: beta\nmain: ext.Beta\n");
        // Gamma is licensed but has no extension.yml, and 1.jar is not a zip at all; neither is
        // expected to produce any call.
        jar("0.jar", "Gamma", true, null);
        Files.writeString(extensions.resolve("1.jar"), "not a jar");

        Harness harness = new Harness(folder, null);
        assertTrue(harness.plugin.isEnabled());
        // Beta is checked but, answering false, is never loaded.
        assertEquals(List.of("Alpha license http://localhost/check abc", "Alpha load", "Beta license null null"), CALLS);
        harness.close();
        // Stopping the server disables only the loaded extension, so the list grows from three
        // entries to four, with Alpha's disable last.
        assertEquals("Alpha disable", CALLS.get(CALLS.size() - 1));
        assertEquals(4, CALLS.size());
    }

    @Test
    void loadsNoMoreThanTheBound() throws Exception {
        jar("a.jar", "Alpha", true, "id: alpha\nmain: ext.Alpha\n");
        jar("b.jar", "Beta", true, "id: beta\nmain: ext.Beta\n");
        try (Harness harness = new Harness(folder, null)) {
            assertTrue(CALLS.containsAll(List.of("Alpha load", "Beta load")));
            CALLS.clear();
            // A second manager with a bound of 1 stops after Alpha, and Runnable::run runs each
            // task inline on this thread; Alpha's descriptor here has no license block, hence the
            // nulls.
            new MCExtensionManager(1).loadAllExtensions(harness.plugin, Runnable::run);
            assertEquals(List.of("Alpha license null null", "Alpha load"), CALLS);
            CALLS.clear();
            // With a bound of 0 nothing is checked or loaded, so no call is recorded.
            new MCExtensionManager(0).loadAllExtensions(harness.plugin, Runnable::run);
            assertEquals(List.of(), CALLS);
        }
    }
}
