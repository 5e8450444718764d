/*
 * Stores identities in MongoDB, along with their catalog entries, per-player sessions and an
 * action log. An identity is a profession plus properties, stats, and numbered ability and rune
 * slots. Each public method runs its blocking driver calls inside a CompletableFuture on the
 * default async executor, and returns the future without waiting. Failures surface as exceptional
 * completion, not thrown exceptions. Read methods wrap the fetched Document in an anonymous
 * interface view that reads fields on each getter call. Every method shares one client and
 * database, which stay usable until shutdown closes the client.
 */
package io.gitlab.torrotra.common.db.mongodb;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bson.Document;

/**
 * Identities are keyed by their UUID string in _id, sessions by the player's UUID string, and
 * catalog entries by system_code. Collections are fetched by name on every call, so a collection
 * exists on the server only after its first write.
 */
public abstract class MCIdentityMongoDB implements IMCIdentityDB {

    /**
     * One client holds the connection pool behind every future this class creates, so its lifetime
     * bounds all of them.
     */
    private final MongoClient mongoClient;
    private final MongoDatabase database;

    /**
     * The URI and database name are used as given, and getDatabase only returns a handle. The
     * database appears on the server once something is written to it.
     */
    public MCIdentityMongoDB(String uri, String dbName) {
        this.mongoClient = MongoClients.create(uri);
        this.database = mongoClient.getDatabase(dbName);
    }

    @Override
    public void shutdown() {
        if (mongoClient != null) {
            // Closing the client ends its pooled connections, so operations that reach the driver
            // after this fail inside their own futures rather than at the call site.
            mongoClient.close();
        }
    }

    @Override
    public CompletableFuture<Void> initializeSchema() {
        // Index creation runs off the caller's thread, and a driver error, such as existing
        // duplicate system codes, completes the returned future exceptionally.
        return CompletableFuture.runAsync(() -> {
            // Re-requesting an index with the same key and options returns the existing one, so
            // running this at every startup is harmless.
            IndexOptions uniqueIndex = new IndexOptions().unique(true);
            // The ascending single-field unique index on system_code makes the database reject a
            // second entry with the same code.
            database.getCollection("professions").createIndex(new Document("system_code", 1), uniqueIndex);
            database.getCollection("abilities").createIndex(new Document("system_code", 1), uniqueIndex);
            database.getCollection("runes").createIndex(new Document("system_code", 1), uniqueIndex);
        });
    }

    @Override
    public CompletableFuture<Void> createProfession(String systemCode, String displayName) {
        return CompletableFuture.runAsync(() -> {
            MongoCollection<Document> collection = database.getCollection("professions");
            Document doc = new Document("system_code", systemCode).append("display_name", displayName);
            // This is an upsert matched on system_code, so calling it twice updates the display
            // name instead of adding a row. For example, ("MAGE", "Mage") then ("MAGE", "Wizard")
            // leaves one entry showing "Wizard".
            collection.updateOne(Filters.eq("system_code", systemCode), new Document("$set", doc), new UpdateOptions().upsert(true));
        });
    }

    @Override
    public CompletableFuture<Void> createAbility(String systemCode, String displayName, AbilityType type, boolean isGlobal) {
        return CompletableFuture.runAsync(() -> {
            MongoCollection<Document> collection = database.getCollection("abilities");
            // The ability type is stored as its enum constant name, and getAbilities turns it back
            // with valueOf. Renaming a constant therefore breaks reading rows saved under the old
            // name, and a null type fails here with a NullPointerException inside the future.
            Document doc = new Document("system_code", systemCode)
                    .append("display_name", displayName)
                    .append("ability_type", type.name())
                    .append("is_global", isGlobal);
            collection.updateOne(Filters.eq("system_code", systemCode), new Document("$set", doc), new UpdateOptions().upsert(true));
        });
    }

    @Override
    public CompletableFuture<Collection<Profession>> getProfessions() {
        return CompletableFuture.supplyAsync(() -> {
            List<Profession> professions = new ArrayList<>();
            MongoCollection<Document> collection = database.getCollection("professions");
            // find() with no filter walks the whole collection through the cursor. Each loop
            // variable is captured by its own view object.
            for (Document doc : collection.find()) {
                professions.add(new Profession() {
                    @Override
                    public String getSystemCode() {
                        // The string comes from the captured document on each call and is null
                        // when the field is absent.
                        return doc.getString("system_code");
                    }
                    @Override
                    public String getDisplayName() {
                        return doc.getString("display_name");
                    }
                });
            }
            return professions;
        });
    }

    @Override
    public CompletableFuture<Collection<Ability>> getAbilities() {
        return CompletableFuture.supplyAsync(() -> {
            List<Ability> abilities = new ArrayList<>();
            MongoCollection<Document> collection = database.getCollection("abilities");
            for (Document doc : collection.find()) {
                abilities.add(new Ability() {
                    @Override
                    public String getSystemCode() {
                        return doc.getString("system_code");
                    }
                    @Override
                    public String getDisplayName() {
                        return doc.getString("display_name");
                    }
                    @Override
                    public AbilityType getAbilityType() {
                        // valueOf throws if the stored name matches no constant or the field is
                        // missing. Callers hit this when they call the getter, not when the future
                        // completes.
                        return AbilityType.valueOf(doc.getString("ability_type"));
                    }
                    @Override
                    public boolean isGlobal() {
                        // A document without is_global reads as a non-global ability instead of
                        // failing.
                        return doc.getBoolean("is_global", false);
                    }
                });
            }
            return abilities;
        });
    }

    @Override
    public CompletableFuture<Collection<Rune>> getRunes() {
        return CompletableFuture.supplyAsync(() -> {
            List<Rune> runes = new ArrayList<>();
            MongoCollection<Document> collection = database.getCollection("runes");
            // Nothing in this class inserts into runes, so this lists whatever entries were
            // written there by other means.
            for (Document doc : collection.find()) {
                runes.add(new Rune() {
                    @Override
                    public String getSystemCode() {
                        return doc.getString("system_code");
                    }
                    @Override
                    public String getDisplayName() {
                        return doc.getString("display_name");
                    }
                });
            }
            return runes;
        });
    }

    @Override
    public CompletableFuture<Void> createIdentity(IdentityKey key, IdentityProperties properties, IdentityStats stats) {
        // The profession is upserted first, so every identity's profession_code has a matching
        // professions entry. Only a new profession gets its code as display name; an existing one
        // keeps its own.
        return CompletableFuture.runAsync(() -> database.getCollection("professions").updateOne(Filters.eq("system_code", key.getProfessionCode()),
                new Document("$setOnInsert", new Document("display_name", key.getProfessionCode())), new UpdateOptions().upsert(true))).thenRunAsync(() -> {
            // thenRunAsync starts this stage only after the profession upsert succeeds. If the
            // upsert fails, the identity is not inserted and the future completes with that error.
            MongoCollection<Document> identities = database.getCollection("identities");
            
            Document propsDoc = new Document("level", properties.getLevel())
                    .append("exp", properties.getExp())
                    .append("stat_points", properties.getStatPoints())
                    .append("head_text", properties.getHeadText())
                    .append("model", properties.getModel());
            
            Document statsDoc = new Document("energy", stats.getEnergy())
                    .append("health", stats.getHealth())
                    .append("strength", stats.getStrength())
                    .append("defense", stats.getDefense())
                    .append("wisdom", stats.getWisdom())
                    .append("luck", stats.getLuck())
                    .append("agility", stats.getAgility())
                    .append("resilience", stats.getResilience());

            // Using the UUID string as _id makes insertOne fail with a duplicate-key error for an
            // existing identity, instead of overwriting it.
            Document identityDoc = new Document("_id", key.getUniqueId().toString())
                    .append("profession_code", key.getProfessionCode())
                    .append("properties", propsDoc)
                    .append("stats", statsDoc)
                    .append("equipped_abilities", new Document())
                    .append("equipped_runes", new Document());

            identities.insertOne(identityDoc);
        });
    }

    @Override
    public CompletableFuture<Optional<IdentityKey>> getIdentityKey(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            MongoCollection<Document> collection = database.getCollection("identities");
            // first() yields null when no identity has this _id, which maps to an empty Optional
            // below.
            Document doc = collection.find(Filters.eq("_id", uuid.toString())).first();
            if (doc != null) {
                return Optional.of(new IdentityKey() {
                    @Override
                    public UUID getUniqueId() { return uuid; }
                    @Override
                    public String getProfessionCode() { return doc.getString("profession_code"); }
                });
            }
            return Optional.empty();
        });
    }

    @Override
    public CompletableFuture<Optional<IdentityProperties>> getProperties(UUID identityUuid) {
        return CompletableFuture.supplyAsync(() -> {
            MongoCollection<Document> collection = database.getCollection("identities");
            Document doc = collection.find(Filters.eq("_id", identityUuid.toString())).first();
            // An identity without a properties subdocument is reported the same way as a missing
            // identity.
            if (doc != null && doc.containsKey("properties")) {
                Document props = doc.get("properties", Document.class);
                return Optional.of(new IdentityProperties() {
                    @Override
                    public int getLevel() { return props.getInteger("level", 1); }
                    @Override
                    public int getExp() { return props.getInteger("exp", 0); }
                    @Override
                    public int getStatPoints() { return props.getInteger("stat_points", 0); }
                    @Override
                    public String getHeadText() { return props.getString("head_text"); }
                    @Override
                    public String getModel() { return props.getString("model"); }
                });
            }
            return Optional.empty();
        });
    }

    @Override
    public CompletableFuture<Optional<IdentityStats>> getStats(UUID identityUuid) {
        return CompletableFuture.supplyAsync(() -> {
            MongoCollection<Document> collection = database.getCollection("identities");
            Document doc = collection.find(Filters.eq("_id", identityUuid.toString())).first();
            // Every stat getter defaults to 0, so a partly filled stats subdocument still yields a
            // complete view.
            if (doc != null && doc.containsKey("stats")) {
                Document stats = doc.get("stats", Document.class);
                return Optional.of(new IdentityStats() {
                    @Override
                    public int getEnergy() { return stats.getInteger("energy", 0); }
                    @Override
                    public int getHealth() { return stats.getInteger("health", 0); }
                    @Override
                    public int getStrength() { return stats.getInteger("strength", 0); }
                    @Override
                    public int getDefense() { return stats.getInteger("defense", 0); }
                    @Override
                    public int getWisdom() { return stats.getInteger("wisdom", 0); }
                    @Override
                    public int getLuck() { return stats.getInteger("luck", 0); }
                    @Override
                    public int getAgility() { return stats.getInteger("agility", 0); }
                    @Override
                    public int getResilience() { return stats.getInteger("resilience", 0); }
                });
            }
            return Optional.empty();
        });
    }

    @Override
    public CompletableFuture<Integer> getStat(UUID identityUuid, String statKey) {
        return CompletableFuture.supplyAsync(() -> {
            MongoCollection<Document> collection = database.getCollection("identities");
            Document doc = collection.find(Filters.eq("_id", identityUuid.toString())).first();
            // The stat key is any field name, so a misspelled key, a missing stat or a missing
            // identity all read as 0, the same as a stored zero.
            if (doc != null && doc.containsKey("stats")) {
                Document stats = doc.get("stats", Document.class);
                return stats.getInteger(statKey, 0);
            }
            return 0;
        });
    }

    @Override
    public CompletableFuture<Map<Integer, String>> getEquippedAbilities(UUID identityUuid) {
        return CompletableFuture.supplyAsync(() -> {
            Map<Integer, String> map = new HashMap<>();
            MongoCollection<Document> collection = database.getCollection("identities");
            Document doc = collection.find(Filters.eq("_id", identityUuid.toString())).first();
            if (doc != null && doc.containsKey("equipped_abilities")) {
                Document equipped = doc.get("equipped_abilities", Document.class);
                // BSON field names are strings, so slot numbers were stored as text and are parsed
                // back here. Slot 3 saved as "equipped_abilities.3" returns as the entry 3 ->
                // code.
                for (String key : equipped.keySet()) {
                    map.put(Integer.parseInt(key), equipped.getString(key));
                }
            }
            return map;
        });
    }

    @Override
    public CompletableFuture<Void> setEquippedAbility(UUID identityUuid, int slot, String abilityCode) {
        return CompletableFuture.runAsync(() -> {
            MongoCollection<Document> identities = database.getCollection("identities");
            // A null code means unequip: the slot key is removed rather than stored as null.
            if (abilityCode == null) {
                identities.updateOne(Filters.eq("_id", identityUuid.toString()), Updates.unset("equipped_abilities." + slot));
            } else {
                // The dotted path writes one slot and leaves the other slots alone. An unknown
                // identity matches nothing, and the future still completes normally since there is
                // no upsert.
                identities.updateOne(Filters.eq("_id", identityUuid.toString()), Updates.set("equipped_abilities." + slot, abilityCode));
            }
        });
    }

    @Override
    public CompletableFuture<Map<Integer, String>> getRunes(UUID identityUuid) {
        return CompletableFuture.supplyAsync(() -> {
            Map<Integer, String> map = new HashMap<>();
            MongoCollection<Document> collection = database.getCollection("identities");
            Document doc = collection.find(Filters.eq("_id", identityUuid.toString())).first();
            if (doc != null && doc.containsKey("equipped_runes")) {
                Document equipped = doc.get("equipped_runes", Document.class);
                // Rune slots use the same string-keyed layout as ability slots and come back as
                // integer keys the same way.
                for (String key : equipped.keySet()) {
                    map.put(Integer.parseInt(key), equipped.getString(key));
                }
            }
            return map;
        });
    }

    @Override
    public CompletableFuture<Void> setRune(UUID identityUuid, int slot, String runeCode) {
        return CompletableFuture.runAsync(() -> {
            MongoCollection<Document> identities = database.getCollection("identities");
            if (runeCode == null) {
                // A null rune code clears the slot by removing its key, as with abilities.
                identities.updateOne(Filters.eq("_id", identityUuid.toString()), Updates.unset("equipped_runes." + slot));
            } else {
                identities.updateOne(Filters.eq("_id", identityUuid.toString()), Updates.set("equipped_runes." + slot, runeCode));
            }
        });
    }

    @Override
    public CompletableFuture<Optional<UUID>> getActiveIdentity(UUID playerUuid) {
        return CompletableFuture.supplyAsync(() -> {
            MongoCollection<Document> collection = database.getCollection("sessions");
            Document doc = collection.find(Filters.eq("_id", playerUuid.toString())).first();
            // A player has at most one session document, so this returns at most one active
            // identity.
            if (doc != null && doc.containsKey("identity_uuid")) {
                return Optional.of(UUID.fromString(doc.getString("identity_uuid")));
            }
            return Optional.empty();
        });
    }

    @Override
    public CompletableFuture<Optional<IdentitySession>> getSession(UUID playerUuid) {
        return CompletableFuture.supplyAsync(() -> {
            MongoCollection<Document> collection = database.getCollection("sessions");
            Document doc = collection.find(Filters.eq("_id", playerUuid.toString())).first();
            if (doc != null && doc.containsKey("identity_uuid")) {
                return Optional.of(new IdentitySession() {
                    @Override
                    public UUID getPlayerUniqueId() { return playerUuid; }
                    @Override
                    public UUID getIdentityUniqueId() { return UUID.fromString(doc.getString("identity_uuid")); }
                    @Override
                    public String getContentKey() { return doc.getString("content_key"); }
                });
            }
            return Optional.empty();
        });
    }

    @Override
    public CompletableFuture<Void> setActiveIdentity(UUID playerUuid, UUID identityUuid, String contentKey) {
        return CompletableFuture.runAsync(() -> {
            MongoCollection<Document> sessions = database.getCollection("sessions");
            if (identityUuid == null) {
                // Passing no identity ends the session by deleting the player's session document,
                // after which both session readers return empty.
                sessions.deleteOne(Filters.eq("_id", playerUuid.toString()));
            } else {
                Document doc = new Document("_id", playerUuid.toString())
                        .append("identity_uuid", identityUuid.toString())
                        .append("content_key", contentKey)
                        .append("equipped_at", new Date());
                // The upsert creates the session on first use and later replaces all of its
                // fields, keeping one document per player.
                sessions.updateOne(Filters.eq("_id", playerUuid.toString()), new Document("$set", doc), new UpdateOptions().upsert(true));
            }
        });
    }

    @Override
    public CompletableFuture<Void> logAction(UUID playerUuid, UUID identityUuid, ActionType actionType) {
        return CompletableFuture.runAsync(() -> {
            Document log = new Document("player_uuid", playerUuid.toString())
                    .append("identity_uuid", identityUuid.toString())
                    .append("action_type", actionType.name())
                    .append("action_time", new Date());
            // Each log entry is a new document with a driver-generated _id, so repeated identical
            // actions are all kept.
            database.getCollection("logs").insertOne(log);
        });
    }

    @Override
    public CompletableFuture<Void> updateProperties(UUID identityUuid, IdentityProperties properties) {
        return CompletableFuture.runAsync(() -> {
            Document propsDoc = new Document("level", properties.getLevel())
                    .append("exp", properties.getExp())
                    .append("stat_points", properties.getStatPoints())
                    .append("head_text", properties.getHeadText())
                    .append("model", properties.getModel());
            // The whole properties subdocument is replaced, so every field comes from the
            // argument. Updating an unknown identity changes nothing and raises no error.
            database.getCollection("identities").updateOne(Filters.eq("_id", identityUuid.toString()), Updates.set("properties", propsDoc));
        });
    }

    @Override
    public CompletableFuture<Void> updateStats(UUID identityUuid, IdentityStats stats) {
        return CompletableFuture.runAsync(() -> {
            Document statsDoc = new Document("energy", stats.getEnergy())
                    .append("health", stats.getHealth())
                    .append("strength", stats.getStrength())
                    .append("defense", stats.getDefense())
                    .append("wisdom", stats.getWisdom())
                    .append("luck", stats.getLuck())
                    .append("agility", stats.getAgility())
                    .append("resilience", stats.getResilience());
            // Like updateProperties, this overwrites all eight stats at once and does not merge
            // them.
            database.getCollection("identities").updateOne(Filters.eq("_id", identityUuid.toString()), Updates.set("stats", statsDoc));
        });
    }

    @Override
    public CompletableFuture<Void> addStat(UUID identityUuid, String statKey, int amount) {
        return CompletableFuture.runAsync(() -> {
            MongoCollection<Document> identities = database.getCollection("identities");
            // $inc adds on the server in one step, so concurrent calls don't lose each other's
            // changes the way reading and then calling updateStats can. With strength 5, adding 3
            // gives 8, and a negative amount subtracts. A stat that doesn't exist yet is created
            // with the amount as its value.
            identities.updateOne(Filters.eq("_id", identityUuid.toString()), Updates.inc("stats." + statKey, amount));
        });
    }
}
