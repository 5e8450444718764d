/*
 * Bukkit/Folia plugin entry point that wires an identity database, the identity command, its tab
 * completer, a listener and an extension manager. onEnable saves the default config and stops
 * early unless "enable" is true. It then chooses a storage backend from database.type, registers
 * the command handlers and loads extensions through an executor backed by Folia's async scheduler.
 * The provider is not kept in a field; later code reaches it through the static
 * MCIdentityProvider.instance. onDisable shuts the database down first, then disables extensions
 * synchronously.
 */
package io.gitlab.torrotra.foliamc;

import io.github.valretra.mcextension.common.MCExtensionManager;
import io.gitlab.torrotra.common.MCIdentityProvider;
import io.gitlab.torrotra.common.db.mongodb.MCIdentityMongoDB;
import io.gitlab.torrotra.common.db.postgresql.MCIdentityPostgreSQL;
import io.gitlab.torrotra.common.db.sqlite.MCIdentitySQLite;
import io.gitlab.torrotra.foliamc.commands.MCIdentityCommand;
import io.gitlab.torrotra.foliamc.listeners.MCIdentityListener;
import io.gitlab.torrotra.foliamc.tabcompleter.MCIdentityTabCompleter;

import java.io.File;
import java.util.concurrent.Executor;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class MCIdentityPlugin extends JavaPlugin {

    /**
     * Stays null when the config disables the plugin, because onEnable returns before assigning
     * it; onDisable checks for that.
     */
    private MCExtensionManager extensionManager;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        // A missing key reads as false, so the plugin runs only when config.yml sets enable to
        // true; the return skips the database, command and extension setup.
        if (!getConfig().getBoolean("enable", false)) {
            getLogger().warning("Plugin is disabled in config.yml. Disabling...");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        setupDatabase();

        getCommand("identity").setExecutor(new MCIdentityCommand(this));
        getCommand("identity").setTabCompleter(new MCIdentityTabCompleter());
        getServer().getPluginManager().registerEvents(new MCIdentityListener(this), this);

        // Create Folia-compatible executor
        Executor foliaExecutor = task -> Bukkit.getAsyncScheduler().runNow(this, scheduledTask -> task.run());

        extensionManager = new MCExtensionManager(-1);
        extensionManager.loadAllExtensions(this, foliaExecutor);

        getLogger().info("MCIdentityPlugin has been enabled!");
    }

    private void setupDatabase() {
        // A missing key falls back to SQLite; a value matching none of the three branches sets up
        // no database and logs nothing.
        String dbType = getConfig().getString("database.type", "sqlite");
        if (dbType.equalsIgnoreCase("sqlite")) {
            String dbName = getConfig().getString("database.sqlite.file", "mcidentity.db");
            // The configured file name resolves inside the plugin data folder, which is created
            // first if absent.
            File dbFile = new File(getDataFolder(), dbName);

            if (!getDataFolder().exists()) {
                getDataFolder().mkdirs();
            }

            MCIdentitySQLite sqlite = new MCIdentitySQLite(dbFile.getAbsolutePath()) {};

            new MCIdentityProvider(sqlite);
            // Schema setup finishes asynchronously, so onEnable can return before the database is
            // ready. The default profession is created only after success. On failure,
            // exceptionally logs and returns null, which swallows the error and leaves the plugin
            // enabled.
            sqlite.initializeSchema().thenRun(() -> {
                getLogger().info("Database schema initialized using SQLite: " + dbName);
                MCIdentityProvider.instance.createProfession("tanker", "Tanker");
            }).exceptionally(ex -> {
                getLogger().severe("Failed to initialize database schema: " + ex.getMessage());
                ex.printStackTrace();
                return null;
            });
        } else if (dbType.equalsIgnoreCase("postgresql")) {
            String host = getConfig().getString("database.postgresql.host", "localhost");
            int port = getConfig().getInt("database.postgresql.port", 5432);
            String database = getConfig().getString("database.postgresql.database", "mcidentity");
            String username = getConfig().getString("database.postgresql.username", "postgres");
            String password = getConfig().getString("database.postgresql.password", "password");

            // Each connection setting not present in the config falls back to the literal default
            // read just above.
            MCIdentityPostgreSQL postgresql = new MCIdentityPostgreSQL(host, port, database, username, password) {};

            new MCIdentityProvider(postgresql);
            postgresql.initializeSchema().thenRun(() -> {
                getLogger().info("Database schema initialized using PostgreSQL: " + database);
                MCIdentityProvider.instance.createProfession("tanker", "Tanker");
            }).exceptionally(ex -> {
                getLogger().severe("Failed to initialize database schema: " + ex.getMessage());
                ex.printStackTrace();
                return null;
            });
        } else if (dbType.equalsIgnoreCase("mongodb")) {
            String uri = getConfig().getString("database.mongodb.uri", "mongodb://localhost:27017");
            String database = getConfig().getString("database.mongodb.database", "mcidentity");

            MCIdentityMongoDB mongodb = new MCIdentityMongoDB(uri, database) {};

            new MCIdentityProvider(mongodb);
            mongodb.initializeSchema().thenRun(() -> {
                getLogger().info("Database schema initialized using MongoDB: " + database);
                MCIdentityProvider.instance.createProfession("tanker", "Tanker");
            }).exceptionally(ex -> {
                getLogger().severe("Failed to initialize database schema: " + ex.getMessage());
                ex.printStackTrace();
                return null;
            });
        }
    }

    @Override
    public void onDisable() {
        // No database exists when the plugin was disabled by config or the type matched no branch,
        // hence the check.
        if (MCIdentityProvider.hasDatabase()) {
            MCIdentityProvider.instance.shutdown();
        }
        if (extensionManager != null) {
            // On shutdown, extension tasks run at once on this thread: the plugin is already
            // disabled, so the schedulers would refuse them.
            Executor shutdownExecutor = Runnable::run;
            extensionManager.disableAllExtensions(this, shutdownExecutor);
        }
        getLogger().info("MCIdentityPlugin has been disabled!");
    }
}
