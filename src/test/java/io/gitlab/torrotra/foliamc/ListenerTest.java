/*
 * Drives the plugin's listeners through Harness with the player Alex, who holds the admin
 * permission. Keys are handed out with /identity get, then right-clicked, placed, clicked in the
 * identity, ability and rune GUIs, dropped on death and restored on rejoin. A listener registered
 * for the plugin records its equip, unequip and death events and whether each inventory click
 * arrived cancelled. Two volatile flags let a test cancel equipping or keep the key on death.
 * Outcomes are checked in the inventory and messages, in MCIdentityManager's session cache, in
 * MCIdentityProvider's stored data and in identity_logs rows read straight from SQLite.
 */
package io.gitlab.torrotra.foliamc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.gitlab.torrotra.api.db.IMCIdentityDB;
import io.gitlab.torrotra.api.model.AbilityType;
import io.gitlab.torrotra.api.model.IdentitySession;
import io.gitlab.torrotra.bukkit.event.IdentityDeathEvent;
import io.gitlab.torrotra.bukkit.event.IdentityEquipEvent;
import io.gitlab.torrotra.bukkit.event.IdentityUnequipEvent;
import io.gitlab.torrotra.common.MCIdentityManager;
import io.gitlab.torrotra.common.MCIdentityProvider;
import io.gitlab.torrotra.foliamc.util.HeadTexture;
import io.gitlab.torrotra.foliamc.util.ItemStackSerializer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Text;

class ListenerTest {
    @TempDir
    Path folder;
    Harness harness;
    Player player;
    /**
     * JUnit creates a new instance for each test, so events starts empty and the indexes the tests
     * use count from that test's first event.
     */
    final List<Event> events = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the handlers read these flags on whichever thread the server fires events
     * on, while the test sets them from its own thread.
     */
    volatile boolean cancelEquip;
    volatile boolean keepOnDeath;
    /**
     * The tests read each entry as the plugin's own decision on that click.
     */
    final List<Boolean> clicksCancelled = new CopyOnWriteArrayList<>();

    @BeforeEach
    void start() throws Exception {
        harness = new Harness(folder, null);
        player = harness.join("Alex", true);
        harness.server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onEquip(IdentityEquipEvent event) {
                events.add(event);
                // With cancelEquip set, the plugin has to hand the key back and store nothing.
                event.setCancelled(cancelEquip);
            }

            @EventHandler
            public void onUnequip(IdentityUnequipEvent event) {
                events.add(event);
            }

            @EventHandler
            public void onClick(InventoryClickEvent event) {
                clicksCancelled.add(event.isCancelled());
            }

            @EventHandler
            public void onDeath(IdentityDeathEvent event) {
                events.add(event);
                // keepOnDeath true means setDrop(false), after which the player keeps both the
                // worn identity and the key.
                event.setDrop(!keepOnDeath);
            }
        }, harness.plugin);
    }

    @AfterEach
    void stop() {
        harness.close();
    }

    private Object logs(String action) throws Exception {
        return harness.sqlite("SELECT COUNT(*) FROM identity_logs WHERE action_type = ?", action);
    }

    private ItemStack worn() {
        // Blocks on the provider's stored session, fails the test if none is worn, and rebuilds
        // the worn item from its serialized content key.
        IdentitySession session = MCIdentityProvider.instance.getSession(player.getUniqueId()).join().orElseThrow();
        return ItemStackSerializer.deserialize(session.getContentKey());
    }

    @Test
    void rightClickWithAnUnidentifiedKeyCreatesAndEquipsIt() throws Exception {
        ItemStack key = harness.key(player, "random");
        // The test relies on key being the held stack itself: its amount is raised to 2 here, and
        // the identity_uuid tag written during the click is read back from it below.
        key.setAmount(2);
        harness.server.rightClick(player);

        assertEquals(1, player.getInventory().getItem(0).getAmount());
        assertTrue(player.getMessages().contains("Identity equipped!"));
        UUID uuid = UUID.fromString(harness.tag(key, "identity_uuid"));
        // With tanker as the only profession, as PluginLifecycleTest checks, a random key is
        // expected to become a tanker.
        assertEquals("tanker", MCIdentityProvider.instance.getIdentityKey(uuid).join().orElseThrow().getProfessionCode());
        ItemStack stored = worn();
        // The stored item is a single key even though two were held, and only one of them was
        // consumed.
        assertEquals(1, stored.getAmount());
        assertEquals("[Tanker] [1]", Text.plain(stored.getItemMeta().displayName()));
        assertEquals("tanker", harness.tag(stored, "profession_code"));
        // The head's texture is the value of the profile's first property; it must be one of the
        // tanker defaults and match the head text saved with the identity.
        String texture = ((SkullMeta) stored.getItemMeta()).getPlayerProfile().getProperties().iterator().next().getValue();
        assertTrue(HeadTexture.TANKER_DEFAULTS.contains(texture));
        assertEquals(texture, MCIdentityProvider.instance.getProperties(uuid).join().orElseThrow().getHeadText());
        assertEquals(uuid, MCIdentityManager.getSession(player.getUniqueId()).orElseThrow().identityUuid());
        assertEquals(uuid, ((IdentityEquipEvent) events.get(0)).getIdentityUuid());
        assertEquals(1, logs("EQUIP"));
    }

    @Test
    void aCancelledEquipRefundsTheKey() throws Exception {
        cancelEquip = true;
        ItemStack key = harness.key(player, "tanker");
        harness.server.rightClick(player);

        // isSimilar ignores the amount, so this checks that the same key is back in slot 0.
        assertTrue(player.getInventory().getItem(0).isSimilar(key));
        assertTrue(player.getMessages().contains("Equipping was cancelled."));
        assertTrue(MCIdentityProvider.instance.getSession(player.getUniqueId()).join().isEmpty());
        assertEquals(0, logs("EQUIP"));
    }

    /** From now on the provider's database fails the named call. */
    private void failing(String method) throws Exception {
        // The provider's private database is read by reflection so that the proxy below can
        // forward to it.
        Field field = MCIdentityProvider.class.getDeclaredField("database");
        field.setAccessible(true);
        IMCIdentityDB database = (IMCIdentityDB) field.get(MCIdentityProvider.instance);
        // The new provider is not kept here, so the test depends on its constructor making it the
        // one the plugin calls. Calls with the given name get a future failed with SQLException,
        // and all others are forwarded. A second call wraps the current proxy, so earlier failures
        // stay in force.
        new MCIdentityProvider((IMCIdentityDB) Proxy.newProxyInstance(IMCIdentityDB.class.getClassLoader(), new Class<?>[] {IMCIdentityDB.class},
                (proxy, called, args) -> called.getName().equals(method)
                        ? CompletableFuture.failedFuture(new SQLException("database down")) : called.invoke(database, args)));
    }

    @Test
    void aFailedLookupOrSaveRefundsTheKey() throws Exception {
        ItemStack key = harness.key(player, "tanker");
        // With slot 0 taken by the tanker key, the random key is expected in slot 1.
        harness.run(player, "/identity get random");
        ItemStack random = player.getInventory().getItem(1);
        player.getInventory().setHeldItemSlot(1);
        // Right-clicking a random key fetches the profession list, so with that call failing the
        // key must stay untouched in slot 1.
        failing("getProfessions");
        harness.server.rightClick(player);
        assertTrue(player.getInventory().getItem(1).isSimilar(random));
        assertTrue(player.getMessages().get(player.getMessages().size() - 1).startsWith("Failed to fetch professions"));

        // getProfessions still fails and saving the active identity now fails too, so a key placed
        // in GUI slot 4 must return to inventory slot 0 and leave the cursor empty.
        failing("setActiveIdentity");
        harness.run(player, "/identity");
        harness.server.pickUp(player, 0);
        harness.server.click(player, 4, InventoryAction.PLACE_ALL);
        assertNull(player.getItemOnCursor());
        assertTrue(player.getInventory().getItem(0).isSimilar(key));
        assertTrue(player.getMessages().get(player.getMessages().size() - 1).startsWith("Failed to equip identity"));
    }

    @Test
    void rightClickRefusesWhatItCannotEquip() {
        harness.key(player, "tanker");
        harness.server.leftClick(player);
        assertNull(MCIdentityManager.getSession(player.getUniqueId()).orElse(null));
        // This right-click equips the first key and uses it up, so the second key below lands in
        // slot 0 again.
        harness.server.rightClick(player);

        harness.key(player, "tanker");
        // While one identity is already worn, the second key is refused and not consumed.
        harness.server.rightClick(player);
        assertEquals("You are already wearing an identity!", player.getMessages().get(player.getMessages().size() - 1));
        assertEquals(1, player.getInventory().getItem(0).getAmount());

        ItemStack corrupted = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta meta = corrupted.getItemMeta();
        // A head whose identity_uuid tag is not a valid UUID is reported as corrupted instead of
        // being equipped.
        meta.getPersistentDataContainer().set(new NamespacedKey(harness.plugin, "identity_uuid"), PersistentDataType.STRING, "not-a-uuid");
        corrupted.setItemMeta(meta);
        player.getInventory().setItem(1, corrupted);
        player.getInventory().setHeldItemSlot(1);
        harness.server.rightClick(player);
        assertEquals("This identity item is corrupted!", player.getMessages().get(player.getMessages().size() - 1));
        // Of the four clicks, only the one that equipped raised an event.
        assertEquals(1, events.size());
    }

    @Test
    void identityGuiEquipsAndUnequipsThroughSlotFour() throws Exception {
        ItemStack key = harness.key(player, "tanker");
        harness.run(player, "/identity");
        InventoryView gui = player.getOpenInventory();
        assertEquals("Identity GUI", Text.plain(gui.title()));
        // The 9-slot identity GUI has the empty identity slot at 4, the ability and rune buttons
        // at 2 and 6, and black filler panes such as slot 0.
        assertEquals(9, gui.getTopInventory().getSize());
        assertEquals("RED_STAINED_GLASS_PANE Identity Slot", describe(gui.getItem(4)));
        assertEquals("PLAYER_HEAD Ability GUI", describe(gui.getItem(2)));
        assertEquals("PLAYER_HEAD Rune GUI", describe(gui.getItem(6)));
        assertEquals(Material.BLACK_STAINED_GLASS_PANE, gui.getItem(0).getType());

        // Raw slots 0 to 8 are the GUI and 9 upward are the player's inventory. A click on filler
        // and a shift-move from slot 9 are cancelled; a plain pickup at slot 10 is not.
        harness.server.click(player, 0, InventoryAction.PICKUP_ALL);
        harness.server.click(player, 9, InventoryAction.MOVE_TO_OTHER_INVENTORY);
        harness.server.click(player, 10, InventoryAction.PICKUP_ALL);
        assertEquals(List.of(true, true, false), clicksCancelled);
        assertEquals(Material.BLACK_STAINED_GLASS_PANE, gui.getItem(0).getType());

        // Moving the key from inventory slot 0 onto the cursor and then into GUI slot 4 equips it
        // and leaves the cursor empty.
        harness.server.pickUp(player, 0);
        harness.server.click(player, 4, InventoryAction.PLACE_ALL);
        assertNull(player.getItemOnCursor());
        assertTrue(player.getOpenInventory().getItem(4).isSimilar(key));
        assertTrue(worn().isSimilar(key));
        assertInstanceOf(IdentityEquipEvent.class, events.get(0));
        assertEquals(1, logs("EQUIP"));

        // Two clicks on the worn key before the save completes give it back once.
        InventoryView view = player.getOpenInventory();
        // Both clicks fire inside one server-thread task, so the second runs before anything the
        // first queued; settle then lets that queued work finish before the checks.
        harness.server.runOnServerThread(() -> {
            harness.server.getPluginManager().callEvent(new InventoryClickEvent(view, 4, InventoryAction.PICKUP_ALL));
            harness.server.getPluginManager().callEvent(new InventoryClickEvent(view, 4, InventoryAction.PICKUP_ALL));
        });
        harness.server.settle();
        assertTrue(player.getInventory().getItem(0).isSimilar(key));
        // An empty slot 1 and an empty cursor show that the key was not handed back twice.
        assertNull(player.getInventory().getItem(1));
        assertNull(player.getItemOnCursor());
        // The identity slot shows its red pane again, and one unequip event and one UNEQUIP log
        // row follow.
        assertEquals("RED_STAINED_GLASS_PANE Identity Slot", describe(player.getOpenInventory().getItem(4)));
        assertTrue(MCIdentityManager.getSession(player.getUniqueId()).isEmpty());
        assertInstanceOf(IdentityUnequipEvent.class, events.get(1));
        assertEquals(1, logs("UNEQUIP"));

        player.setItemOnCursor(new ItemStack(Material.PAPER));
        // An item that is not an identity key is refused with a message and stays on the cursor.
        harness.server.click(player, 4, InventoryAction.PLACE_ALL);
        assertEquals("Only identity keys can be placed here!", player.getMessages().get(player.getMessages().size() - 1));
        assertEquals(Material.PAPER, player.getItemOnCursor().getType());
    }

    @Test
    void abilityAndRuneGuisShowTheEquippedSlots() throws Exception {
        harness.run(player, "/identity");
        harness.server.click(player, 2, InventoryAction.PICKUP_ALL);
        harness.server.click(player, 6, InventoryAction.PICKUP_ALL);
        assertEquals(List.of("You must be wearing an identity to open the Ability GUI!", "You must be wearing an identity to open the Rune GUI!"),
                player.getMessages().subList(player.getMessages().size() - 2, player.getMessages().size()));

        UUID uuid = UUID.fromString(harness.tag(harness.key(player, "tanker"), "identity_uuid"));
        harness.server.rightClick(player);
        // Sets up one ability and one rune for the worn identity; the rune row is inserted with
        // plain SQL and then assigned through the provider.
        MCIdentityProvider.instance.createAbility("fireball", "Fireball", AbilityType.ACTIVE, false).join();
        MCIdentityProvider.instance.setEquippedAbility(uuid, 10, "fireball").join();
        harness.sqlite("INSERT INTO runes (system_code, display_name) VALUES ('stone', 'Stone')");
        MCIdentityProvider.instance.setRune(uuid, 8, "stone").join();

        harness.run(player, "/identity");
        harness.server.click(player, 2, InventoryAction.PICKUP_ALL);
        InventoryView abilities = player.getOpenInventory();
        assertEquals("Ability GUI", Text.plain(abilities.title()));
        // The 54-slot ability GUI is expected to show Fireball as a lime pane in slot 53 and a red
        // pane named "Ability slot 1" in slot 10.
        assertEquals(54, abilities.getTopInventory().getSize());
        assertEquals("LIME_STAINED_GLASS_PANE Fireball", describe(abilities.getItem(53)));
        assertEquals("RED_STAINED_GLASS_PANE Ability slot 1", describe(abilities.getItem(10)));
        harness.server.click(player, 53, InventoryAction.PICKUP_ALL);
        assertTrue(clicksCancelled.get(clicksCancelled.size() - 1));

        // Slot 45 leads back to the identity GUI, from which slot 6 opens the rune GUI.
        harness.server.click(player, 45, InventoryAction.PICKUP_ALL);
        assertEquals("Identity GUI", Text.plain(player.getOpenInventory().title()));
        harness.server.click(player, 6, InventoryAction.PICKUP_ALL);
        InventoryView runes = player.getOpenInventory();
        assertEquals("Rune GUI", Text.plain(runes.title()));
        assertEquals("LIME_STAINED_GLASS_PANE Stone", describe(runes.getItem(48)));
        assertEquals("RED_STAINED_GLASS_PANE Rune slot 9", describe(runes.getItem(50)));
    }

    @Test
    void aKeyCannotBePlacedAsABlock() {
        harness.key(player, "tanker");
        // Placing the held key as a block is refused, and the key is kept.
        harness.server.place(player);
        assertEquals(1, player.getInventory().getItem(0).getAmount());
        assertEquals("You cannot place the Identity Key as a block!", player.getMessages().get(player.getMessages().size() - 1));
    }

    @Test
    void deathDropsTheWornKeyUnlessAListenerKeepsIt() throws Exception {
        keepOnDeath = true;
        ItemStack key = harness.key(player, "tanker");
        harness.server.rightClick(player);
        // Kept on death: the session stays and nothing is dropped.
        harness.server.die(player);
        assertTrue(MCIdentityManager.getSession(player.getUniqueId()).isPresent());
        assertTrue(harness.server.getWorld().getDropped().isEmpty());

        keepOnDeath = false;
        harness.server.die(player);
        // events holds the equip at 0 and the kept death at 1, so index 2 is this second death.
        assertTrue(((IdentityDeathEvent) events.get(2)).getDroppedItem().isSimilar(key));
        assertTrue(MCIdentityManager.getSession(player.getUniqueId()).isEmpty());
        assertTrue(MCIdentityProvider.instance.getSession(player.getUniqueId()).join().isEmpty());
        // The key is dropped at the player's location, which is compared through toString.
        World.Dropped dropped = harness.server.getWorld().getDropped().get(0);
        assertTrue(dropped.item().isSimilar(key));
        assertEquals(player.getLocation().toString(), dropped.location().toString());
        assertEquals("Your identity has been dropped due to death!", player.getMessages().get(player.getMessages().size() - 1));
        assertEquals(1, logs("DEATH_DROP"));
    }

    @Test
    void quitDropsTheCachedSessionAndJoinReloadsIt() {
        harness.key(player, "tanker");
        harness.server.rightClick(player);
        harness.server.quit(player);
        assertTrue(MCIdentityManager.getSession(player.getUniqueId()).isEmpty());
        assertTrue(MCIdentityProvider.instance.getSession(player.getUniqueId()).join().isPresent());

        // Rejoining as Alex is expected to reload the stored session into the cache and tell the
        // player so.
        harness.server.join("Alex");
        assertTrue(MCIdentityManager.getSession(player.getUniqueId()).isPresent());
        assertEquals("You are currently wearing an identity.", player.getMessages().get(player.getMessages().size() - 1));
    }

    private static String describe(ItemStack item) {
        return item.getType() + " " + Text.plain(item.getItemMeta().displayName());
    }
}
