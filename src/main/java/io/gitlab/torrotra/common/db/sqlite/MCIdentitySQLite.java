/*
 * Stores game identities in a SQLite file through a HikariCP connection pool. The data covers
 * catalogs of professions, abilities and runes, per-identity keys, properties, stats, slotted
 * abilities and runes, player sessions and an action log. Every public method wraps its JDBC work
 * in CompletableFuture.runAsync or supplyAsync without an executor, so it runs on the common
 * fork-join pool and the caller gets a future. Each call borrows its own connection and closes it
 * before finishing, and initializeSchema must have completed before other methods touch the
 * tables. Most methods print a SQLException and complete normally with an empty or default result;
 * createIdentity and getIdentityKey fail the future instead.
 */
package io.gitlab.torrotra.common.db.sqlite;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import io.gitlab.torrotra.api.db.IMCIdentityDB;
import io.gitlab.torrotra.api.model.Ability;
import io.gitlab.torrotra.api.model.AbilityType;
import io.gitlab.torrotra.api.model.ActionType;
import io.gitlab.torrotra.api.model.IdentityKey;
import io.gitlab.torrotra.api.model.IdentityProperties;
import io.gitlab.torrotra.api.model.IdentitySession;
import io.gitlab.torrotra.api.model.IdentityStats;
import io.gitlab.torrotra.api.model.Profession;
import io.gitlab.torrotra.api.model.Rune;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Base: Implementação SQLite independente de plataforma para o sistema de identidades.
 * Utiliza HikariCP para o pool de conexões.
 */
public abstract class MCIdentitySQLite implements IMCIdentityDB {

    /**
     * Created once in the constructor and shared by every call; only getConnection and shutdown
     * use it directly.
     */
    private final HikariDataSource dataSource;

    /**
     * dbPath is appended unchanged to the jdbc:sqlite: prefix, so a relative path such as
     * data/identities.db is resolved by the driver against the working directory. The pool is
     * built eagerly here, so a bad driver class or URL shows up as an exception from the
     * constructor rather than on first use.
     */
    public MCIdentitySQLite(String dbPath) {
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl("jdbc:sqlite:" + dbPath);
        config.setDriverClassName("org.sqlite.JDBC");
        // Up to ten connections can be open on the same file at once, one for each async task
        // running concurrently.
        config.setMaximumPoolSize(10);
        // Hikari uses this query to check that a connection is still usable.
        config.setConnectionTestQuery("SELECT 1");
        config.setPoolName("MCIdentitySQLitePool");

        // Cache de prepared statements
        config.addDataSourceProperty("cachePrepStmts", "true");
        config.addDataSourceProperty("prepStmtCacheSize", "250");
        config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");

        this.dataSource = new HikariDataSource(config);
    }

    /**
     * Each caller must close the returned connection, which every method here does with
     * try-with-resources; closing gives it back to the pool.
     */
    protected Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    @Override
    public void shutdown() {
        // The isClosed check makes a second call do nothing. Once the pool is closed,
        // getConnection throws, so any later call either prints or propagates that SQLException.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }

    @Override
    public CompletableFuture<Void> initializeSchema() {
        // Runs the whole schema on one pooled connection in autocommit mode, so each CREATE
        // commits on its own.
        return CompletableFuture.runAsync(() -> {
            // Catalog tables come first, then identity_keys, then the tables that reference it,
            // following the foreign keys. Every statement uses IF NOT EXISTS, so rerunning this on
            // an existing file changes nothing, and a table that already exists keeps its old
            // columns. identity_abilities allows one ability per slot and each ability in only one
            // slot per identity, while identity_runes only limits each slot to one rune. The
            // archived_ tables declare no foreign keys.
            String[] schema = {
                    "CREATE TABLE IF NOT EXISTS professions (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "system_code VARCHAR(255) UNIQUE NOT NULL, " +
                            "display_name VARCHAR(255) NOT NULL" +
                            ")",

                    "CREATE TABLE IF NOT EXISTS abilities (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "system_code VARCHAR(255) UNIQUE NOT NULL, " +
                            "display_name VARCHAR(255) NOT NULL, " +
                            "ability_type VARCHAR(50) NOT NULL, " +
                            "is_global BOOLEAN DEFAULT 0" +
                            ")",

                    "CREATE TABLE IF NOT EXISTS runes (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "system_code VARCHAR(255) UNIQUE NOT NULL, " +
                            "display_name VARCHAR(255) NOT NULL" +
                            ")",

                    "CREATE TABLE IF NOT EXISTS identity_keys (" +
                            "uuid VARCHAR(36) PRIMARY KEY, " +
                            "profession_id INT NOT NULL, " +
                            "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                            "FOREIGN KEY (profession_id) REFERENCES professions(id)" +
                            ")",

                    "CREATE TABLE IF NOT EXISTS identity_properties (" +
                            "identity_uuid VARCHAR(36) PRIMARY KEY, " +
                            "current_level INT DEFAULT 1, " +
                            "exp INT DEFAULT 0, " +
                            "stat_points INT DEFAULT 0, " +
                            "head_text TEXT DEFAULT NULL, " +
                            "model VARCHAR(255) DEFAULT NULL, " +
                            "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                            "FOREIGN KEY (identity_uuid) REFERENCES identity_keys(uuid) ON DELETE CASCADE" +
                            ")",

                    "CREATE TABLE IF NOT EXISTS identity_stats (" +
                            "identity_uuid VARCHAR(36) PRIMARY KEY, " +
                            "energy INT DEFAULT 100, " +
                            "health INT DEFAULT 20, " +
                            "strength INT DEFAULT 0, " +
                            "defense INT DEFAULT 0, " +
                            "wisdom INT DEFAULT 0, " +
                            "luck INT DEFAULT 0, " +
                            "agility INT DEFAULT 0, " +
                            "resilience INT DEFAULT 0, " +
                            "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                            "FOREIGN KEY (identity_uuid) REFERENCES identity_keys(uuid) ON DELETE CASCADE" +
                            ")",

                    "CREATE TABLE IF NOT EXISTS identity_abilities (" +
                            "identity_uuid VARCHAR(36) NOT NULL, " +
                            "ability_id INT NOT NULL, " +
                            "slot_number INT NOT NULL, " +
                            "custom_hotkey VARCHAR(50), " +
                            "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                            "PRIMARY KEY (identity_uuid, ability_id, slot_number), " +
                            "UNIQUE (identity_uuid, slot_number), " +
                            "UNIQUE (identity_uuid, ability_id), " +
                            "FOREIGN KEY (identity_uuid) REFERENCES identity_keys(uuid) ON DELETE CASCADE, " +
                            "FOREIGN KEY (ability_id) REFERENCES abilities(id)" +
                            ")",

                    "CREATE TABLE IF NOT EXISTS identity_runes (" +
                            "identity_uuid VARCHAR(36) NOT NULL, " +
                            "rune_id INT NOT NULL, " +
                            "slot_number INT NOT NULL, " +
                            "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                            "PRIMARY KEY (identity_uuid, rune_id, slot_number), " +
                            "UNIQUE (identity_uuid, slot_number), " +
                            "FOREIGN KEY (identity_uuid) REFERENCES identity_keys(uuid) ON DELETE CASCADE, " +
                            "FOREIGN KEY (rune_id) REFERENCES runes(id)" +
                            ")",

                    "CREATE TABLE IF NOT EXISTS identity_sessions (" +
                            "player_uuid VARCHAR(36) PRIMARY KEY, " +
                            "identity_uuid VARCHAR(36) UNIQUE, " +
                            "content_key TEXT, " +
                            "equipped_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                            "FOREIGN KEY (identity_uuid) REFERENCES identity_keys(uuid) ON DELETE CASCADE" +
                            ")",

                    "CREATE TABLE IF NOT EXISTS identity_logs (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "player_uuid VARCHAR(36) NOT NULL, " +
                            "identity_uuid VARCHAR(36) NOT NULL, " +
                            "action_type VARCHAR(50) NOT NULL, " +
                            "action_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                            "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                            "FOREIGN KEY (identity_uuid) REFERENCES identity_keys(uuid) ON DELETE CASCADE" +
                            ")",

                    "CREATE TABLE IF NOT EXISTS archived_identity_keys (uuid VARCHAR(36) PRIMARY KEY, profession_id INT NOT NULL, archived_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)",
                    "CREATE TABLE IF NOT EXISTS archived_identity_properties (identity_uuid VARCHAR(36) PRIMARY KEY, current_level INT, exp INT, stat_points INT, head_text TEXT, model VARCHAR(255), archived_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)",
                    "CREATE TABLE IF NOT EXISTS archived_identity_stats (identity_uuid VARCHAR(36) PRIMARY KEY, energy INT, health INT, strength INT, defense INT, wisdom INT, luck INT, agility INT, resilience INT, archived_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)",
                    "CREATE TABLE IF NOT EXISTS archived_identity_abilities (identity_uuid VARCHAR(36), ability_id INT, slot_number INT, custom_hotkey VARCHAR(50), archived_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY (identity_uuid, ability_id, slot_number))",
                    "CREATE TABLE IF NOT EXISTS archived_identity_runes (identity_uuid VARCHAR(36), rune_id INT, slot_number INT, archived_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY (identity_uuid, rune_id, slot_number))",
                    "CREATE TABLE IF NOT EXISTS archived_identity_logs (id INTEGER PRIMARY KEY AUTOINCREMENT, player_uuid VARCHAR(36), identity_uuid VARCHAR(36), action_type VARCHAR(50), action_time TIMESTAMP, archived_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)"
            };

            try (Connection conn = getConnection()) {
                for (String sql : schema) {
                    // A failing statement is printed and the loop moves on to the next table. The
                    // future still completes normally, so a caller cannot tell from it that a
                    // table was not created.
                    try (PreparedStatement ps = conn.prepareStatement(sql)) {
                        ps.executeUpdate();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * INSERT OR IGNORE keys on the UNIQUE system_code. Calling this with ("miner", "Miner") and
     * then with ("miner", "Digger") leaves "Miner" stored, because the second row is skipped.
     */
    @Override
    public CompletableFuture<Void> createProfession(String systemCode, String displayName) {
        return CompletableFuture.runAsync(() -> {
            String sql = "INSERT OR IGNORE INTO professions (system_code, display_name) VALUES (?, ?)";
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, systemCode);
                ps.setString(2, displayName);
                ps.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Uses the same ignore-on-conflict rule as createProfession. The type is stored by its enum
     * name, which getAbilities turns back with AbilityType.valueOf. A null type throws
     * NullPointerException inside the task, which fails the future because only SQLException is
     * caught.
     */
    @Override
    public CompletableFuture<Void> createAbility(String systemCode, String displayName, AbilityType type, boolean isGlobal) {
        return CompletableFuture.runAsync(() -> {
            String sql = "INSERT OR IGNORE INTO abilities (system_code, display_name, ability_type, is_global) VALUES (?, ?, ?, ?)";
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, systemCode);
                ps.setString(2, displayName);
                ps.setString(3, type.name());
                ps.setBoolean(4, isGlobal);
                ps.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Reads the whole table into anonymous Profession objects that capture the two strings, so
     * they stay usable after the connection is closed. The order is whatever SQLite returns, since
     * there is no ORDER BY. On an error, the rows read so far are returned, possibly none.
     */
    @Override
    public CompletableFuture<Collection<Profession>> getProfessions() {
        return CompletableFuture.supplyAsync(() -> {
            List<Profession> professions = new ArrayList<>();
            String sql = "SELECT system_code, display_name FROM professions";
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String code = rs.getString("system_code");
                    String name = rs.getString("display_name");
                    professions.add(new Profession() {
                        @Override public String getSystemCode() { return code; }
                        @Override public String getDisplayName() { return name; }
                    });
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return professions;
        });
    }

    /**
     * Builds Ability objects in the same way as getProfessions. An ability_type text that is not
     * an AbilityType constant makes valueOf throw IllegalArgumentException, which is not caught
     * and fails the whole future. is_global is read with getBoolean, so 0 gives false and any
     * other number gives true.
     */
    @Override
    public CompletableFuture<Collection<Ability>> getAbilities() {
        return CompletableFuture.supplyAsync(() -> {
            List<Ability> abilities = new ArrayList<>();
            String sql = "SELECT system_code, display_name, ability_type, is_global FROM abilities";
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String code = rs.getString("system_code");
                    String name = rs.getString("display_name");
                    AbilityType type = AbilityType.valueOf(rs.getString("ability_type"));
                    boolean global = rs.getBoolean("is_global");
                    abilities.add(new Ability() {
                        @Override public String getSystemCode() { return code; }
                        @Override public String getDisplayName() { return name; }
                        @Override public AbilityType getAbilityType() { return type; }
                        @Override public boolean isGlobal() { return global; }
                    });
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return abilities;
        });
    }

    /**
     * Reads the runes catalog with the same pattern as getProfessions. The getRunes(UUID) overload
     * further down instead returns one identity's rune slots.
     */
    @Override
    public CompletableFuture<Collection<Rune>> getRunes() {
        return CompletableFuture.supplyAsync(() -> {
            List<Rune> runes = new ArrayList<>();
            String sql = "SELECT system_code, display_name FROM runes";
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String code = rs.getString("system_code");
                    String name = rs.getString("display_name");
                    runes.add(new Rune() {
                        @Override public String getSystemCode() { return code; }
                        @Override public String getDisplayName() { return name; }
                    });
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return runes;
        });
    }

    /**
     * Writes one identity's rows in a single transaction: its profession if missing, then its key,
     * properties and stats. With autoCommit off, a failure at any step rolls back the rows already
     * written, so no key is left without its properties or stats.
     */
    @Override
    public CompletableFuture<Void> createIdentity(IdentityKey key, IdentityProperties properties, IdentityStats stats) {
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = getConnection()) {
                conn.setAutoCommit(false);
                try {
                    // Ensure Profession
                    String sqlEnsureProf = "INSERT OR IGNORE INTO professions (system_code, display_name) VALUES (?, ?)";
                    try(PreparedStatement ps = conn.prepareStatement(sqlEnsureProf)) {
                        ps.setString(1, key.getProfessionCode());
                        ps.setString(2, key.getProfessionCode());
                        ps.executeUpdate();
                    }

                    // The profession id is looked up by code inside the insert itself. A uuid that
                    // already exists violates the primary key and throws, which rolls back the
                    // whole transaction.
                    String sqlKey = "INSERT INTO identity_keys (uuid, profession_id) VALUES (?, (SELECT id FROM professions WHERE system_code = ?))";
                    try(PreparedStatement ps = conn.prepareStatement(sqlKey)) {
                        ps.setString(1, key.getUniqueId().toString());
                        ps.setString(2, key.getProfessionCode());
                        ps.executeUpdate();
                    }

                    // head_text and model come straight from the properties object and may be
                    // null.
                    String sqlProps = "INSERT INTO identity_properties (identity_uuid, current_level, exp, stat_points, head_text, model) VALUES (?, ?, ?, ?, ?, ?)";
                    try(PreparedStatement ps = conn.prepareStatement(sqlProps)) {
                        ps.setString(1, key.getUniqueId().toString());
                        ps.setInt(2, properties.getLevel());
                        ps.setInt(3, properties.getExp());
                        ps.setInt(4, properties.getStatPoints());
                        ps.setString(5, properties.getHeadText());
                        ps.setString(6, properties.getModel());
                        ps.executeUpdate();
                    }

                    String sqlStats = "INSERT INTO identity_stats (identity_uuid, energy, health, strength, defense, wisdom, luck, agility, resilience) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
                    try(PreparedStatement ps = conn.prepareStatement(sqlStats)) {
                        ps.setString(1, key.getUniqueId().toString());
                        ps.setInt(2, stats.getEnergy());
                        ps.setInt(3, stats.getHealth());
                        ps.setInt(4, stats.getStrength());
                        ps.setInt(5, stats.getDefense());
                        ps.setInt(6, stats.getWisdom());
                        ps.setInt(7, stats.getLuck());
                        ps.setInt(8, stats.getAgility());
                        ps.setInt(9, stats.getResilience());
                        ps.executeUpdate();
                    }

                    // Reached only when all four inserts have succeeded; nothing is visible to
                    // other connections before this point.
                    conn.commit();
                } catch (SQLException e) {
                    // Undoes whichever of the four inserts already ran before the error
                    // propagates.
                    conn.rollback();
                    // Rethrown so the outer catch fails the returned future.
                    throw e;
                }
            } catch (SQLException e) {
                // The future completes exceptionally with the SQLException as its cause. This also
                // covers a failure in getConnection or in the rollback itself.
                throw new CompletionException(e);
            }
        });
    }

    /**
     * Finds the key only when the identity row exists and its profession row is found through the
     * join; professionCode is that profession's system_code, and the returned UUID is the argument
     * itself. No matching row gives Optional.empty(), while a database error fails the future with
     * CompletionException.
     */
    @Override
    public CompletableFuture<Optional<IdentityKey>> getIdentityKey(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            String sql = "SELECT p.system_code as profession FROM identity_keys k JOIN professions p ON k.profession_id = p.id WHERE k.uuid = ?";
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        String profession = rs.getString("profession");
                        return Optional.<IdentityKey>of(new IdentityKey() {
                            @Override public UUID getUniqueId() { return uuid; }
                            @Override public String getProfessionCode() { return profession; }
                        });
                    }
                }
            } catch (SQLException e) {
                throw new CompletionException(e);
            }
            return Optional.empty();
        });
    }

    /**
     * identity_uuid is the primary key, so at most one row matches. A missing row and a database
     * error both come back as Optional.empty(), with the error only printed. getInt returns 0 for
     * a NULL column, so a stored NULL level reads as 0, not as the column default of 1.
     */
    @Override
    public CompletableFuture<Optional<IdentityProperties>> getProperties(UUID identityUuid) {
        return CompletableFuture.supplyAsync(() -> {
            String sql = "SELECT current_level, exp, stat_points, head_text, model FROM identity_properties WHERE identity_uuid = ?";
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, identityUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        int level = rs.getInt("current_level");
                        int exp = rs.getInt("exp");
                        int points = rs.getInt("stat_points");
                        String head = rs.getString("head_text");
                        String model = rs.getString("model");
                        return Optional.<IdentityProperties>of(new IdentityProperties() {
                            @Override public int getLevel() { return level; }
                            @Override public int getExp() { return exp; }
                            @Override public int getStatPoints() { return points; }
                            @Override public String getHeadText() { return head; }
                            @Override public String getModel() { return model; }
                        });
                    }
                }
            } catch(SQLException e) { e.printStackTrace(); }
            return Optional.empty();
        });
    }

    /**
     * Uses the same lookup as getProperties for the eight stat columns. NULL values read as 0, and
     * an error gives Optional.empty().
     */
    @Override
    public CompletableFuture<Optional<IdentityStats>> getStats(UUID identityUuid) {
        return CompletableFuture.supplyAsync(() -> {
            String sql = "SELECT energy, health, strength, defense, wisdom, luck, agility, resilience FROM identity_stats WHERE identity_uuid = ?";
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, identityUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        int energy = rs.getInt("energy");
                        int health = rs.getInt("health");
                        int strength = rs.getInt("strength");
                        int defense = rs.getInt("defense");
                        int wisdom = rs.getInt("wisdom");
                        int luck = rs.getInt("luck");
                        int agility = rs.getInt("agility");
                        int resilience = rs.getInt("resilience");
                        return Optional.<IdentityStats>of(new IdentityStats() {
                            @Override public int getEnergy() { return energy; }
                            @Override public int getHealth() { return health; }
                            @Override public int getStrength() { return strength; }
                            @Override public int getDefense() { return defense; }
                            @Override public int getWisdom() { return wisdom; }
                            @Override public int getLuck() { return luck; }
                            @Override public int getAgility() { return agility; }
                            @Override public int getResilience() { return resilience; }
                        });
                    }
                }
            } catch(SQLException e) { e.printStackTrace(); }
            return Optional.empty();
        });
    }

    /**
     * Returns 0 in three cases that look the same to the caller: a name outside isValidStatKey, no
     * row for the identity, or a printed SQL error.
     */
    @Override
    public CompletableFuture<Integer> getStat(UUID identityUuid, String statKey) {
        return CompletableFuture.supplyAsync(() -> {
            // This check has to run before the query is built, because statKey is concatenated
            // into the SQL text rather than bound. "luck" gives SELECT luck FROM identity_stats
            // ..., and any name that is not accepted never reaches the database.
            if (!isValidStatKey(statKey)) return 0;
            String sql = "SELECT " + statKey + " FROM identity_stats WHERE identity_uuid = ?";
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, identityUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    // Reading by statKey works because the select list holds exactly that one
                    // column.
                    if (rs.next()) return rs.getInt(statKey);
                }
            } catch(SQLException e) { e.printStackTrace(); }
            return 0;
        });
    }

    /**
     * Returns a map from slot number to ability code. For example, slots 1 and 3 filled gives
     * {1=fireball, 3=dash}, and empty slots are simply absent. UNIQUE (identity_uuid, slot_number)
     * means no slot key is put twice. No rows, or an error, gives an empty map.
     */
    @Override
    public CompletableFuture<Map<Integer, String>> getEquippedAbilities(UUID identityUuid) {
        return CompletableFuture.supplyAsync(() -> {
            String sql = "SELECT a.system_code, ia.slot_number FROM identity_abilities ia JOIN abilities a ON ia.ability_id = a.id WHERE ia.identity_uuid = ?";
            Map<Integer, String> abilities = new HashMap<>();
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, identityUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) abilities.put(rs.getInt("slot_number"), rs.getString("system_code"));
                }
            } catch(SQLException e) { e.printStackTrace(); }
            return abilities;
        });
    }

    /**
     * A null abilityCode clears the slot; any other code places that ability in the slot.
     */
    @Override
    public CompletableFuture<Void> setEquippedAbility(UUID identityUuid, int slot, String abilityCode) {
        return CompletableFuture.runAsync(() -> {
            if (abilityCode == null) {
                String sql = "DELETE FROM identity_abilities WHERE identity_uuid = ? AND slot_number = ?";
                try (Connection conn = getConnection();
                     PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, identityUuid.toString());
                    ps.setInt(2, slot);
                    ps.executeUpdate();
                } catch(SQLException e) { e.printStackTrace(); }
            } else {
                // INSERT OR REPLACE first deletes every row that clashes on either unique pair. If
                // "dash" is in slot 2 and is set into slot 5, the slot 2 row is removed so the
                // ability moves, and whatever held slot 5 is removed too. The new row has
                // custom_hotkey NULL and a fresh updated_at. An unknown code makes the subquery
                // NULL, which the NOT NULL ability_id rejects, and that error is printed.
                String sql = "INSERT OR REPLACE INTO identity_abilities (identity_uuid, ability_id, slot_number) VALUES (?, (SELECT id FROM abilities WHERE system_code = ?), ?)";
                try (Connection conn = getConnection();
                     PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, identityUuid.toString());
                    ps.setString(2, abilityCode);
                    ps.setInt(3, slot);
                    ps.executeUpdate();
                } catch(SQLException e) { e.printStackTrace(); }
            }
        });
    }

    /**
     * Builds a slot-to-rune-code map the same way as getEquippedAbilities. One rune may appear
     * under several slots, since identity_runes only makes slots unique.
     */
    @Override
    public CompletableFuture<Map<Integer, String>> getRunes(UUID identityUuid) {
        return CompletableFuture.supplyAsync(() -> {
            String sql = "SELECT r.system_code, ir.slot_number FROM identity_runes ir JOIN runes r ON ir.rune_id = r.id WHERE ir.identity_uuid = ?";
            Map<Integer, String> runes = new HashMap<>();
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, identityUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) runes.put(rs.getInt("slot_number"), rs.getString("system_code"));
                }
            } catch(SQLException e) { e.printStackTrace(); }
            return runes;
        });
    }

    /**
     * A null runeCode clears the slot; any other code places that rune in the slot.
     */
    @Override
    public CompletableFuture<Void> setRune(UUID identityUuid, int slot, String runeCode) {
        return CompletableFuture.runAsync(() -> {
            if (runeCode == null) {
                String sql = "DELETE FROM identity_runes WHERE identity_uuid = ? AND slot_number = ?";
                try (Connection conn = getConnection();
                     PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, identityUuid.toString());
                    ps.setInt(2, slot);
                    ps.executeUpdate();
                } catch(SQLException e) { e.printStackTrace(); }
            } else {
                // Here the replace conflicts only on the slot. Setting a rune into slot 3
                // overwrites slot 3 but leaves the same rune in any other slot untouched. An
                // unknown code gives a NULL rune_id, which NOT NULL rejects, and that error is
                // printed.
                String sql = "INSERT OR REPLACE INTO identity_runes (identity_uuid, rune_id, slot_number) VALUES (?, (SELECT id FROM runes WHERE system_code = ?), ?)";
                try (Connection conn = getConnection();
                     PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, identityUuid.toString());
                    ps.setString(2, runeCode);
                    ps.setInt(3, slot);
                    ps.executeUpdate();
                } catch(SQLException e) { e.printStackTrace(); }
            }
        });
    }

    /**
     * Returns Optional.empty() when there is no session row, when identity_uuid is NULL, or after
     * a printed error. A stored value that is not a valid UUID makes UUID.fromString throw
     * IllegalArgumentException, which fails the future.
     */
    @Override
    public CompletableFuture<Optional<UUID>> getActiveIdentity(UUID playerUuid) {
        return CompletableFuture.supplyAsync(() -> {
            String sql = "SELECT identity_uuid FROM identity_sessions WHERE player_uuid = ?";
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, playerUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        String id = rs.getString("identity_uuid");
                        // The column is nullable, and UUID.fromString cannot take null, so NULL is
                        // mapped to empty here.
                        return id != null ? Optional.of(UUID.fromString(id)) : Optional.<UUID>empty();
                    }
                }
            } catch(SQLException e) { e.printStackTrace(); }
            return Optional.empty();
        });
    }

    /**
     * Reads the same row as getActiveIdentity plus content_key, which may be null in the returned
     * session.
     */
    @Override
    public CompletableFuture<Optional<IdentitySession>> getSession(UUID playerUuid) {
        return CompletableFuture.supplyAsync(() -> {
            String sql = "SELECT identity_uuid, content_key FROM identity_sessions WHERE player_uuid = ?";
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, playerUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        String idStr = rs.getString("identity_uuid");
                        if (idStr == null) {
                            // A row whose identity is NULL is reported the same way as a missing
                            // session.
                            return Optional.<IdentitySession>empty();
                        }
                        UUID identityUuid = UUID.fromString(idStr);
                        String contentKey = rs.getString("content_key");
                        return Optional.<IdentitySession>of(new IdentitySession() {
                            @Override public UUID getPlayerUniqueId() { return playerUuid; }
                            @Override public UUID getIdentityUniqueId() { return identityUuid; }
                            @Override public String getContentKey() { return contentKey; }
                        });
                    }
                }
            } catch(SQLException e) { e.printStackTrace(); }
            return Optional.<IdentitySession>empty();
        });
    }

    /**
     * A null identityUuid ends the player's session by deleting the row; otherwise the session is
     * written with INSERT OR REPLACE.
     */
    @Override
    public CompletableFuture<Void> setActiveIdentity(UUID playerUuid, UUID identityUuid, String contentKey) {
        return CompletableFuture.runAsync(() -> {
            if (identityUuid == null) {
                String sql = "DELETE FROM identity_sessions WHERE player_uuid = ?";
                try (Connection conn = getConnection();
                     PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, playerUuid.toString());
                    ps.executeUpdate();
                } catch(SQLException e) { e.printStackTrace(); }
            } else {
                // identity_uuid is UNIQUE besides player_uuid being the key, so this can remove
                // another player's row. If player A holds identity X and player B is then set to
                // X, A's session row is deleted, leaving each identity active for at most one
                // player. equipped_at is reset on every call because the row is reinserted.
                String sql = "INSERT OR REPLACE INTO identity_sessions (player_uuid, identity_uuid, content_key) VALUES (?, ?, ?)";
                try (Connection conn = getConnection();
                     PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, playerUuid.toString());
                    ps.setString(2, identityUuid.toString());
                    ps.setString(3, contentKey);
                    ps.executeUpdate();
                } catch(SQLException e) { e.printStackTrace(); }
            }
        });
    }

    /**
     * Appends one row; action_time and updated_at come from the column defaults, and the action is
     * stored by its enum name. A null UUID or action throws NullPointerException inside the task,
     * which fails the future.
     */
    @Override
    public CompletableFuture<Void> logAction(UUID playerUuid, UUID identityUuid, ActionType actionType) {
        return CompletableFuture.runAsync(() -> {
            String sql = "INSERT INTO identity_logs (player_uuid, identity_uuid, action_type) VALUES (?, ?, ?)";
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, playerUuid.toString());
                ps.setString(2, identityUuid.toString());
                ps.setString(3, actionType.name());
                ps.executeUpdate();
            } catch(SQLException e) { e.printStackTrace(); }
        });
    }

    /**
     * Overwrites all five columns, so the caller must pass complete values, and a null head text
     * clears the stored one. If the identity has no row, the UPDATE matches nothing and completes
     * without any sign of it. updated_at is not changed.
     */
    @Override
    public CompletableFuture<Void> updateProperties(UUID identityUuid, IdentityProperties properties) {
        return CompletableFuture.runAsync(() -> {
            String sql = "UPDATE identity_properties SET current_level = ?, exp = ?, stat_points = ?, head_text = ?, model = ? WHERE identity_uuid = ?";
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setInt(1, properties.getLevel());
                ps.setInt(2, properties.getExp());
                ps.setInt(3, properties.getStatPoints());
                ps.setString(4, properties.getHeadText());
                ps.setString(5, properties.getModel());
                ps.setString(6, identityUuid.toString());
                ps.executeUpdate();
            } catch(SQLException e) { e.printStackTrace(); }
        });
    }

    /**
     * Overwrites all eight stats under the same rules as updateProperties. For a relative change
     * to a single stat, addStat does the arithmetic inside the database instead.
     */
    @Override
    public CompletableFuture<Void> updateStats(UUID identityUuid, IdentityStats stats) {
        return CompletableFuture.runAsync(() -> {
            String sql = "UPDATE identity_stats SET energy = ?, health = ?, strength = ?, defense = ?, wisdom = ?, luck = ?, agility = ?, resilience = ? WHERE identity_uuid = ?";
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setInt(1, stats.getEnergy());
                ps.setInt(2, stats.getHealth());
                ps.setInt(3, stats.getStrength());
                ps.setInt(4, stats.getDefense());
                ps.setInt(5, stats.getWisdom());
                ps.setInt(6, stats.getLuck());
                ps.setInt(7, stats.getAgility());
                ps.setInt(8, stats.getResilience());
                ps.setString(9, identityUuid.toString());
                ps.executeUpdate();
            } catch(SQLException e) { e.printStackTrace(); }
        });
    }

    /**
     * The addition is one SQL statement, so it does not rely on a value read earlier. Strength 5
     * with amount 3 becomes 8, and amount -2 from there gives 6. There is no range check, so a
     * stat can go below zero. An invalid key returns without doing anything.
     */
    @Override
    public CompletableFuture<Void> addStat(UUID identityUuid, String statKey, int amount) {
        return CompletableFuture.runAsync(() -> {
            if (!isValidStatKey(statKey)) return;
            // The column name appears twice, for example "UPDATE identity_stats SET agility =
            // agility + ? ...". This formatting relies on isValidStatKey having limited statKey to
            // the eight column names.
            String sql = String.format("UPDATE identity_stats SET %s = %s + ? WHERE identity_uuid = ?", statKey, statKey);
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setInt(1, amount);
                ps.setString(2, identityUuid.toString());
                ps.executeUpdate();
            } catch(SQLException e) { e.printStackTrace(); }
        });
    }

    // Lista fixa de colunas, pois o nome da coluna entra direto no SQL
    private boolean isValidStatKey(String key) {
        // The accepted names are exactly the eight stat columns of identity_stats, compared
        // case-sensitively, so "Luck" or "updated_at" is rejected. null is tested first because
        // calling equals on it would throw.
        return key != null && (key.equals("energy") || key.equals("health") || key.equals("strength") || key.equals("defense") || key.equals("wisdom") || key.equals("luck") || key.equals("agility") || key.equals("resilience"));
    }
}
