// Stand-in for the Paper/Folia server API: a plugin as the server loads it, from its plugin.yml,
// with its data folder plugins/<name>/ and the config.yml copied there.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private boolean enabled;

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Called by the server once, after creating the plugin, with its parsed plugin.yml. */
    public final void init(Server server, Map<String, Object> description, File pluginsFolder) {
        this.server = server;
        this.name = (String) description.get("name");
        this.dataFolder = new File(pluginsFolder, name);
        this.logger = Logger.getLogger(name);
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((command, settings) -> {
                Object usage = settings instanceof Map<?, ?> map ? map.get("usage") : null;
                commands.put(String.valueOf(command).toLowerCase(Locale.ROOT),
                        new PluginCommand(String.valueOf(command), usage == null ? null : String.valueOf(usage)));
            });
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public Server getServer() {
        return server;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginCommand getCommand(String command) {
        return commands.get(command.toLowerCase(Locale.ROOT));
    }

    /** Copies the bundled config.yml into the data folder unless one is there already. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            // A missing bundled config.yml is skipped here, unlike Bukkit's saveResource, which
            // throws.
            if (in != null) {
                dataFolder.mkdirs();
                Files.copy(in, file.toPath());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        // Unlike Bukkit, the bundled config.yml is not set as defaults; only the file is read.
        if (config == null) {
            config = FileConfiguration.load(new File(dataFolder, "config.yml"));
        }
        return config;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** As a server does, the flag is set before onEnable runs and cleared before onDisable. */
    public final void setEnabled(boolean enable) {
        if (enable != enabled) {
            enabled = enable;
            if (enable) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }
}
