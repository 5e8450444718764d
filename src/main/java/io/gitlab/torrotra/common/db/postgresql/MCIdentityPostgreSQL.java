/*
 * Stores game identities in PostgreSQL through one HikariCP pool: a catalog of professions,
 * abilities and runes, and for each identity a key row, a properties row, a stats row, slotted
 * abilities and runes, plus player sessions and an action log. The constructor builds the pool and
 * initializeSchema creates the enum types and tables. Every other method borrows one connection
 * per call and gives it back when its try-with-resources block ends. An identity has to go through
 * createIdentity before the per-identity reads and writes find rows, because the slot, session and
 * log tables reference identity_keys by foreign key. Catalog system_code strings connect Java
 * values to database ids: writes turn a code into its id with a subquery, and reads join back to
 * return the code.
 */
package io.gitlab.torrotra.common.db.postgresql;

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
 * Every operation runs its JDBC work inside CompletableFuture.runAsync or supplyAsync without an
 * executor, so it uses the common fork-join pool. SQL errors are printed and swallowed, except in
 * createIdentity and getIdentityKey, whose futures fail. Writes otherwise still complete normally,
 * and reads complete with an empty collection, an empty Optional or 0.
 * Returned objects are anonymous snapshots built from values read at query time, and they do not
 * follow later database changes. UUIDs are stored as their 36-character string form.
 */
public abstract class MCIdentityPostgreSQL implements IMCIdentityDB {

    /**
     * The single pool that every method reaches through getConnection. It is created in the
     * constructor and closed only by shutdown.
     */
    private final HikariDataSource dataSource;

    /**
     * Builds the pool when the object is created, not on first use, so it needs all five
     * connection settings up front.
     */
    public MCIdentityPostgreSQL(String host, int port, String database, String username, String password) {
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(String.format("jdbc:postgresql://%s:%d/%s", host, port, database));
        config.setUsername(username);
        config.setPassword(password);
        config.setDriverClassName("org.postgresql.Driver");
        // No more than ten connections exist at once. Each async call holds one connection for its
        // whole body, so an eleventh concurrent call waits in getConnection until a connection is
        // returned, or fails with an SQLException when Hikari's connection timeout runs out.
        config.setMaximumPoolSize(10);
        // Hikari runs this query to check that a pooled connection is still alive before handing
        // it out.
        config.setConnectionTestQuery("SELECT 1");
        config.setPoolName("MCIdentityPostgreSQLPool");
        // These three entries are passed to the JDBC driver's data source unchanged. Hikari does
        // not read them itself.
        config.addDataSourceProperty("cachePrepStmts", "true");
        config.addDataSourceProperty("prepStmtCacheSize", "250");
        config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        this.dataSource = new HikariDataSource(config);
    }

    /**
     * Borrows a pooled connection. Callers close it in try-with-resources, which returns it to the
     * pool and leaves the socket open. The method is protected, so subclasses can run their own
     * SQL on the same pool.
     */
    protected Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    /**
     * A second call finds the pool already closed and does nothing. After the first call, every
     * method that needs a connection fails inside getConnection.
     */
    @Override
    public void shutdown() {
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }

    /**
     * Can be run again on a database that already exists. Tables use IF NOT EXISTS. The two CREATE
     * TYPE statements have no such clause here, so on a rerun they fail with SQLSTATE 42710, and
     * only that code is ignored.
     */
    @Override
    public CompletableFuture<Void> initializeSchema() {
        return CompletableFuture.runAsync(() -> {
            // The order of this array matters. Both enum types must exist before abilities and
            // identity_logs use them, professions must come before identity_keys, and
            // identity_keys must come before every table that references it. Reordering makes
            // CREATE TABLE fail on a missing type or table. A table that already exists is left as
            // it is, so editing a column definition here does not change it.
            String[] schema = {
                "CREATE TYPE ability_type_enum AS ENUM ('ACTIVE', 'PASSIVE')",
                "CREATE TYPE action_type_enum AS ENUM ('EQUIP', 'UNEQUIP', 'DEATH_DROP', 'ADMIN_REMOVE')",

                "CREATE TABLE IF NOT EXISTS professions (" +
                        "id SERIAL PRIMARY KEY, " +
                        "system_code VARCHAR(255) UNIQUE NOT NULL, " +
                        "display_name VARCHAR(255) NOT NULL)",

                "CREATE TABLE IF NOT EXISTS abilities (" +
                        "id SERIAL PRIMARY KEY, " +
                        "system_code VARCHAR(255) UNIQUE NOT NULL, " +
                        "display_name VARCHAR(255) NOT NULL, " +
                        "ability_type ability_type_enum NOT NULL, " +
                        "is_global BOOLEAN DEFAULT FALSE)",

                "CREATE TABLE IF NOT EXISTS runes (" +
                        "id SERIAL PRIMARY KEY, " +
                        "system_code VARCHAR(255) UNIQUE NOT NULL, " +
                        "display_name VARCHAR(255) NOT NULL)",

                "CREATE TABLE IF NOT EXISTS identity_keys (" +
                        "uuid VARCHAR(36) PRIMARY KEY, " +
                        "profession_id INT NOT NULL, " +
                        "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                        "FOREIGN KEY (profession_id) REFERENCES professions(id))",

                "CREATE TABLE IF NOT EXISTS identity_properties (" +
                        "identity_uuid VARCHAR(36) PRIMARY KEY, " +
                        "current_level INT DEFAULT 1, " +
                        "exp INT DEFAULT 0, " +
                        "stat_points INT DEFAULT 0, " +
                        "head_text TEXT DEFAULT NULL, " +
                        "model VARCHAR(255) DEFAULT NULL, " +
                        "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                        "FOREIGN KEY (identity_uuid) REFERENCES identity_keys(uuid) ON DELETE CASCADE)",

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
                        "FOREIGN KEY (identity_uuid) REFERENCES identity_keys(uuid) ON DELETE CASCADE)",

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
                        "FOREIGN KEY (ability_id) REFERENCES abilities(id))",

                "CREATE TABLE IF NOT EXISTS identity_runes (" +
                        "identity_uuid VARCHAR(36) NOT NULL, " +
                        "rune_id INT NOT NULL, " +
                        "slot_number INT NOT NULL, " +
                        "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                        "PRIMARY KEY (identity_uuid, rune_id, slot_number), " +
                        "UNIQUE (identity_uuid, slot_number), " +
                        "FOREIGN KEY (identity_uuid) REFERENCES identity_keys(uuid) ON DELETE CASCADE, " +
                        "FOREIGN KEY (rune_id) REFERENCES runes(id))",

                "CREATE TABLE IF NOT EXISTS identity_sessions (" +
                        "player_uuid VARCHAR(36) PRIMARY KEY, " +
                        "identity_uuid VARCHAR(36) UNIQUE, " +
                        "content_key TEXT, " +
                        "equipped_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                        "FOREIGN KEY (identity_uuid) REFERENCES identity_keys(uuid) ON DELETE CASCADE)",

                "CREATE TABLE IF NOT EXISTS identity_logs (" +
                        "id SERIAL PRIMARY KEY, " +
                        "player_uuid VARCHAR(36) NOT NULL, " +
                        "identity_uuid VARCHAR(36) NOT NULL, " +
                        "action_type action_type_enum NOT NULL, " +
                        "action_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                        "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                        "FOREIGN KEY (identity_uuid) REFERENCES identity_keys(uuid) ON DELETE CASCADE)",

                "CREATE TABLE IF NOT EXISTS archived_identity_keys (" +
                        "uuid VARCHAR(36) PRIMARY KEY, " +
                        "profession_id INT NOT NULL, " +
                        "archived_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)",

                "CREATE TABLE IF NOT EXISTS archived_identity_properties (" +
                        "identity_uuid VARCHAR(36) PRIMARY KEY, " +
                        "current_level INT, " +
                        "exp INT, " +
                        "stat_points INT, " +
                        "head_text TEXT, " +
                        "model VARCHAR(255), " +
                        "archived_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)",

                "CREATE TABLE IF NOT EXISTS archived_identity_stats (" +
                        "identity_uuid VARCHAR(36) PRIMARY KEY, " +
                        "energy INT, " +
                        "health INT, " +
                        "strength INT, " +
                        "defense INT, " +
                        "wisdom INT, " +
                        "luck INT, " +
                        "agility INT, " +
                        "resilience INT, " +
                        "archived_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)",

                "CREATE TABLE IF NOT EXISTS archived_identity_abilities (" +
                        "identity_uuid VARCHAR(36), " +
                        "ability_id INT, " +
                        "slot_number INT, " +
                        "custom_hotkey VARCHAR(50), " +
                        "archived_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                        "PRIMARY KEY (identity_uuid, ability_id, slot_number))",

                "CREATE TABLE IF NOT EXISTS archived_identity_runes (" +
                        "identity_uuid VARCHAR(36), " +
                        "rune_id INT, " +
                        "slot_number INT, " +
                        "archived_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                        "PRIMARY KEY (identity_uuid, rune_id, slot_number))",

                "CREATE TABLE IF NOT EXISTS archived_identity_logs (" +
                        "id SERIAL PRIMARY KEY, " +
                        "player_uuid VARCHAR(36), " +
                        "identity_uuid VARCHAR(36), " +
                        "action_type action_type_enum, " +
                        "action_time TIMESTAMP, " +
                        "archived_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)"
            };

            // The connection stays in auto-commit mode, so each statement commits on its own.
            // Tables created before a failing statement stay in place.
            try (Connection conn = getConnection()) {
                for (String sql : schema) {
                    // Each statement has its own try block, so one failure, such as the expected
                    // duplicate-type error, does not stop the statements after it.
                    try (PreparedStatement ps = conn.prepareStatement(sql)) {
                        ps.executeUpdate();
                    } catch (SQLException e) {
                        // 42710 = duplicate_object (enum type already exists)
                        if (!e.getSQLState().equals("42710")) {
                            // Any other failure is printed and the loop goes on. A table that
                            // could not be created then shows up only as errors from the methods
                            // that use it.
                            e.printStackTrace();
                        }
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Insert-only. When the system_code already exists, DO NOTHING keeps the stored display_name,
     * so this call cannot rename a profession. That includes one that createIdentity added earlier
     * with its code as the name.
     */
    @Override
    public CompletableFuture<Void> createProfession(String systemCode, String displayName) {
        return CompletableFuture.runAsync(() -> {
            String sql = "INSERT INTO professions (system_code, display_name) VALUES (?, ?) ON CONFLICT (system_code) DO NOTHING";
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, systemCode);
                ps.setString(2, displayName);
                ps.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Insert-only like createProfession. An existing system_code keeps its stored name, type and
     * is_global flag.
     */
    @Override
    public CompletableFuture<Void> createAbility(String systemCode, String displayName, AbilityType type, boolean isGlobal) {
        return CompletableFuture.runAsync(() -> {
            // The ?::ability_type_enum cast turns the bound text into the enum type. The text is
            // type.name(), so the AbilityType constant names must match the schema labels 'ACTIVE'
            // and 'PASSIVE', or the insert fails and the error is only printed.
            String sql = "INSERT INTO abilities (system_code, display_name, ability_type, is_global) VALUES (?, ?, ?::ability_type_enum, ?) ON CONFLICT (system_code) DO NOTHING";
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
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
     * Reads the whole catalog in one query. There is no ORDER BY, so the rows come back in
     * whatever order PostgreSQL returns them.
     */
    @Override
    public CompletableFuture<Collection<Profession>> getProfessions() {
        return CompletableFuture.supplyAsync(() -> {
            List<Profession> professions = new ArrayList<>();
            String sql = "SELECT system_code, display_name FROM professions";
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The values are copied into locals so the anonymous class captures fixed
                    // values and not the ResultSet, which is closed when the try block ends.
                    String code = rs.getString("system_code");
                    String name = rs.getString("display_name");
                    professions.add(new Profession() {
                        @Override
                        public String getSystemCode() {
                            return code;
                        }

                        @Override
                        public String getDisplayName() {
                            return name;
                        }
                    });
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // After an error this list holds the rows read before it, possibly none.
            return professions;
        });
    }

    @Override
    public CompletableFuture<Collection<Ability>> getAbilities() {
        return CompletableFuture.supplyAsync(() -> {
            List<Ability> abilities = new ArrayList<>();
            String sql = "SELECT system_code, display_name, ability_type, is_global FROM abilities";
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String code = rs.getString("system_code");
                    String name = rs.getString("display_name");
                    // valueOf needs the stored label to match an AbilityType constant exactly. A
                    // label with no matching constant throws IllegalArgumentException, which the
                    // SQLException catch does not handle, so the future completes exceptionally.
                    AbilityType type = AbilityType.valueOf(rs.getString("ability_type"));
                    // getBoolean maps SQL NULL to false, which agrees with the column default
                    // FALSE.
                    boolean global = rs.getBoolean("is_global");
                    abilities.add(new Ability() {
                        @Override
                        public String getSystemCode() {
                            return code;
                        }

                        @Override
                        public String getDisplayName() {
                            return name;
                        }

                        @Override
                        public AbilityType getAbilityType() {
                            return type;
                        }

                        @Override
                        public boolean isGlobal() {
                            return global;
                        }
                    });
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // As with professions, an error part way leaves a list with only the rows read so far.
            return abilities;
        });
    }

    /**
     * Reads the rune catalog. The getRunes(UUID) overload below instead returns the runes slotted
     * on one identity.
     */
    @Override
    public CompletableFuture<Collection<Rune>> getRunes() {
        return CompletableFuture.supplyAsync(() -> {
            List<Rune> runes = new ArrayList<>();
            String sql = "SELECT system_code, display_name FROM runes";
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String code = rs.getString("system_code");
                    String name = rs.getString("display_name");
                    runes.add(new Rune() {
                        @Override
                        public String getSystemCode() {
                            return code;
                        }

                        @Override
                        public String getDisplayName() {
                            return name;
                        }
                    });
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return runes;
        });
    }

    /**
     * Writes an identity as four inserts in one transaction: profession guard, key, properties and
     * stats. Every properties and stats column is bound from the arguments, so the schema defaults
     * such as level 1, energy 100 and health 20 never apply on this path.
     */
    @Override
    public CompletableFuture<Void> createIdentity(IdentityKey key, IdentityProperties properties, IdentityStats stats) {
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = getConnection()) {
                // With auto-commit off, the four inserts are committed together by the commit call
                // below, or all discarded by the rollback.
                conn.setAutoCommit(false);
                try {
                    // Makes sure the profession row exists so the subquery in the key insert finds
                    // an id. Without it, an unknown code would give a NULL profession_id and break
                    // the NOT NULL constraint.
                    String sqlEnsureProf = "INSERT INTO professions (system_code, display_name) VALUES (?, ?) ON CONFLICT (system_code) DO NOTHING";
                    try (PreparedStatement ps = conn.prepareStatement(sqlEnsureProf)) {
                        ps.setString(1, key.getProfessionCode());
                        // The code is used as the display name only when the profession is new. An
                        // existing row keeps its own name because of DO NOTHING.
                        ps.setString(2, key.getProfessionCode());
                        ps.executeUpdate();
                    }

                    // The profession id is found inside the insert from its code, so no separate
                    // lookup is needed. A UUID that already exists breaks the primary key and
                    // rolls back the whole transaction, including a profession row added just
                    // above.
                    String sqlKey = "INSERT INTO identity_keys (uuid, profession_id) VALUES (?, (SELECT id FROM professions WHERE system_code = ?))";
                    try (PreparedStatement ps = conn.prepareStatement(sqlKey)) {
                        ps.setString(1, key.getUniqueId().toString());
                        ps.setString(2, key.getProfessionCode());
                        ps.executeUpdate();
                    }

                    String sqlProps = "INSERT INTO identity_properties (identity_uuid, current_level, exp, stat_points, head_text, model) VALUES (?, ?, ?, ?, ?, ?)";
                    try (PreparedStatement ps = conn.prepareStatement(sqlProps)) {
                        ps.setString(1, key.getUniqueId().toString());
                        ps.setInt(2, properties.getLevel());
                        ps.setInt(3, properties.getExp());
                        ps.setInt(4, properties.getStatPoints());
                        // Head text and model may be null, and setString then stores SQL NULL, the
                        // same as the column defaults.
                        ps.setString(5, properties.getHeadText());
                        ps.setString(6, properties.getModel());
                        ps.executeUpdate();
                    }

                    String sqlStats = "INSERT INTO identity_stats (identity_uuid, energy, health, strength, defense, wisdom, luck, agility, resilience) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
                    try (PreparedStatement ps = conn.prepareStatement(sqlStats)) {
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

                    conn.commit();
                } catch (SQLException e) {
                    // The rollback runs before the rethrow so that no partial identity is left
                    // behind. The outer catch then fails the returned future.
                    conn.rollback();
                    throw e;
                }
            } catch (SQLException e) {
                // The CompletionException lets the checked exception leave the Runnable. The
                // future then fails with the SQLException as its cause, including when
                // getConnection itself failed.
                throw new CompletionException(e);
            }
        });
    }

    /**
     * Returns empty when no key row matches, while a database error fails the future, so callers
     * can tell "not found" from "lookup failed". The returned key reports the UUID that was passed
     * in, not a value read back.
     */
    @Override
    public CompletableFuture<Optional<IdentityKey>> getIdentityKey(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            // The join turns the stored profession_id back into its system_code. profession_id is
            // NOT NULL with a foreign key, so every key row joins to one profession.
            String sql = "SELECT p.system_code as profession FROM identity_keys k JOIN professions p ON k.profession_id = p.id WHERE k.uuid = ?";
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        String profession = rs.getString("profession");
                        return Optional.of(new IdentityKey() {
                            @Override
                            public UUID getUniqueId() {
                                return uuid;
                            }

                            @Override
                            public String getProfessionCode() {
                                return profession;
                            }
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
     * Returns empty both when the identity has no properties row and when the query fails, because
     * errors are only printed here.
     */
    @Override
    public CompletableFuture<Optional<IdentityProperties>> getProperties(UUID identityUuid) {
        return CompletableFuture.supplyAsync(() -> {
            String sql = "SELECT current_level, exp, stat_points, head_text, model FROM identity_properties WHERE identity_uuid = ?";
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, identityUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        // getInt returns 0 for SQL NULL, so a NULL stored in one of these columns
                        // would read back as 0.
                        int level = rs.getInt("current_level");
                        int exp = rs.getInt("exp");
                        int points = rs.getInt("stat_points");
                        String head = rs.getString("head_text");
                        String model = rs.getString("model");
                        return Optional.of(new IdentityProperties() {
                            @Override
                            public int getLevel() {
                                return level;
                            }

                            @Override
                            public int getExp() {
                                return exp;
                            }

                            @Override
                            public int getStatPoints() {
                                return points;
                            }

                            @Override
                            public String getHeadText() {
                                return head;
                            }

                            @Override
                            public String getModel() {
                                return model;
                            }
                        });
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return Optional.empty();
        });
    }

    /**
     * Returns empty when no stats row exists or on error. createIdentity always inserts a stats
     * row together with the key.
     */
    @Override
    public CompletableFuture<Optional<IdentityStats>> getStats(UUID identityUuid) {
        return CompletableFuture.supplyAsync(() -> {
            String sql = "SELECT energy, health, strength, defense, wisdom, luck, agility, resilience FROM identity_stats WHERE identity_uuid = ?";
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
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
                        return Optional.of(new IdentityStats() {
                            @Override
                            public int getEnergy() {
                                return energy;
                            }

                            @Override
                            public int getHealth() {
                                return health;
                            }

                            @Override
                            public int getStrength() {
                                return strength;
                            }

                            @Override
                            public int getDefense() {
                                return defense;
                            }

                            @Override
                            public int getWisdom() {
                                return wisdom;
                            }

                            @Override
                            public int getLuck() {
                                return luck;
                            }

                            @Override
                            public int getAgility() {
                                return agility;
                            }

                            @Override
                            public int getResilience() {
                                return resilience;
                            }
                        });
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return Optional.empty();
        });
    }

    /**
     * Returns 0 for an unknown stat key, a missing row or a failed query, so a 0 result looks the
     * same as a stored 0.
     */
    @Override
    public CompletableFuture<Integer> getStat(UUID identityUuid, String statKey) {
        return CompletableFuture.supplyAsync(() -> {
            // The check runs before the SQL is built because a column name cannot be a bind
            // parameter. Only a name that passed isValidStatKey is pasted into the statement.
            if (!isValidStatKey(statKey)) {
                return 0;
            }
            // Example: statKey "luck" gives SELECT luck FROM identity_stats WHERE identity_uuid =
            // ?.
            String sql = "SELECT " + statKey + " FROM identity_stats WHERE identity_uuid = ?";
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, identityUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        // Reading by the same name works because a plain selected column keeps its
                        // own name as its label.
                        return rs.getInt(statKey);
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return 0;
        });
    }

    /**
     * Maps slot number to ability code. UNIQUE (identity_uuid, slot_number) means no two rows
     * share a slot, so put never overwrites. An identity with no abilities, or an error, gives an
     * empty map. HashMap order is not slot order, so callers that need order must sort the keys.
     */
    @Override
    public CompletableFuture<Map<Integer, String>> getEquippedAbilities(UUID identityUuid) {
        return CompletableFuture.supplyAsync(() -> {
            String sql = "SELECT a.system_code, ia.slot_number FROM identity_abilities ia " +
                    "JOIN abilities a ON ia.ability_id = a.id " +
                    "WHERE ia.identity_uuid = ?";
            Map<Integer, String> abilities = new HashMap<>();
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, identityUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        abilities.put(rs.getInt("slot_number"), rs.getString("system_code"));
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return abilities;
        });
    }

    /**
     * A null code clears the slot. Any other code fills the slot or replaces what is in it.
     */
    @Override
    public CompletableFuture<Void> setEquippedAbility(UUID identityUuid, int slot, String abilityCode) {
        return CompletableFuture.runAsync(() -> {
            // Clearing a slot that is already empty deletes zero rows and is not an error.
            if (abilityCode == null) {
                String sql = "DELETE FROM identity_abilities WHERE identity_uuid = ? AND slot_number = ?";
                try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, identityUuid.toString());
                    ps.setInt(2, slot);
                    ps.executeUpdate();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                // The ON CONFLICT target covers only the slot: setting slot 2 while it holds
                // another ability swaps the id and keeps that row's custom_hotkey and updated_at.
                // If the same ability already sits in a different slot, UNIQUE (identity_uuid,
                // ability_id) is broken and the statement fails. An unknown code gives a NULL
                // ability_id, which breaks NOT NULL. Both errors are only printed.
                String sql = "INSERT INTO identity_abilities (identity_uuid, ability_id, slot_number) VALUES (?, (SELECT id FROM abilities WHERE system_code = ?), ?) " +
                        "ON CONFLICT (identity_uuid, slot_number) DO UPDATE SET ability_id = EXCLUDED.ability_id";
                try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, identityUuid.toString());
                    ps.setString(2, abilityCode);
                    ps.setInt(3, slot);
                    ps.executeUpdate();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same slot-to-code result as getEquippedAbilities. UNIQUE (identity_uuid, slot_number) allows
     * only one rune per slot, so the map keys do not collide.
     */
    @Override
    public CompletableFuture<Map<Integer, String>> getRunes(UUID identityUuid) {
        return CompletableFuture.supplyAsync(() -> {
            String sql = "SELECT r.system_code, ir.slot_number FROM identity_runes ir " +
                    "JOIN runes r ON ir.rune_id = r.id " +
                    "WHERE ir.identity_uuid = ?";
            Map<Integer, String> runes = new HashMap<>();
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, identityUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        runes.put(rs.getInt("slot_number"), rs.getString("system_code"));
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return runes;
        });
    }

    /**
     * Works like setEquippedAbility, but identity_runes has no uniqueness on (identity_uuid,
     * rune_id), so one rune code may fill several slots of the same identity.
     */
    @Override
    public CompletableFuture<Void> setRune(UUID identityUuid, int slot, String runeCode) {
        return CompletableFuture.runAsync(() -> {
            if (runeCode == null) {
                String sql = "DELETE FROM identity_runes WHERE identity_uuid = ? AND slot_number = ?";
                try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, identityUuid.toString());
                    ps.setInt(2, slot);
                    ps.executeUpdate();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                // Example: slot 0 holds rune A and the call passes B, so the conflict on
                // (identity_uuid, 0) switches that row to B's id. An unknown rune code gives a
                // NULL rune_id, and the insert fails on NOT NULL and is only printed.
                String sql = "INSERT INTO identity_runes (identity_uuid, rune_id, slot_number) VALUES (?, (SELECT id FROM runes WHERE system_code = ?), ?) " +
                        "ON CONFLICT (identity_uuid, slot_number) DO UPDATE SET rune_id = EXCLUDED.rune_id";
                try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, identityUuid.toString());
                    ps.setString(2, runeCode);
                    ps.setInt(3, slot);
                    ps.executeUpdate();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads the player's session row. identity_uuid can be NULL in the schema, and a NULL value
     * gives the same empty result as a missing row.
     */
    @Override
    public CompletableFuture<Optional<UUID>> getActiveIdentity(UUID playerUuid) {
        return CompletableFuture.supplyAsync(() -> {
            String sql = "SELECT identity_uuid FROM identity_sessions WHERE player_uuid = ?";
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, playerUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        String id = rs.getString("identity_uuid");
                        // UUID.fromString throws IllegalArgumentException for text that is not a
                        // UUID. That exception is not caught here and fails the future.
                        return id != null ? Optional.of(UUID.fromString(id)) : Optional.empty();
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return Optional.empty();
        });
    }

    /**
     * Like getActiveIdentity, but also returns content_key, which may be null.
     */
    @Override
    public CompletableFuture<Optional<IdentitySession>> getSession(UUID playerUuid) {
        return CompletableFuture.supplyAsync(() -> {
            String sql = "SELECT identity_uuid, content_key FROM identity_sessions WHERE player_uuid = ?";
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, playerUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        String idStr = rs.getString("identity_uuid");
                        // The explicit type argument keeps every return in this lambda typed as
                        // Optional<IdentitySession>, since the non-empty branch builds an
                        // anonymous class.
                        if (idStr == null) return Optional.<IdentitySession>empty();
                        UUID identityUuid = UUID.fromString(idStr);
                        String contentKey = rs.getString("content_key");
                        return Optional.<IdentitySession>of(new IdentitySession() {
                            @Override
                            public UUID getPlayerUniqueId() { return playerUuid; }
                            @Override
                            public UUID getIdentityUniqueId() { return identityUuid; }
                            @Override
                            public String getContentKey() { return contentKey; }
                        });
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return Optional.<IdentitySession>empty();
        });
    }

    /**
     * A null identity ends the session by deleting the player's row. contentKey is ignored in that
     * case.
     */
    @Override
    public CompletableFuture<Void> setActiveIdentity(UUID playerUuid, UUID identityUuid, String contentKey) {
        return CompletableFuture.runAsync(() -> {
            if (identityUuid == null) {
                String sql = "DELETE FROM identity_sessions WHERE player_uuid = ?";
                try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, playerUuid.toString());
                    ps.executeUpdate();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                // Upsert keyed on player_uuid. A second call for the same player replaces identity
                // and content key and keeps equipped_at at its first value. identity_uuid is
                // UNIQUE, so an identity already active for another player fails, and so does one
                // missing from identity_keys. Both errors are only printed.
                String sql = "INSERT INTO identity_sessions (player_uuid, identity_uuid, content_key) VALUES (?, ?, ?) ON CONFLICT (player_uuid) DO UPDATE SET identity_uuid = EXCLUDED.identity_uuid, content_key = EXCLUDED.content_key";
                try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, playerUuid.toString());
                    ps.setString(2, identityUuid.toString());
                    ps.setString(3, contentKey);
                    ps.executeUpdate();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Adds one row per call with no deduplication. action_time and updated_at come from the
     * database clock at insert time.
     */
    @Override
    public CompletableFuture<Void> logAction(UUID playerUuid, UUID identityUuid, ActionType actionType) {
        return CompletableFuture.runAsync(() -> {
            // The cast is needed for the enum column, and actionType.name() must be one of EQUIP,
            // UNEQUIP, DEATH_DROP or ADMIN_REMOVE. The identity must exist in identity_keys
            // because of the foreign key.
            String sql = "INSERT INTO identity_logs (player_uuid, identity_uuid, action_type) VALUES (?, ?, ?::action_type_enum)";
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, playerUuid.toString());
                ps.setString(2, identityUuid.toString());
                ps.setString(3, actionType.name());
                ps.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Overwrites all five columns with the given values, so a null head text or model clears the
     * stored one. It only changes an existing row: for an identity with no properties row, zero
     * rows change and none is created. updated_at keeps its old value.
     */
    @Override
    public CompletableFuture<Void> updateProperties(UUID identityUuid, IdentityProperties properties) {
        return CompletableFuture.runAsync(() -> {
            String sql = "UPDATE identity_properties SET current_level = ?, exp = ?, stat_points = ?, head_text = ?, model = ? WHERE identity_uuid = ?";
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setInt(1, properties.getLevel());
                ps.setInt(2, properties.getExp());
                ps.setInt(3, properties.getStatPoints());
                ps.setString(4, properties.getHeadText());
                ps.setString(5, properties.getModel());
                ps.setString(6, identityUuid.toString());
                ps.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Overwrites the whole row like updateProperties, and changes zero rows for an unknown
     * identity. To change one stat without overwriting other writers' changes, addStat adjusts it
     * inside the database instead.
     */
    @Override
    public CompletableFuture<Void> updateStats(UUID identityUuid, IdentityStats stats) {
        return CompletableFuture.runAsync(() -> {
            String sql = "UPDATE identity_stats SET energy = ?, health = ?, strength = ?, defense = ?, wisdom = ?, luck = ?, agility = ?, resilience = ? WHERE identity_uuid = ?";
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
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
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Adds in a single UPDATE, so concurrent calls each apply their amount with no read-then-write
     * step in Java.
     */
    @Override
    public CompletableFuture<Void> addStat(UUID identityUuid, String statKey, int amount) {
        return CompletableFuture.runAsync(() -> {
            // An unknown key returns before any connection is borrowed, and the future completes
            // normally with nothing changed.
            if (!isValidStatKey(statKey)) return;
            // Example: statKey "luck" and amount 3 give UPDATE identity_stats SET luck = luck + ?
            // WHERE identity_uuid = ?, so a stored 5 becomes 8, and a negative amount subtracts. A
            // sum outside the INT range makes PostgreSQL reject the statement, and the error is
            // only printed.
            String sql = String.format("UPDATE identity_stats SET %s = %s + ? WHERE identity_uuid = ?", statKey, statKey);
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setInt(1, amount);
                ps.setString(2, identityUuid.toString());
                ps.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Allows exactly the eight identity_stats column names, matched case-sensitively. Null and any
     * other text return false. It is the only check before getStat and addStat put the key into
     * SQL text, so a new stat column has to be added here as well as to the schema and the
     * full-row queries.
     */
    private boolean isValidStatKey(String key) {
        return key != null && (
                key.equals("energy") ||
                        key.equals("health") ||
                        key.equals("strength") ||
                        key.equals("defense") ||
                        key.equals("wisdom") ||
                        key.equals("luck") ||
                        key.equals("agility") ||
                        key.equals("resilience")
        );
    }

}
