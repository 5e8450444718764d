/*
 * Drives the identity command end to end against a test server. Each test joins one player whose
 * commands pass the admin checks and one whose commands do not. It runs command lines, then reads
 * back the replies, inventory items, item tags, the provider, MCIdentityManager's cache and the
 * SQLite tables. harness.run returns the reply text for a command line, and server.rightClick uses
 * the held item, which equips an identity key. The tests cover help, get, check, unuse, ability
 * and rune items, console use, unknown subcommands and tab completion.
 */
package io.gitlab.torrotra.foliamc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.gitlab.torrotra.api.model.AbilityType;
import io.gitlab.torrotra.api.model.IdentityProperties;
import io.gitlab.torrotra.api.model.IdentityStats;
import io.gitlab.torrotra.common.MCIdentityManager;
import io.gitlab.torrotra.common.MCIdentityProvider;
import io.gitlab.torrotra.foliamc.util.HeadTexture;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Text;

class CommandTest {
    /**
     * Each test gets a fresh folder, so it starts with no stored identities.
     */
    @TempDir
    Path folder;
    Harness harness;
    Player admin;
    Player player;

    @BeforeEach
    void start() throws Exception {
        harness = new Harness(folder, null);
        // true marks the sender who gets the admin subcommands; Alex gets the refusals instead.
        admin = harness.join("Admin", true);
        player = harness.join("Alex", false);
    }

    @AfterEach
    void stop() {
        // Closed after every test, so each test runs on its own harness.
        harness.close();
    }

    @Test
    void helpShowsAdminLinesOnlyToAdmins() {
        String forPlayer = harness.run(player, "/identity help");
        // A player sees the header and the player lines, including unuse, but no Admin Commands
        // section; an admin's help ends with the get line.
        assertTrue(forPlayer.startsWith("--- MCIdentity Help ---\n/identity - Open the main Identity GUI."));
        assertTrue(forPlayer.contains("/identity unuse"));
        assertFalse(forPlayer.contains("Admin Commands"));
        assertTrue(harness.run(admin, "/identity help").endsWith("/identity get <profession|random> [texture] - Give an identity key item."));
    }

    @Test
    void getStoresAnIdentityAndGivesItsKey() {
        // "Tanker" resolves to the tanker profession, which exists without being created in this
        // test.
        assertEquals("Identity item given!", harness.run(admin, "/identity get Tanker"));
        ItemStack key = admin.getInventory().getItem(0);
        assertEquals(Material.PLAYER_HEAD, key.getType());
        assertEquals("[Tanker] [1]", Text.plain(key.getItemMeta().displayName()));
        assertEquals("tanker", harness.tag(key, "profession_code"));
        String texture = ((SkullMeta) key.getItemMeta()).getPlayerProfile().getProperties().iterator().next().getValue();
        // The head texture is drawn from the tanker defaults, and the same text is stored as the
        // identity's head text below.
        assertTrue(HeadTexture.TANKER_DEFAULTS.contains(texture));

        UUID uuid = UUID.fromString(harness.tag(key, "identity_uuid"));
        assertEquals("tanker", MCIdentityProvider.instance.getIdentityKey(uuid).join().orElseThrow().getProfessionCode());
        IdentityProperties properties = MCIdentityProvider.instance.getProperties(uuid).join().orElseThrow();
        // A new identity starts at level 1 with no exp and no stat points.
        assertEquals(List.of(1, 0, 0, texture), List.of(properties.getLevel(), properties.getExp(), properties.getStatPoints(), properties.getHeadText()));
        IdentityStats stats = MCIdentityProvider.instance.getStats(uuid).join().orElseThrow();
        assertEquals(List.of(100, 20), List.of(stats.getEnergy(), stats.getHealth()));
        // Energy 100 and health 20 are fixed, while the six remaining stats may vary but must add
        // up to 100.
        assertEquals(100, stats.getStrength() + stats.getDefense() + stats.getWisdom() + stats.getLuck() + stats.getAgility() + stats.getResilience());
    }

    @Test
    void adminCommandsRefuseWhatTheyCannotDo() {
        assertEquals("Error: Profession 'wizard' does not exist!", harness.run(admin, "/identity get wizard"));
        assertEquals("Usage: /identity get <profession|random> [head texture]", harness.run(admin, "/identity get"));
        assertEquals("Ability 'nothing' not found!", harness.run(admin, "/identity ability get nothing"));
        assertEquals("Rune 'nothing' not found!", harness.run(admin, "/identity rune get nothing"));
        // Players without admin rights get the permission reply even for unknown codes like x, not
        // a not-found reply.
        for (String line : List.of("/identity get tanker", "/identity ability get x", "/identity rune get x")) {
            assertEquals("You do not have permission to use this command!", harness.run(player, line));
        }
        // No failed or refused command may leave an item in either inventory.
        assertNull(admin.getInventory().getItem(0));
        assertNull(player.getInventory().getItem(0));
    }

    @Test
    void getRandomGivesAnUnidentifiedKeyAndStoresNothing() {
        assertEquals("Random Identity item given!", harness.run(admin, "/identity get random"));
        ItemStack key = admin.getInventory().getItem(0);
        assertEquals("[Unidentified Identity]", Text.plain(key.getItemMeta().displayName()));
        // A random key carries an identity UUID but no profession tag, and nothing is stored under
        // that UUID.
        assertNull(harness.tag(key, "profession_code"));
        assertEquals(HeadTexture.UNIDENTIFIED, ((SkullMeta) key.getItemMeta()).getPlayerProfile().getProperties().iterator().next().getValue());
        UUID uuid = UUID.fromString(harness.tag(key, "identity_uuid"));
        assertTrue(MCIdentityProvider.instance.getIdentityKey(uuid).join().isEmpty());
        // check on the held random key finds no database row and says so.
        assertEquals("Identity data not found in database.", harness.run(admin, "/identity check"));
    }

    @Test
    void checkReadsTheKeyInHandThenTheWornIdentity() {
        assertEquals("You are not wearing an identity and not holding an identity key!", harness.run(admin, "/identity check"));
        ItemStack key = harness.key(admin, "tanker");
        String uuid = harness.tag(key, "identity_uuid");
        String inHand = harness.run(admin, "/identity check");
        // While a key is held, check prints its UUID, profession and level first. The reply is
        // passed as the message, so a mismatch shows the whole text.
        assertTrue(inHand.startsWith("--- Identity Data ---\nUUID: " + uuid + "\nProfession: tanker\nLevel: 1\n"), inHand);

        // Right-clicking equips the held key and takes it out of slot 0; check then reads the worn
        // identity and must print the same text.
        harness.server.rightClick(admin);
        assertNull(admin.getInventory().getItem(0));
        assertEquals(inHand, harness.run(admin, "/identity check"));
    }

    @Test
    void unuseReturnsTheWornKey() throws Exception {
        assertEquals("You are not currently wearing an identity!", harness.run(admin, "/identity unuse"));
        ItemStack key = harness.key(admin, "tanker");
        // The key is equipped first so that unuse has something to return.
        harness.server.rightClick(admin);

        assertEquals("Identity unequipped and returned to inventory.", harness.run(admin, "/identity unuse"));
        // isSimilar compares everything except the amount, so the returned key must carry the same
        // type, name and tags.
        assertTrue(admin.getInventory().getItem(0).isSimilar(key));
        // unuse must clear both the stored session and the cached one, and log exactly one UNEQUIP
        // row for the key's identity.
        assertTrue(MCIdentityProvider.instance.getSession(admin.getUniqueId()).join().isEmpty());
        assertTrue(MCIdentityManager.getSession(admin.getUniqueId()).isEmpty());
        assertEquals(1, harness.sqlite("SELECT COUNT(*) FROM identity_logs WHERE action_type = 'UNEQUIP' AND identity_uuid = ?",
                harness.tag(key, "identity_uuid")));
    }

    @Test
    void abilityAndRuneGetGiveNamedItems() throws Exception {
        // Fireball is active and global, while guard is passive and not global; the rune goes
        // straight into the runes table.
        MCIdentityProvider.instance.createAbility("Fireball", "Fireball", AbilityType.ACTIVE, true).join();
        MCIdentityProvider.instance.createAbility("guard", "Guard", AbilityType.PASSIVE, false).join();
        harness.sqlite("INSERT INTO runes (system_code, display_name) VALUES ('stone', 'Stone')");

        // The lookup ignores case, and the reply uses the display name.
        assertEquals("You received the ability item for: Fireball", harness.run(admin, "/identity ability get FIREBALL"));
        harness.run(admin, "/identity ability get guard");
        assertEquals("You received the rune item for: Stone", harness.run(admin, "/identity rune get stone"));
        List<String> names = List.of(0, 1, 2).stream().map(slot -> admin.getInventory().getItem(slot))
                .map(item -> item.getType() + " " + Text.plain(item.getItemMeta().displayName())).toList();
        // Abilities come out as paper named with their type and, when global, a Global tag; runes
        // come out as flint named with a Rune suffix. Slots 0 to 2 follow the command order.
        assertEquals(List.of("PAPER Fireball <Active> <Global>", "PAPER Guard <Passive>", "FLINT Stone Rune"), names);
    }

    @Test
    void consoleIsRefusedAndUnknownSubcommandsGetTheUsage() {
        // The console's command counts as handled, but the console only gets the players-only
        // message.
        assertTrue(harness.server.command(harness.server.getConsole(), "/identity get tanker"));
        assertEquals(List.of("This command can only be used by players."), harness.server.getConsole().getMessages());
        // An unknown subcommand makes the command return false, and its reply starts with the
        // usage line.
        assertFalse(harness.server.command(player, "/identity dance"));
        assertTrue(harness.run(player, "/identity dance").startsWith("Usage: /identity [help|check|unuse|"));
    }

    @Test
    void tabCompletionOffersWhatTheCommandAccepts() throws Exception {
        // Codes stored through the provider and codes inserted by SQL both show up in completions.
        MCIdentityProvider.instance.createAbility("fireball", "Fireball", AbilityType.ACTIVE, false).join();
        harness.sqlite("INSERT INTO runes (system_code, display_name) VALUES ('stone', 'Stone')");
        assertEquals(List.of("help", "check", "unuse"), harness.server.tabComplete(player, "/identity "));
        assertEquals(List.of("help", "check", "unuse", "get", "ability", "rune"), harness.server.tabComplete(admin, "/identity "));
        // Matching ignores case, so "C" finds check.
        assertEquals(List.of("check"), harness.server.tabComplete(admin, "/identity C"));
        assertEquals(List.of("tanker", "random"), harness.server.tabComplete(admin, "/identity get "));
        assertEquals(List.of("random"), harness.server.tabComplete(admin, "/identity get r"));
        assertEquals(List.of("get"), harness.server.tabComplete(admin, "/identity rune "));
        assertEquals(List.of("fireball"), harness.server.tabComplete(admin, "/identity ability get f"));
        assertEquals(List.of("stone"), harness.server.tabComplete(admin, "/identity rune get "));
        // A non-admin gets nothing after get, not even random.
        assertEquals(List.of(), harness.server.tabComplete(player, "/identity get "));
    }
}
