/*
 * Starts the plugin through Harness in a temporary folder and checks its lifecycle. A default
 * start creates the config, the SQLite database and the extensions folder, binds the identity
 * command with tab completion and offers the single profession tanker. After stop, the provider
 * returns no professions. With enable: false in config.yml, the plugin disables itself, logs a
 * message on the MCIdentity logger, leaves the command without an executor and creates no
 * database.
 */
package io.gitlab.torrotra.foliamc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.gitlab.torrotra.api.model.Profession;
import io.gitlab.torrotra.common.MCIdentityProvider;
import io.gitlab.torrotra.foliamc.commands.MCIdentityCommand;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginLifecycleTest {
    @TempDir
    Path folder;

    @Test
    void startsOnSqliteAndClosesTheDatabaseOnStop() throws Exception {
        Harness harness = new Harness(folder, null);
        assertTrue(harness.plugin.isEnabled());
        assertTrue(Files.exists(folder.resolve("plugins/MCIdentity/config.yml")));
        assertTrue(Files.exists(folder.resolve("plugins/MCIdentity/mcidentity.db")));
        assertTrue(Files.isDirectory(folder.resolve("plugins/MCIdentity/extensions")));
        assertInstanceOf(MCIdentityCommand.class, harness.plugin.getCommand("identity").getExecutor());
        Player player = harness.join("Alex", false);
        // A player without the admin permission who completes "/identity he" gets only help.
        assertEquals(List.of("help"), harness.server.tabComplete(player, "/identity he"));
        assertEquals(List.of("tanker"), codes());

        harness.close();
        assertFalse(harness.plugin.isEnabled());
        // After stop, the provider is expected to return an empty profession list rather than
        // tanker.
        assertEquals(List.of(), codes());
    }

    @Test
    void disablesItselfWhenConfigSaysSo() throws Exception {
        List<LogRecord> records = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { records.add(record); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        // The handler goes on the global MCIdentity logger and is removed in finally, so that
        // later tests don't collect these records.
        Logger.getLogger("MCIdentity").addHandler(handler);
        try (Harness harness = new Harness(folder, "enable: false\n")) {
            assertFalse(harness.plugin.isEnabled());
            assertNull(harness.plugin.getCommand("identity").getExecutor());
            assertTrue(records.stream().anyMatch(r -> r.getMessage().equals("Plugin is disabled in config.yml. Disabling...")));
            // No database file is created when the plugin disables itself.
            assertFalse(Files.exists(folder.resolve("plugins/MCIdentity/mcidentity.db")));
        } finally {
            Logger.getLogger("MCIdentity").removeHandler(handler);
        }
    }

    private static List<String> codes() {
        return MCIdentityProvider.instance.getProfessions().join().stream().map(Profession::getSystemCode).toList();
    }
}
