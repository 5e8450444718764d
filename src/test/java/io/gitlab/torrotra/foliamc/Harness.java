package io.gitlab.torrotra.foliamc;

import io.gitlab.torrotra.common.MCIdentityManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

/**
 * The stand-in server in a temporary folder with the plugin loaded from its plugin.yml.
 */
final class Harness implements AutoCloseable {
    final StandInServer server;
    final JavaPlugin plugin;
    private final Path folder;

    /** config, when not null, is written as plugins/MCIdentity/config.yml before the start. */
    Harness(Path folder, String config) throws IOException {
        // The identity manager is static, so sessions cached by an earlier test are dropped before
        // this server starts.
        MCIdentityManager.clear();
        this.folder = folder;
        // It is written before the server starts so the plugin reads it on enable.
        if (config != null) {
            Path dataFolder = Files.createDirectories(folder.resolve("plugins/MCIdentity"));
            Files.writeString(dataFolder.resolve("config.yml"), config);
        }
        server = new StandInServer(folder.toFile(), null, null);
        plugin = server.loadPlugin();
    }

    Player join(String name, boolean admin) {
        Player player = server.join(name);
        player.setPermission("mcidentity.admin", admin);
        return player;
    }

    /** Runs the line as the player and returns what the player was sent by it. */
    String run(Player player, String line) {
        // Counting the messages first skips everything sent before this line.
        int before = player.getMessages().size();
        server.command(player, line);
        return String.join("\n", player.getMessages().subList(before, player.getMessages().size()));
    }

    String tag(ItemStack item, String key) {
        return item.getItemMeta().getPersistentDataContainer().get(new NamespacedKey(plugin, key), PersistentDataType.STRING);
    }

    /** A key from /identity get, held in the first hotbar slot. */
    ItemStack key(Player player, String profession) {
        run(player, "/identity get " + profession);
        return player.getInventory().getItem(0);
    }

    /** The first column of the first row of a query on the SQLite database. */
    Object sqlite(String sql, Object... params) throws SQLException {
        // Each call opens a fresh connection on the same database file the plugin writes.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("plugins/MCIdentity/mcidentity.db"));
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            // An update or insert yields its row count instead of a value; a query with no rows
            // yields null.
            if (!statement.execute()) {
                return statement.getUpdateCount();
            }
            try (ResultSet rows = statement.getResultSet()) {
                return rows.next() ? rows.getObject(1) : null;
            }
        }
    }

    @Override
    public void close() {
        server.stop();
    }
}
