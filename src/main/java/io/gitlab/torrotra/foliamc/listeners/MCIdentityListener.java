/*
 * Lets a player wear an "identity" by using an item whose persistent data holds an identity UUID,
 * and manages that state through events, GUI clicks and death. An item can be equipped by
 * right-clicking it or by placing it into slot 4 of the identity GUI. The single copy being worn
 * is serialized to base64 and passed to MCIdentityProvider.setActiveIdentity, and
 * MCIdentityManager keeps a RAM cache of sessions. Provider futures complete on other threads, so
 * work that touches the player or their inventory is sent back through the player's scheduler, and
 * failures return the item through refundItemSafely. On death, the stored item is rebuilt from the
 * session and dropped at the death location on the region scheduler.
 */
package io.gitlab.torrotra.foliamc.listeners;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import io.gitlab.torrotra.api.model.ActionType;
import io.gitlab.torrotra.api.model.IdentityKey;
import io.gitlab.torrotra.api.model.IdentityProperties;
import io.gitlab.torrotra.api.model.IdentityStats;
import io.gitlab.torrotra.api.model.Profession;
import io.gitlab.torrotra.bukkit.event.IdentityCreationEvent;
import io.gitlab.torrotra.bukkit.event.IdentityDeathEvent;
import io.gitlab.torrotra.bukkit.event.IdentityEquipEvent;
import io.gitlab.torrotra.bukkit.event.IdentityUnequipEvent;
import io.gitlab.torrotra.common.MCIdentityManager;
import io.gitlab.torrotra.common.MCIdentityProvider;
import io.gitlab.torrotra.foliamc.MCIdentityPlugin;
import io.gitlab.torrotra.foliamc.commands.MCIdentityCommand;
import io.gitlab.torrotra.foliamc.util.HeadTexture;
import io.gitlab.torrotra.foliamc.util.ItemStackSerializer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;

public class MCIdentityListener implements Listener {

    private final MCIdentityPlugin plugin;
    /**
     * PDC key whose STRING value marks an item as an identity key and holds the identity UUID as
     * text; isIdentityKey tests only for its presence.
     */
    private final NamespacedKey identityKey;
    /**
     * PDC key holding the profession system code; when it is absent, a random profession is chosen
     * the first time the identity is created.
     */
    private final NamespacedKey professionKey;

    /**
     * Both keys are namespaced by this plugin, so only tags written under this plugin's namespace
     * with these names are recognised.
     */
    public MCIdentityListener(MCIdentityPlugin plugin) {
        this.plugin = plugin;
        this.identityKey = new NamespacedKey(plugin, "identity_uuid");
        this.professionKey = new NamespacedKey(plugin, "profession_code");
    }

    /**
     * Reloads a stored session into the RAM cache on join, so the getSession checks in the
     * interact and GUI handlers see it. Nothing happens when the player has no stored session.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        MCIdentityProvider.instance.getSession(player.getUniqueId()).thenAccept(optSession -> {
            optSession.ifPresent(session -> {
                MCIdentityProvider.instance.loadSessionToRam(player.getUniqueId(), session.getIdentityUniqueId()).thenRun(() -> {
                    // The future completes off the player's thread, so the message is sent through
                    // the player's scheduler, after checking that the player is still online.
                    player.getScheduler().run(plugin, task -> {
                        if (player.isOnline()) {
                            player.sendMessage(Component.text("You are currently wearing an identity.", NamedTextColor.GREEN));
                        }
                    }, null);
                });
            });
        });
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Only the RAM cache entry is removed; the stored session stays, and onPlayerJoin reloads
        // it on the next join.
        MCIdentityManager.removeSession(event.getPlayer().getUniqueId());
    }

    /**
     * Right-click equip path: checks the item, cancels the event, takes one item from the main
     * hand, creates the identity if the provider has no record of it, then equips through
     * processEquip. Every asynchronous failure after the item is taken ends in refundItemSafely.
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only care about Right Click
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        Player player = event.getPlayer();
        ItemStack item = event.getItem();

        // Check if item is valid and has metadata
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) {
            return;
        }

        ItemMeta meta = item.getItemMeta();
        // A null value means the item carries no identity tag, so the click is left alone.
        String uuidStr = meta.getPersistentDataContainer().get(identityKey, PersistentDataType.STRING);

        if (uuidStr == null) {
            return;
        }

        UUID identityUuid;
        try {
            // The tag holds text that is not a valid UUID; the event is not cancelled in this
            // case.
            identityUuid = UUID.fromString(uuidStr);
        } catch (IllegalArgumentException e) {
            player.sendMessage(Component.text("This identity item is corrupted!", NamedTextColor.RED));
            return;
        }

        // Extract profession info from PDC
        String professionCode = meta.getPersistentDataContainer().get(professionKey, PersistentDataType.STRING);

        UUID playerUuid = player.getUniqueId();

        // Check the local RAM cache for an active session
        if (MCIdentityManager.getSession(playerUuid).isPresent()) {
            player.sendMessage(Component.text("You are already wearing an identity!", NamedTextColor.RED));
            return;
        }

        // Cancel event immediately to prevent block placement or item use
        event.setCancelled(true);

        // A one-item clone is equipped, so only one key leaves a stack, and the clone stays
        // independent of the stack in the hand.
        ItemStack itemToEquip = item.clone();
        itemToEquip.setAmount(1);

        // Serialized before any meta change; the random-profession branch serializes again after
        // it renames and tags the item.
        String base64 = ItemStackSerializer.serialize(itemToEquip);

        // Only consume the item if it is still in the main hand
        if (player.getInventory().getItemInMainHand().isSimilar(itemToEquip)) {
            // Consume one item from the main hand
            player.getInventory().getItemInMainHand().setAmount(player.getInventory().getItemInMainHand().getAmount() - 1);

            // Check if identity exists in database, and if not, create it
            MCIdentityProvider.instance.getIdentityKey(identityUuid).thenAccept(optKey -> {
                if (optKey.isEmpty()) {
                    // Create new identity entry
                    if (professionCode == null) {
                        // Assign a random profession
                        MCIdentityProvider.instance.getProfessions().thenAccept(professions -> {
                            // With no professions to draw from, creation stops and the consumed
                            // item is given back.
                            if (professions.isEmpty()) {
                                refundItemSafely(player, itemToEquip, "No professions available to assign!");
                                return;
                            }
                            
                            // Select a random profession
                            List<Profession> professionList = professions.stream().toList();
                            // nextInt(size) returns an index from 0 to size-1; for example, 4
                            // professions give an index from 0 to 3.
                            Profession randomProfession = professionList.get(new Random().nextInt(professionList.size()));
                            String randomProfCode = randomProfession.getSystemCode();
                            String randomProfName = randomProfession.getDisplayName();
                            
                            // Use this profession for new identity
                            player.getScheduler().run(plugin, modifyTask -> {
                                if (!player.isOnline()) return;
                                
                                // The cast expects the key to be a skull item. With null meta, the
                                // rename, profession tag and texture steps are skipped and
                                // headText stays null.
                                SkullMeta skullMeta = (SkullMeta) itemToEquip.getItemMeta();
                                String headText = null;
                                if (skullMeta != null) {
                                    PlayerProfile profile = skullMeta.getPlayerProfile();
                                    
                                    // Check whether the head has the unidentified texture
                                    boolean isUnidentified = false;
                                    if (profile != null) {
                                        // The head counts as unidentified only if a "textures"
                                        // property value equals HeadTexture.UNIDENTIFIED exactly.
                                        isUnidentified = profile.getProperties().stream()
                                                .anyMatch(p -> p.getName().equals("textures") && p.getValue().equals(HeadTexture.UNIDENTIFIED));
                                    }
                                    
                                    if (isUnidentified) {
                                        // Only the "tanker" profession, matched
                                        // case-insensitively, gets a replacement skin; other
                                        // professions keep the unidentified texture on the item
                                        // and pass a null headText.
                                        if (randomProfCode.equalsIgnoreCase("tanker")) {
                                            List<String> skins = HeadTexture.TANKER_DEFAULTS;
                                            if (!skins.isEmpty()) {
                                                String randomSkin = skins.get(new Random().nextInt(skins.size()));
                                                headText = randomSkin;
                                                
                                                // A fresh random profile UUID carries the chosen
                                                // "textures" value, so the skin is not tied to any
                                                // real player's profile.
                                                PlayerProfile newProfile = Bukkit.createProfile(UUID.randomUUID());
                                                newProfile.setProperty(new ProfileProperty("textures", randomSkin));
                                                skullMeta.setPlayerProfile(newProfile);
                                            }
                                        }
                                    } else if (profile != null) {
                                        // Otherwise keep the head's existing texture
                                        headText = profile.getProperties().stream()
                                                .filter(p -> p.getName().equals("textures"))
                                                .map(ProfileProperty::getValue)
                                                .findFirst()
                                                .orElse(null);
                                    }
                                    
                                    // Pick random colors for the name and level
                                    Random colorRandom = new Random();
                                    NamedTextColor[] prettyColors = {
                                        NamedTextColor.AQUA,
                                        NamedTextColor.BLUE,
                                        NamedTextColor.DARK_AQUA,
                                        NamedTextColor.DARK_BLUE,
                                        NamedTextColor.DARK_GREEN,
                                        NamedTextColor.DARK_PURPLE,
                                        NamedTextColor.DARK_RED,
                                        NamedTextColor.GOLD,
                                        NamedTextColor.GREEN,
                                        NamedTextColor.LIGHT_PURPLE,
                                        NamedTextColor.RED,
                                        NamedTextColor.WHITE,
                                        NamedTextColor.YELLOW
                                    };
                                    // Name and level colors are drawn independently, so they can
                                    // match; each has a 1 in 13 chance of being any entry.
                                    NamedTextColor nameColor = prettyColors[colorRandom.nextInt(prettyColors.length)];
                                    NamedTextColor levelColor = prettyColors[colorRandom.nextInt(prettyColors.length)];
                                    
                                    // Format: [Profession] [1] with colors
                                    Component formattedName = Component.text("[", NamedTextColor.GRAY)
                                        .append(Component.text(randomProfName, nameColor))
                                        .append(Component.text("] [", NamedTextColor.GRAY))
                                        .append(Component.text(1, levelColor))
                                        .append(Component.text("]", NamedTextColor.GRAY))
                                        .decoration(TextDecoration.ITALIC, false);
                                    skullMeta.displayName(formattedName);
                                    
                                    // Stores the chosen code on the item, so a later use of this
                                    // same item finds a profession code and skips the random draw.
                                    skullMeta.getPersistentDataContainer().set(professionKey, PersistentDataType.STRING, randomProfCode);
                                    // getItemMeta returns a copy, so the edited meta has to be
                                    // written back before the item is serialized.
                                    itemToEquip.setItemMeta(skullMeta);
                                }
                                
                                // Serialized again so that the stored copy carries the new name,
                                // profession tag and skin.
                                String finalBase64 = ItemStackSerializer.serialize(itemToEquip);
                                // Equipping starts only after the record exists; a creation
                                // failure gives the item back.
                                createIdentityInDB(identityUuid, randomProfCode, headText)
                                    .thenAccept(v -> processEquip(player, identityUuid, itemToEquip, finalBase64))
                                    .exceptionally(ex -> {
                                        refundItemSafely(player, itemToEquip, "Failed to register identity: " + ex.getMessage());
                                        return null;
                                    });

                            }, null);
                        }).exceptionally(ex -> {
                            refundItemSafely(player, itemToEquip, "Failed to fetch professions: " + ex.getMessage());
                            return null;
                        });
                        // Ends the random-profession case, so the fixed-profession creation below
                        // does not also run.
                        return;
                    }

                    // Try to grab texture from ItemStack if it exists
                    String headText = null;
                    // A non-skull meta leaves headText null; the identity is still created with
                    // the code already on the item.
                    if (meta instanceof SkullMeta skullMeta) {
                        PlayerProfile profile = skullMeta.getPlayerProfile();
                        if (profile != null) {
                            headText = profile.getProperties().stream()
                                    .filter(p -> p.getName().equals("textures"))
                                    .map(ProfileProperty::getValue)
                                    .findFirst()
                                    .orElse(null);
                        }
                    }

                    createIdentityInDB(identityUuid, professionCode, headText)
                        .thenAccept(v -> processEquip(player, identityUuid, itemToEquip, base64))
                        .exceptionally(ex -> {
                            refundItemSafely(player, itemToEquip, "Failed to register identity: " + ex.getMessage());
                            return null;
                        });
                } else {
                    // The identity already exists, so it is equipped with the unchanged item and
                    // its original serialization.
                    processEquip(player, identityUuid, itemToEquip, base64);
                }
            }).exceptionally(ex -> {
                refundItemSafely(player, itemToEquip, "Failed to fetch identity data: " + ex.getMessage());
                return null;
            });
        } else {
            // The event is already cancelled and nothing has been consumed, so no refund is
            // needed.
            player.sendMessage(Component.text("Failed to verify item in hand.", NamedTextColor.RED));
        }
    }

    /**
     * Returns an item to a player on their scheduler. addItem returns the stacks that did not fit,
     * and those are dropped at the player's location. If the player has gone offline, nothing is
     * given or sent.
     */
    private void refundItemSafely(Player player, ItemStack itemToEquip, String message) {
        player.getScheduler().run(plugin, task -> {
            if (player.isOnline()) {
                player.sendMessage(Component.text(message, NamedTextColor.RED));
                player.getInventory().addItem(itemToEquip).values().forEach(leftover -> 
                    player.getWorld().dropItemNaturally(player.getLocation(), leftover)
                );
            }
        }, null);
    }

    /**
     * Fires the cancellable IdentityEquipEvent on the player's thread, and then records the active
     * identity with its serialized item. A cancelled event or a failed save both refund the item.
     * The success message and the EQUIP log entry happen only while the player is still online.
     */
    private void processEquip(Player player, UUID identityUuid, ItemStack itemToEquip, String base64) {
        player.getScheduler().run(plugin, task -> {
            if (!player.isOnline()) return;

            IdentityEquipEvent equipEvent = new IdentityEquipEvent(player, identityUuid, itemToEquip);
            Bukkit.getPluginManager().callEvent(equipEvent);
            if (equipEvent.isCancelled()) {
                refundItemSafely(player, itemToEquip, "Equipping was cancelled.");
                return;
            }

            MCIdentityProvider.instance.setActiveIdentity(player.getUniqueId(), identityUuid, base64)
                    .thenAccept(v -> {
                        player.getScheduler().run(plugin, innerTask -> {
                            if (player.isOnline()) {
                                player.sendMessage(Component.text("Identity equipped!", NamedTextColor.GREEN));
                                MCIdentityProvider.instance.logAction(player.getUniqueId(), identityUuid, ActionType.EQUIP);
                            }
                        }, null);
                    }).exceptionally(ex -> {
                        refundItemSafely(player, itemToEquip, "Failed to equip identity: " + ex.getMessage());
                        return null;
                    });
        }, null);
    }

    /**
     * Builds the key, properties and stats for a fresh identity, hands them to the provider and
     * then fires IdentityCreationEvent.
     * The returned future fails if creation fails, and callers refund the item in that case.
     */
    private CompletableFuture<Void> createIdentityInDB(UUID identityUuid, String professionCode, String headTexture) {
        // The anonymous implementations capture the arguments; the profession code comes either
        // from the item's tag or from the random draw.
        IdentityKey key = new IdentityKey() {
            @Override public UUID getUniqueId() { return identityUuid; }
            @Override public String getProfessionCode() { return professionCode; }
        };

        // A new identity starts at level 1 with 0 exp, 0 stat points and no model; the head
        // texture may be null.
        IdentityProperties props = new IdentityProperties() {
            @Override public int getLevel() { return 1; }
            @Override public int getExp() { return 0; }
            @Override public int getStatPoints() { return 0; }
            @Override public String getHeadText() { return headTexture; }
            @Override public String getModel() { return null; }
        };

        // Random stats for new identities (0-100 total)
        Random random = new Random();
        int[] points = new int[5];
        for (int i = 0; i < 5; i++) {
            // nextInt(101) gives a value from 0 to 100 inclusive, so a cut point may sit at either
            // end of the range.
            points[i] = random.nextInt(101);
        }
        Arrays.sort(points);
        
        // The sorted points divide the 0-100 range into 6 parts, one for each stat
        int s1 = points[0];
        // Because the points are sorted, every difference is zero or more. The six parts add up to
        // 100 because the differences cancel: for points 10,25,25,60,90 the stats are
        // 10,15,0,35,30,10, and their sum is 100.
        int s2 = points[1] - points[0];
        int s3 = points[2] - points[1];
        int s4 = points[3] - points[2];
        int s5 = points[4] - points[3];
        int s6 = 100 - points[4];

        IdentityStats stats = new IdentityStats() {
            // Energy and health are fixed at 100 and 20; only the six other stats are random.
            @Override public int getEnergy() { return 100; }
            @Override public int getHealth() { return 20; }
            @Override public int getStrength() { return s1; }
            @Override public int getDefense() { return s2; }
            @Override public int getWisdom() { return s3; }
            @Override public int getLuck() { return s4; }
            @Override public int getAgility() { return s5; }
            @Override public int getResilience() { return s6; }
        };

        // thenRun fires IdentityCreationEvent only after the provider's future succeeds, and it
        // runs on the thread that completes that future. A failure skips the event and passes on
        // to the caller's exceptionally.
        return MCIdentityProvider.instance.createIdentity(key, props, stats)
                .thenRun(() -> Bukkit.getPluginManager().callEvent(new IdentityCreationEvent(key, props, stats)));
    }

    /**
     * Routes clicks by exact title equality. Component equality compares the translation key, the
     * fallback and the style, so a GUI must be opened with the same translatable title for its
     * clicks to reach these handlers.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Check Title
        if (event.getView().title().equals(Component.translatable("mcidentity.gui.title", "Identity GUI"))) {
            handleIdentityGuiClick(event);
        } else if (event.getView().title().equals(Component.translatable("mcidentity.gui.rune.title", "Rune GUI"))) {
            handleRuneGuiClick(event);
        } else if (event.getView().title().equals(Component.translatable("mcidentity.gui.ability.title", "Ability GUI"))) {
            handleAbilityGuiClick(event);
        }
    }

    private void handleAbilityGuiClick(InventoryClickEvent event) {
        // Cancel every click in the Ability GUI
        event.setCancelled(true);
        // The cancel comes first, so items in either inventory cannot be moved while this view is
        // open.
        Player player = (Player) event.getWhoClicked();
        int slot = event.getRawSlot();
        
        if (slot == 45) { // Back Button
            // The cast expects the "identity" command's executor to be MCIdentityCommand; raw slot
            // 45 returns to the main identity GUI.
            MCIdentityCommand cmd = (MCIdentityCommand) plugin.getCommand("identity").getExecutor();
            if (cmd != null) cmd.openIdentityGui(player);
        }
    }

    private void handleRuneGuiClick(InventoryClickEvent event) {
        // Cancel every click in the Rune GUI
        event.setCancelled(true);
        // Same as the Ability GUI: raw slot 45 reopens the main identity GUI, and all other clicks
        // only get cancelled.
        Player player = (Player) event.getWhoClicked();
        int slot = event.getRawSlot();
        
        if (slot == 45) { // Back Button
            MCIdentityCommand cmd = (MCIdentityCommand) plugin.getCommand("identity").getExecutor();
            if (cmd != null) cmd.openIdentityGui(player);
        }
    }

    private void handleIdentityGuiClick(InventoryClickEvent event) {
        Player player = (Player) event.getWhoClicked();
        InventoryAction action = event.getAction();
        int slot = event.getRawSlot();

        // Only handle clicks in the top inventory (GUI) 
        if (slot >= 0 && slot < event.getView().getTopInventory().getSize()) {
            event.setCancelled(true);
            
            // Handle Rune GUI Button
            if (slot == 6) {
                // The Rune and Ability buttons check only the RAM session cache, so they depend on
                // onPlayerJoin having reloaded the session.
                if (MCIdentityManager.getSession(player.getUniqueId()).isEmpty()) {
                    player.sendMessage(Component.text("You must be wearing an identity to open the Rune GUI!", NamedTextColor.RED));
                    return;
                }
                MCIdentityCommand cmd = (MCIdentityCommand) plugin.getCommand("identity").getExecutor();
                if (cmd != null) cmd.openIdentityRuneGui(player);
                return;
            }

            // Handle Ability GUI Button
            if (slot == 2) {
                if (MCIdentityManager.getSession(player.getUniqueId()).isEmpty()) {
                    player.sendMessage(Component.text("You must be wearing an identity to open the Ability GUI!", NamedTextColor.RED));
                    return;
                }
                MCIdentityCommand cmd = (MCIdentityCommand) plugin.getCommand("identity").getExecutor();
                if (cmd != null) cmd.openIdentityAbilityGui(player);
                return;
            }

            // Handle Equipping/Unequipping
            if (slot == 4) {
                // Slot 4 holds the worn identity; every other top slot is cancelled and does
                // nothing.
                handleSlot4Click(event, player);
            }
        } else if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
            // Block shift-clicking from the player inventory into the GUI
             event.setCancelled(true);
        }
    }

    private void handleSlot4Click(InventoryClickEvent event, Player player) {
        // Because the click is cancelled, the cursor and slot 4 do not change by themselves; the
        // code below edits them directly.
        event.setCancelled(true); // We handle all interactions manually in slot 4

        ItemStack cursorItem = event.getCursor();
        ItemStack currentItem = event.getCurrentItem();
        InventoryAction action = event.getAction();

        // Equipping logic (placing item in slot 4)
        if (isPlaceAction(action)) {
            // Unlike the right-click path, this path neither creates identities nor assigns
            // professions, so the key's identity is expected to exist already.
            if (isIdentityKey(cursorItem)) {
                // Check if already wearing
                if (MCIdentityManager.getSession(player.getUniqueId()).isPresent()) {
                    player.sendMessage(Component.text("Please unequip your current identity first!", NamedTextColor.RED));
                    return;
                }

                ItemStack itemToEquip = cursorItem.clone();
                itemToEquip.setAmount(1);
                
                // Get UUID from cloned item to ensure we have it for the event
                String uuidStr = itemToEquip.getItemMeta().getPersistentDataContainer().get(identityKey, PersistentDataType.STRING);
                UUID identityUuid;
                try {
                    identityUuid = UUID.fromString(uuidStr);
                } catch (IllegalArgumentException e) {
                    player.sendMessage(Component.text("This identity item is corrupted!", NamedTextColor.RED));
                    return;
                }

                // Call Event
                IdentityEquipEvent equipEvent = new IdentityEquipEvent(player, identityUuid, itemToEquip);
                Bukkit.getPluginManager().callEvent(equipEvent);
                if (equipEvent.isCancelled()) {
                    return;
                }

                // Consume from cursor
                if (cursorItem.getAmount() > 1) {
                    cursorItem.setAmount(cursorItem.getAmount() - 1);
                } else {
                    event.getWhoClicked().setItemOnCursor(null);
                }
                
                final String base64 = ItemStackSerializer.serialize(itemToEquip);

                // Slot 4 is not filled here; after the save, the GUI is reopened so it shows the
                // new state. A failed save returns the key through refundItemSafely.
                MCIdentityProvider.instance.setActiveIdentity(player.getUniqueId(), identityUuid, base64)
                    .thenAccept(v -> {
                        player.getScheduler().run(plugin, task -> {
                            if (player.isOnline()) {
                                player.sendMessage(Component.text("Identity equipped via GUI!", NamedTextColor.GREEN));
                                MCIdentityCommand cmd = (MCIdentityCommand) plugin.getCommand("identity").getExecutor();
                                if (cmd != null) cmd.openIdentityGui(player);
                            }
                        }, null);
                        // Logged on the thread that completes the future, outside the scheduler
                        // task, so it does not depend on the player being online.
                        MCIdentityProvider.instance.logAction(player.getUniqueId(), identityUuid, ActionType.EQUIP);
                    }).exceptionally(ex -> {
                        refundItemSafely(player, itemToEquip, "Failed to equip identity: " + ex.getMessage());
                        return null;
                    });
            } else if (cursorItem != null && cursorItem.getType() != Material.AIR) {
                // The click is still cancelled, so a non-key item stays on the cursor.
                player.sendMessage(Component.text("Only identity keys can be placed here!", NamedTextColor.RED));
            }
        }
        // Unequipping logic (taking item from slot 4)
        else if (isTakeAction(action) && isIdentityKey(currentItem)) {
             // Clone the item before clearing the slot, so the player receives a copy that stays
             // valid after the slot is emptied.
             ItemStack itemToTake = currentItem.clone();
             String uuidStr = itemToTake.getItemMeta().getPersistentDataContainer().get(identityKey, PersistentDataType.STRING);
             UUID identityUuid = UUID.fromString(uuidStr);

             // Call Unequip Event
             IdentityUnequipEvent unequipEvent = new IdentityUnequipEvent(player, identityUuid);
             Bukkit.getPluginManager().callEvent(unequipEvent);
             if (unequipEvent.isCancelled()) {
                 return;
             }

             // Emptied now, so a second click before the save completes finds no key to take
             event.getView().getTopInventory().setItem(4, null);
             // Give it back to player
             Map<Integer, ItemStack> leftOver = player.getInventory().addItem(itemToTake);
             // If full, drop it
             leftOver.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));

             // Passing null for both the identity and the content clears the active identity.
             MCIdentityProvider.instance.setActiveIdentity(player.getUniqueId(), null, null)
                 .thenAccept(v -> {
                     player.getScheduler().run(plugin, task -> {
                         if (player.isOnline()) {
                            player.sendMessage(Component.text("Identity unequipped via GUI.", NamedTextColor.YELLOW));
                            MCIdentityCommand cmd = (MCIdentityCommand) plugin.getCommand("identity").getExecutor();
                            if (cmd != null) cmd.openIdentityGui(player);
                         }
                     }, null);
                     MCIdentityProvider.instance.logAction(player.getUniqueId(), identityUuid, ActionType.UNEQUIP);
                 });
        }
    }

    private boolean isPlaceAction(InventoryAction action) {
        // SWAP_WITH_CURSOR counts as placing, so dropping a key onto a filled slot 4 follows the
        // equip path; the current item is not moved, since the click is cancelled.
        return action == InventoryAction.PLACE_ALL || 
               action == InventoryAction.PLACE_ONE || 
               action == InventoryAction.PLACE_SOME ||
               action == InventoryAction.SWAP_WITH_CURSOR;
    }

    private boolean isTakeAction(InventoryAction action) {
        // MOVE_TO_OTHER_INVENTORY lets a shift-click on slot 4 unequip as well.
        return action == InventoryAction.PICKUP_ALL || 
               action == InventoryAction.PICKUP_HALF || 
               action == InventoryAction.PICKUP_ONE || 
               action == InventoryAction.PICKUP_SOME ||
               action == InventoryAction.MOVE_TO_OTHER_INVENTORY; // Allow shift-click to unequip
    }

    private boolean isIdentityKey(ItemStack item) {
        // Checks only that the tag is present; whether the value is a valid UUID is checked later
        // by the callers that parse it.
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(identityKey, PersistentDataType.STRING);
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        ItemStack item = event.getItemInHand();
        if (isIdentityKey(item)) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(Component.text("You cannot place the Identity Key as a block!", NamedTextColor.RED));
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        // Cloned so the callbacks keep the death position after the player respawns or moves.
        Location deathLocation = player.getLocation().clone();
        UUID playerUuid = player.getUniqueId();

        // Reads the session from the provider rather than the RAM cache, so the identity's stored
        // content is available.
        MCIdentityProvider.instance.getSession(playerUuid).thenAccept(optSession -> {
            optSession.ifPresent(session -> {
                // Read the session data
                UUID identityUuid = session.getIdentityUniqueId();
                // The content key is the base64 item saved by setActiveIdentity; with a null key,
                // the event fires with a null item and nothing is dropped.
                String base64 = session.getContentKey();
                
                try {
                    ItemStack identityItem = (base64 != null) ? ItemStackSerializer.deserialize(base64) : null;

                    // Process death and drop logic on the RegionScheduler for the death location.
                    Bukkit.getRegionScheduler().run(plugin, deathLocation, task -> {
                        // Call IdentityDeathEvent
                        IdentityDeathEvent deathEvent = new IdentityDeathEvent(player, identityUuid, identityItem);
                        // Defaults to dropping; a listener can set this to false to keep the
                        // identity worn after death.
                        deathEvent.setDrop(true); // Default to true
                        Bukkit.getPluginManager().callEvent(deathEvent);

                        if (deathEvent.isDrop()) {
                            // 1. Unequip identity in DB and RAM
                            MCIdentityProvider.instance.setActiveIdentity(playerUuid, null, null).thenAccept(v -> {
                                // 2. Drop the item if it could be deserialized
                                if (identityItem != null) {
                                    // Drop the item on the region thread of the death location
                                    Bukkit.getRegionScheduler().run(plugin, deathLocation, dropTask -> {
                                        if (deathLocation.getWorld() != null) {
                                            // Hold a chunk ticket while dropping the item
                                            deathLocation.getChunk().addPluginChunkTicket(plugin);
                                            try {
                                                deathLocation.getWorld().dropItemNaturally(deathLocation, identityItem);
                                                
                                                // The player is looked up again by UUID, so the
                                                // message reaches them only if they are online at
                                                // the moment of the drop.
                                                Player onlinePlayer = Bukkit.getPlayer(playerUuid);
                                                if (onlinePlayer != null && onlinePlayer.isOnline()) {
                                                    onlinePlayer.sendMessage(Component.text("Your identity has been dropped due to death!", NamedTextColor.RED));
                                                }
                                            } finally {
                                                deathLocation.getChunk().removePluginChunkTicket(plugin);
                                            }
                                        }
                                    });
                                    // Logged as soon as the drop task is scheduled, before that
                                    // task runs.
                                    MCIdentityProvider.instance.logAction(playerUuid, identityUuid, ActionType.DEATH_DROP);
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    // Catches only failures from deserializing and scheduling; exceptions thrown
                    // later inside the scheduled tasks are not caught here.
                    plugin.getLogger().severe("Failed to process death event for " + player.getName());
                    e.printStackTrace();
                }
            });
        });
    }
}
