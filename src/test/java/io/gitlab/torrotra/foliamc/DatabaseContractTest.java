/*
 * Runs one scenario through MCIdentityProvider against SQLite, PostgreSQL and MongoDB in turn,
 * writing a config.yml that selects the backend and starting a test server on it. reset empties
 * the backend first, and direct reaches into the backend itself for what the provider does not
 * expose: inserting a rune and counting log rows. The scenario creates professions, abilities and
 * an identity, and exercises slots, runes, stats, sessions and logs. It then starts a second
 * server on the same folder to check that the data survives and that equipping keys fires
 * IdentityCreationEvent. Where backends differ, as when one ability is put in a second slot, the
 * expected result is chosen per backend.
 */
package io.gitlab.torrotra.foliamc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.model.Filters;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.ServerVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import io.gitlab.torrotra.api.model.Ability;
import io.gitlab.torrotra.api.model.AbilityType;
import io.gitlab.torrotra.api.model.ActionType;
import io.gitlab.torrotra.api.model.IdentityKey;
import io.gitlab.torrotra.api.model.IdentityProperties;
import io.gitlab.torrotra.api.model.IdentityStats;
import io.gitlab.torrotra.api.model.Profession;
import io.gitlab.torrotra.bukkit.event.IdentityCreationEvent;
import io.gitlab.torrotra.common.MCIdentityManager;
import io.gitlab.torrotra.common.MCIdentityProvider;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bson.Document;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * One contract, run through MCIdentityProvider on each database the plugin opens from config.yml.
 * PostgreSQL is the local server README and .ci/run set up; MongoDB is mongo-java-server.
 */
class DatabaseContractTest {
    /**
     * Uses the same host, port, database and user that config() writes for postgresql, so direct
     * and reset see what the plugin wrote.
     */
    private static final String POSTGRES_URL = "jdbc:postgresql://localhost:5432/mcidentity";

    @TempDir
    Path folder;
    /**
     * Set from the parameter at the start of each run; config, direct and reset all branch on it.
     */
    String type;
    MongoServer mongoServer;
    /**
     * Set only for mongodb; for the other backends, the config's uri line reads null.
     */
    String mongoUri;

    @AfterEach
    void stopMongo() {
        if (mongoServer != null) {
            // shutdownNow drops the in-memory server, and all its data, after each run.
            mongoServer.shutdownNow();
        }
    }

    private String config() {
        // type picks the backend, and both database sections are written every time.
        return "enable: true\ndatabase:\n  type: " + type + "\n"
                + "  postgresql:\n    host: localhost\n    port: 5432\n    database: mcidentity\n    username: mcidentity\n    password: mcidentity\n"
                + "  mongodb:\n    uri: " + mongoUri + "\n    database: mcidentity\n";
    }

    /** Runs SQL on the backend's own database, or a few fixed steps on MongoDB; returns a count. */
    private long direct(Harness harness, String sql, Object... params) throws Exception {
        if (type.equals("sqlite")) {
            Object result = harness.sqlite(sql, params);
            // harness.sqlite gives null when there is no result, which counts as 0; any other
            // result is a Number widened to long.
            return result == null ? 0 : ((Number) result).longValue();
        }
        if (type.equals("mongodb")) {
            try (MongoClient client = MongoClients.create(mongoUri)) {
                // MongoDB has no SQL, so only the two statements this test sends are mapped: the
                // stone rune insert, and otherwise a log count by action type that ignores the SQL
                // text.
                if (sql.startsWith("INSERT INTO runes")) {
                    client.getDatabase("mcidentity").getCollection("runes").insertOne(new Document("system_code", "stone").append("display_name", "Stone"));
                    return 1;
                }
                // Counts documents in the logs collection whose action_type equals params[0].
                return client.getDatabase("mcidentity").getCollection("logs").countDocuments(Filters.eq("action_type", params[0]));
            }
        }
        try (Connection connection = DriverManager.getConnection(POSTGRES_URL, "mcidentity", "mcidentity");
             var statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i], java.sql.Types.OTHER);
            }
            // execute returns false for an insert or update, which gives its row count; a query
            // instead returns the first column of its first row, such as a COUNT(*).
            if (!statement.execute()) {
                return statement.getUpdateCount();
            }
            try (ResultSet rows = statement.getResultSet()) {
                rows.next();
                return rows.getLong(1);
            }
        }
    }

    private void reset() throws Exception {
        if (type.equals("postgresql")) {
            try (Connection connection = DriverManager.getConnection(POSTGRES_URL, "mcidentity", "mcidentity");
                 Statement statement = connection.createStatement()) {
                // Dropping and recreating the public schema removes every table from earlier runs,
                // so each run starts on an empty database.
                statement.execute("DROP SCHEMA public CASCADE");
                statement.execute("CREATE SCHEMA public");
            }
        } else if (type.equals("mongodb")) {
            mongoServer = new MongoServer(new MemoryBackend().version(ServerVersion.MONGO_5_0));
            // Port 0 binds a free port, and the URI is built from the port actually bound.
            mongoServer.bind("localhost", 0);
            mongoUri = "mongodb://localhost:" + mongoServer.getLocalAddress().getPort();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "postgresql", "mongodb"})
    void providerKeepsItsContract(String backend) throws Exception {
        type = backend;
        reset();
        // Built after reset, so the plugin connects to the emptied backend.
        Harness harness = new Harness(folder, config());
        MCIdentityProvider provider = MCIdentityProvider.instance;
        // Codes are stored in lower case, so Miner becomes miner and FIREBALL becomes fireball;
        // display names keep their case.
        provider.createProfession("Miner", "Miner").join();
        provider.createAbility("FIREBALL", "Fireball", AbilityType.ACTIVE, true).join();
        provider.createAbility("guard", "Guard", AbilityType.PASSIVE, false).join();
        // tanker exists without being created here, so two professions are listed; sorting removes
        // any backend-specific order.
        assertEquals(List.of("miner", "tanker"), provider.getProfessions().join().stream().map(Profession::getSystemCode).sorted().toList());
        Ability fireball = provider.getAbilities().join().stream().filter(a -> a.getSystemCode().equals("fireball")).findFirst().orElseThrow();
        assertEquals(List.of("Fireball", AbilityType.ACTIVE, true), List.of(fireball.getDisplayName(), fireball.getAbilityType(), fireball.isGlobal()));

        UUID uuid = UUID.randomUUID();
        // The key's profession is miner; properties(3, "head") gives level 3, exp 5 and 2 stat
        // points; stats(10) gives 10 to 17.
        provider.createIdentity(key(uuid), properties(3, "head"), stats(10)).join();
        assertEquals("miner", provider.getIdentityKey(uuid).join().orElseThrow().getProfessionCode());
        assertTrue(provider.getProfessions().join().stream().anyMatch(p -> p.getDisplayName().equals("Miner")));
        IdentityProperties readProperties = provider.getProperties(uuid).join().orElseThrow();
        assertEquals(List.of(3, 5, 2, "head", "model"), List.of(readProperties.getLevel(), readProperties.getExp(),
                readProperties.getStatPoints(), readProperties.getHeadText(), readProperties.getModel()));
        assertEquals(List.of(10, 11, 12, 13, 14, 15, 16, 17), values(provider.getStats(uuid).join().orElseThrow()));

        // A slot takes an ability by any case of its code and stores the lower-case code.
        provider.setEquippedAbility(uuid, 1, "Fireball").join();
        provider.setEquippedAbility(uuid, 2, "guard").join();
        assertEquals(Map.of(1, "fireball", 2, "guard"), provider.getEquippedAbilities(uuid).join());
        provider.setEquippedAbility(uuid, 3, "fireball").join();
        // SQLite's INSERT OR REPLACE moves the ability; PostgreSQL's unique (identity, ability) refuses
        // it; MongoDB keeps one field per slot and allows it twice.
        Map<Integer, String> moved = switch (type) {
            case "sqlite" -> Map.of(2, "guard", 3, "fireball");
            case "postgresql" -> Map.of(1, "fireball", 2, "guard");
            default -> Map.of(1, "fireball", 2, "guard", 3, "fireball");
        };
        assertEquals(moved, provider.getEquippedAbilities(uuid).join());
        // Passing null clears the slot.
        provider.setEquippedAbility(uuid, 2, null).join();
        assertTrue(!provider.getEquippedAbilities(uuid).join().containsKey(2));

        direct(harness, "INSERT INTO runes (system_code, display_name) VALUES ('stone', 'Stone')");
        provider.setRune(uuid, 1, "stone").join();
        // STONE matches the stone rune; clearing slot 1 then leaves only slot 2.
        provider.setRune(uuid, 2, "STONE").join();
        provider.setRune(uuid, 1, null).join();
        assertEquals(Map.of(2, "stone"), provider.getRunes(uuid).join());

        // Strength goes from 12 to 17, and the lookup ignores case; charisma is not a stat and
        // changes nothing, as the unchanged list shows.
        provider.addStat(uuid, "Strength", 5).join();
        provider.addStat(uuid, "charisma", 5).join();
        assertEquals(17, provider.getStat(uuid, "STRENGTH").join());
        assertEquals(List.of(10, 11, 17, 13, 14, 15, 16, 17), values(provider.getStats(uuid).join().orElseThrow()));

        UUID playerUuid = UUID.randomUUID();
        // The third argument is stored as the session's content key.
        provider.setActiveIdentity(playerUuid, uuid, "content").join();
        assertEquals(uuid, provider.getActiveIdentity(playerUuid).join().orElseThrow());
        assertEquals("content", provider.getSession(playerUuid).join().orElseThrow().getContentKey());
        // properties(4, null) raises the level to 4. These updates must reach the active player's
        // cached session as well as the database.
        provider.updateProperties(uuid, properties(4, null)).join();
        provider.updateStats(uuid, stats(20)).join();
        assertEquals(4, provider.getProperties(uuid).join().orElseThrow().getLevel());
        assertEquals(4, MCIdentityManager.getSession(playerUuid).orElseThrow().properties().getLevel());
        assertEquals(values(stats(20)), values(MCIdentityManager.getSession(playerUuid).orElseThrow().stats()));
        assertEquals(values(stats(20)), values(provider.getStats(uuid).join().orElseThrow()));

        provider.logAction(playerUuid, uuid, ActionType.ADMIN_REMOVE).join();
        // One ADMIN_REMOVE row is expected; on MongoDB, the SQL is ignored and the logs collection
        // is counted instead.
        assertEquals(1, direct(harness, "SELECT COUNT(*) FROM identity_logs WHERE action_type = ?", "ADMIN_REMOVE"));
        // A null identity and content end the session both in the database and in the cache.
        provider.setActiveIdentity(playerUuid, null, null).join();
        assertTrue(provider.getActiveIdentity(playerUuid).join().isEmpty());
        assertTrue(provider.getSession(playerUuid).join().isEmpty());
        assertTrue(MCIdentityManager.getSession(playerUuid).isEmpty());
        // The first server is closed before the second one opens the same folder and backend.
        harness.close();

        // A second start keeps the data, and the plugin's own jobs run on it.
        try (Harness again = new Harness(folder, config())) {
            // Level 4 from the update survives the restart, and only tanker and miner are listed.
            assertEquals(4, MCIdentityProvider.instance.getProperties(uuid).join().orElseThrow().getLevel());
            assertEquals(2, MCIdentityProvider.instance.getProfessions().join().size());
            List<IdentityCreationEvent> created = new CopyOnWriteArrayList<>();
            // The listener records each IdentityCreationEvent the plugin fires.
            again.server.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void onCreate(IdentityCreationEvent event) {
                    created.add(event);
                }
            }, again.plugin);

            Player player = again.join("Alex", true);
            // harness.key gives the player a tanker key. Right-clicking equips it, and the first
            // use fires one creation event at level 1 with 100 energy.
            UUID keyUuid = UUID.fromString(again.tag(again.key(player, "tanker"), "identity_uuid"));
            again.server.rightClick(player);
            assertEquals(keyUuid, MCIdentityManager.getSession(player.getUniqueId()).orElseThrow().identityUuid());
            assertTrue(again.run(player, "/identity check").contains("UUID: " + keyUuid));
            assertEquals(1, created.size());
            assertEquals(keyUuid, created.get(0).getIdentityKey().getUniqueId());
            assertEquals(1, created.get(0).getProperties().getLevel());
            assertEquals(100, created.get(0).getStats().getEnergy());

            // unuse returns the tanker key to slot 0, so the random key lands in slot 1, which is
            // selected before the right-click.
            again.run(player, "/identity unuse");
            again.run(player, "/identity get random");
            UUID randomUuid = UUID.fromString(again.tag(player.getInventory().getItem(1), "identity_uuid"));
            player.getInventory().setHeldItemSlot(1);
            again.server.rightClick(player);
            // Equipping the random key also fires a creation event, the second one, carrying the
            // key's UUID.
            assertEquals(randomUuid, created.get(1).getIdentityKey().getUniqueId());
            // Only this run's unuse is logged as UNEQUIP, since the first run never unequipped.
            assertEquals(1, direct(again, "SELECT COUNT(*) FROM identity_logs WHERE action_type = ?", "UNEQUIP"));
        }
    }

    private static IdentityKey key(UUID uuid) {
        // Every key made here has the profession miner, which is created at the start of the test.
        return new IdentityKey() {
            @Override public UUID getUniqueId() { return uuid; }
            @Override public String getProfessionCode() { return "miner"; }
        };
    }

    private static IdentityProperties properties(int level, String head) {
        // Only the level and head text vary; exp 5, 2 stat points and model "model" are fixed, as
        // the assertions expect.
        return new IdentityProperties() {
            @Override public int getLevel() { return level; }
            @Override public int getExp() { return 5; }
            @Override public int getStatPoints() { return 2; }
            @Override public String getHeadText() { return head; }
            @Override public String getModel() { return "model"; }
        };
    }

    /** Stats first, first + 1, ... in the order energy to resilience. */
    private static IdentityStats stats(int first) {
        return new IdentityStats() {
            @Override public int getEnergy() { return first; }
            @Override public int getHealth() { return first + 1; }
            @Override public int getStrength() { return first + 2; }
            @Override public int getDefense() { return first + 3; }
            @Override public int getWisdom() { return first + 4; }
            @Override public int getLuck() { return first + 5; }
            @Override public int getAgility() { return first + 6; }
            @Override public int getResilience() { return first + 7; }
        };
    }

    /**
     * Returns the eight stats in energy-to-resilience order, so stats from different objects can
     * be compared as lists; the anonymous stats classes have no equals.
     */
    private static List<Integer> values(IdentityStats stats) {
        return List.of(stats.getEnergy(), stats.getHealth(), stats.getStrength(), stats.getDefense(),
                stats.getWisdom(), stats.getLuck(), stats.getAgility(), stats.getResilience());
    }
}
