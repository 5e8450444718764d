/*
 * Handles the /identity command for players. With no arguments it opens a nine-slot hub menu. The
 * subcommands show help, give admins ability, rune and identity-key items, unequip the worn
 * identity, or print an identity's data. Data comes from MCIdentityProvider.instance as
 * CompletableFutures that may complete on other threads. Each callback therefore hops back through
 * the player's entity scheduler and checks that the player is still online before it touches an
 * inventory or sends a message. Identity-key items are player heads that store an identity UUID in
 * their persistent data, which the check subcommand reads back to look the identity up.
 */
package io.gitlab.torrotra.foliamc.commands;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import io.gitlab.torrotra.api.model.Ability;
import io.gitlab.torrotra.api.model.AbilityType;
import io.gitlab.torrotra.api.model.ActionType;
import io.gitlab.torrotra.api.model.ActiveIdentitySession;
import io.gitlab.torrotra.api.model.IdentityKey;
import io.gitlab.torrotra.api.model.IdentityProperties;
import io.gitlab.torrotra.api.model.IdentitySession;
import io.gitlab.torrotra.api.model.IdentityStats;
import io.gitlab.torrotra.api.model.Profession;
import io.gitlab.torrotra.api.model.Rune;
import io.gitlab.torrotra.bukkit.event.IdentityCreationEvent;
import io.gitlab.torrotra.common.MCIdentityManager;
import io.gitlab.torrotra.common.MCIdentityProvider;
import io.gitlab.torrotra.foliamc.MCIdentityPlugin;
import io.gitlab.torrotra.foliamc.util.HeadTexture;
import io.gitlab.torrotra.foliamc.util.ItemStackSerializer;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;

/**
 * The only state is the plugin handle and two persistent-data keys. Nothing is kept per player, so
 * one instance serves every sender.
 */
public class MCIdentityCommand implements CommandExecutor {
    /**
     * Used as the owning plugin for every player-scheduler task and as the namespace of both keys
     * below.
     */
    private final MCIdentityPlugin plugin;
    /**
     * Persistent-data key under which identity-key items hold their identity UUID as a string.
     * Both create methods write it and the check subcommand reads it.
     */
    private final NamespacedKey identityKey;
    /**
     * Persistent-data key for the profession system code. Only createIdentityItem writes it, so
     * random identity items carry no profession code.
     */
    private final NamespacedKey professionKey;

    /**
     * Both keys are namespaced by this plugin, so an item tagged here can only be read back with a
     * NamespacedKey built from the same plugin and the same key string.
     */
    public MCIdentityCommand(MCIdentityPlugin plugin) {
        this.plugin = plugin;
        this.identityKey = new NamespacedKey(plugin, "identity_uuid");
        this.professionKey = new NamespacedKey(plugin, "profession_code");
    }

    /**
     * Dispatches on args[0], matched case-insensitively. Every recognised branch returns true,
     * even on errors, so Bukkit only prints the plugin.yml usage text for an unknown subcommand,
     * which falls through to the final return false.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Non-players such as the console are turned away here, because every branch below needs a
        // player inventory, a player scheduler or the player's UUID.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }

        // A bare /identity opens the hub menu. The menu is built asynchronously, so nothing shows
        // until the session lookup completes.
        if (args.length == 0) {
            openIdentityGui(player);
            return true;
        }

        if (args[0].equalsIgnoreCase("help")) {
            sendHelp(player);
            return true;
        }

        // The permission check sits inside the "get" test. Any other form, such as "/identity
        // ability" alone or a missing code, shows the help to anyone.
        if (args[0].equalsIgnoreCase("ability")) {
            if (args.length >= 3 && args[1].equalsIgnoreCase("get")) {
                if (!player.hasPermission("mcidentity.admin")) {
                    player.sendMessage(Component.text("You do not have permission to use this command!", NamedTextColor.RED));
                    return true;
                }
                // Lowercasing only changes the text of the not-found message, because the filter
                // below compares with equalsIgnoreCase anyway.
                String abilityCode = args[2].toLowerCase();
                // Loads the whole ability catalogue and takes the first matching system code, so
                // if codes repeat the earliest one in the collection's order wins.
                MCIdentityProvider.instance.getAbilities().thenAccept(abilities -> {
                    Optional<Ability> optAbility = abilities.stream()
                            .filter(a -> a.getSystemCode().equalsIgnoreCase(abilityCode))
                            .findFirst();
                    if (optAbility.isEmpty()) {
                        // The callback may run off the player's thread, so the message goes
                        // through the entity scheduler. With a null retired callback, nothing runs
                        // at all if the player entity is already retired.
                        player.getScheduler().run(plugin, task -> {
                            if (player.isOnline())
                                player.sendMessage(Component.text("Ability '" + abilityCode + "' not found!", NamedTextColor.RED));
                        }, null);
                        return;
                    }
                    Ability ability = optAbility.get();
                    player.getScheduler().run(plugin, task -> {
                        // Checked again inside the task because the player may have logged out
                        // while the catalogue was loading.
                        if (!player.isOnline()) return;
                        ItemStack item = new ItemStack(Material.PAPER);
                        ItemMeta meta = item.getItemMeta();
                        if (meta != null) {
                            // Any type other than ACTIVE is labelled Passive. For an active global
                            // ability named "X", the built name is "X <Active> <Global>".
                            String typeStr = ability.getAbilityType() == AbilityType.ACTIVE ? "Active" : "Passive";
                            StringBuilder nameBuilder = new StringBuilder();
                            nameBuilder.append(ability.getDisplayName()).append(" <").append(typeStr).append(">");
                            if (ability.isGlobal()) nameBuilder.append(" <Global>");
                            // Italic is switched off explicitly because custom item names render
                            // in italics by default.
                            meta.displayName(Component.text(nameBuilder.toString()).decoration(TextDecoration.ITALIC, false));
                            item.setItemMeta(meta);
                        }
                        player.getInventory().addItem(item);
                        player.sendMessage(Component.text("You received the ability item for: " + ability.getDisplayName(), NamedTextColor.GREEN));
                    }, null);
                });
                return true;
            }
            sendHelp(player);
            return true;
        }

        if (args[0].equalsIgnoreCase("rune")) {
            // Follows the same rules as the ability branch: admin only, the first case-insensitive
            // code match, and the item is handed out on the player's thread.
            if (args.length >= 3 && args[1].equalsIgnoreCase("get")) {
                if (!player.hasPermission("mcidentity.admin")) {
                    player.sendMessage(Component.text("You do not have permission to use this command!", NamedTextColor.RED));
                    return true;
                }
                String runeCode = args[2].toLowerCase();
                MCIdentityProvider.instance.getRunes().thenAccept(runes -> {
                    Optional<Rune> optRune = runes.stream()
                            .filter(r -> r.getSystemCode().equalsIgnoreCase(runeCode))
                            .findFirst();
                    if (optRune.isEmpty()) {
                        player.getScheduler().run(plugin, task -> {
                            if (player.isOnline())
                                player.sendMessage(Component.text("Rune '" + runeCode + "' not found!", NamedTextColor.RED));
                        }, null);
                        return;
                    }
                    Rune rune = optRune.get();
                    player.getScheduler().run(plugin, task -> {
                        if (!player.isOnline()) return;
                        // Rune items are plain flint whose only link to the rune is the display
                        // name, built as the rune's display name followed by " Rune".
                        ItemStack item = new ItemStack(Material.FLINT);
                        ItemMeta meta = item.getItemMeta();
                        if (meta != null) {
                            meta.displayName(Component.text(rune.getDisplayName() + " Rune").decoration(TextDecoration.ITALIC, false));
                            item.setItemMeta(meta);
                        }
                        player.getInventory().addItem(item);
                        player.sendMessage(Component.text("You received the rune item for: " + rune.getDisplayName(), NamedTextColor.GREEN));
                    }, null);
                });
                return true;
            }
            sendHelp(player);
            return true;
        }

        if (args[0].equalsIgnoreCase("get")) {
            // The permission is checked before the argument count, so players without permission
            // see the permission error rather than the usage line.
            if (!player.hasPermission("mcidentity.admin")) {
                player.sendMessage(Component.text("You do not have permission to use this command!", NamedTextColor.RED));
                return true;
            }
            if (args.length >= 2) {
                String professionCode = args[1].toLowerCase();
                // The optional third argument is used as-is as the "textures" profile property
                // value. If it is absent, the create methods fall back to their own default
                // textures.
                String customTexture = args.length >= 3 ? args[2] : null;

                // "random" is checked before any provider call, so a profession whose code is
                // "random" can never be selected through this command.
                if (professionCode.equalsIgnoreCase("random")) {
                    createRandomIdentityItem(player, customTexture);
                    return true;
                }

                // Looks the profession up in the full catalogue. On a match, createIdentityItem is
                // called directly on the future's thread, and that method does its own hop to the
                // player's scheduler.
                MCIdentityProvider.instance.getProfessions().thenAccept(professions -> {
                    Optional<Profession> optProfession = professions.stream()
                            .filter(p -> p.getSystemCode().equalsIgnoreCase(professionCode))
                            .findFirst();

                    if (optProfession.isEmpty()) {
                        player.getScheduler().run(plugin, task -> {
                            if (player.isOnline())
                                player.sendMessage(Component.text("Error: Profession '" + professionCode + "' does not exist!", NamedTextColor.RED));
                        }, null);
                        return;
                    }

                    createIdentityItem(player, optProfession.get(), customTexture);
                });
                return true;
            }
            player.sendMessage(Component.text("Usage: /identity get <profession|random> [head texture]", NamedTextColor.RED));
            return true;
        }

        // Unequipping takes two steps. The session is read first to capture its identity UUID and
        // stored item, and then the active identity is cleared.
        if (args[0].equalsIgnoreCase("unuse")) {
            MCIdentityProvider.instance.getSession(player.getUniqueId()).thenAccept(optSession -> {
                if (optSession.isEmpty()) {
                    player.getScheduler().run(plugin, task -> {
                        if (player.isOnline())
                            player.sendMessage(Component.text("You are not currently wearing an identity!", NamedTextColor.RED));
                    }, null);
                    return;
                }

                IdentitySession session = optSession.get();
                UUID identityUuid = session.getIdentityUniqueId();
                // The content key holds the worn item as a serialized string. It is captured
                // before the clear below so the item can be rebuilt afterwards.
                String base64 = session.getContentKey();

                // Passing null for both values clears the active identity. The item is only
                // rebuilt and returned after this future completes, so a failed clear returns
                // nothing.
                MCIdentityProvider.instance.setActiveIdentity(player.getUniqueId(), null, null).thenAccept(v -> {
                    if (base64 != null) {
                        try {
                            // Deserialising before scheduling means a malformed string lands in
                            // the catch below. In that case no item is given and no UNEQUIP action
                            // is logged.
                            ItemStack item = ItemStackSerializer.deserialize(base64);
                            player.getScheduler().run(plugin, task -> {
                                if (player.isOnline()) {
                                    player.getInventory().addItem(item);
                                    player.sendMessage(Component.text("Identity unequipped and returned to inventory.", NamedTextColor.GREEN));
                                }
                            }, null);
                            // Logged from the future's thread right after scheduling, without
                            // waiting for the scheduled inventory task to run.
                            MCIdentityProvider.instance.logAction(player.getUniqueId(), identityUuid, ActionType.UNEQUIP);
                        } catch (Exception e) {
                            player.getScheduler().run(plugin, task -> {
                                if (player.isOnline())
                                    player.sendMessage(Component.text("Failed to recover identity item!", NamedTextColor.RED));
                            }, null);
                            e.printStackTrace();
                        }
                    }
                });
            });
            return true;
        }

        if (args[0].equalsIgnoreCase("check")) {
            // The main hand is checked first. The worn identity is reported only when the held
            // item has no identity tag.
            ItemStack item = player.getInventory().getItemInMainHand();
            boolean checkedHand = false;
            // getItemInMainHand returns an AIR stack for an empty hand, and an AIR stack has no
            // meta to read, hence this guard.
            if (item.getType() != Material.AIR && item.hasItemMeta()) {
                ItemMeta meta = item.getItemMeta();
                String uuidStr = meta.getPersistentDataContainer().get(identityKey, PersistentDataType.STRING);
                if (uuidStr != null) {
                    // The stored value must be the UUID string written by the create methods,
                    // because UUID.fromString only accepts the standard hyphenated form.
                    UUID uuid = UUID.fromString(uuidStr);
                    fetchAndDisplayIdentityInfo(player, uuid);
                    checkedHand = true;
                }
            }
            if (!checkedHand) {
                // This fallback asks MCIdentityManager synchronously rather than going through the
                // provider, so the data is rendered immediately on the command's own thread with
                // no scheduler hop.
                Optional<ActiveIdentitySession> optRamSession = MCIdentityManager.getSession(player.getUniqueId());
                if (optRamSession.isPresent()) {
                    ActiveIdentitySession session = optRamSession.get();
                    renderIdentityInfo(player, session.identityUuid(), session.identityKey(), session.properties(), session.stats());
                } else {
                    player.sendMessage(Component.text("You are not wearing an identity and not holding an identity key!", NamedTextColor.RED));
                }
            }
            return true;
        }

        // Returning false makes Bukkit send the command's configured usage message.
        return false;
    }

    /**
     * Admin commands are listed only to senders holding mcidentity.admin, the same permission the
     * admin branches check.
     */
    private void sendHelp(Player player) {
        player.sendMessage(Component.text("--- MCIdentity Help ---", NamedTextColor.GOLD, TextDecoration.BOLD));
        player.sendMessage(Component.text("/identity", NamedTextColor.YELLOW).append(Component.text(" - Open the main Identity GUI.", NamedTextColor.GRAY)));
        player.sendMessage(Component.text("/identity help", NamedTextColor.YELLOW).append(Component.text(" - Show this help message.", NamedTextColor.GRAY)));
        player.sendMessage(Component.text("/identity check", NamedTextColor.YELLOW).append(Component.text(" - Check the identity key in hand or equipped identity.", NamedTextColor.GRAY)));
        player.sendMessage(Component.text("/identity unuse", NamedTextColor.YELLOW).append(Component.text(" - Unequip your current active identity.", NamedTextColor.GRAY)));

        if (player.hasPermission("mcidentity.admin")) {
            player.sendMessage(Component.text("--- Admin Commands ---", NamedTextColor.RED, TextDecoration.BOLD));
            player.sendMessage(Component.text("/identity ability get <system code>", NamedTextColor.YELLOW).append(Component.text(" - Get an ability item.", NamedTextColor.GRAY)));
            player.sendMessage(Component.text("/identity rune get <system code>", NamedTextColor.YELLOW).append(Component.text(" - Get a rune item.", NamedTextColor.GRAY)));
            player.sendMessage(Component.text("/identity get <profession|random> [texture]", NamedTextColor.YELLOW).append(Component.text(" - Give an identity key item.", NamedTextColor.GRAY)));
        }
    }

    /**
     * Builds the hub from the player's current session. All inventory work happens inside the
     * scheduled task because the session future may complete on another thread.
     */
    public void openIdentityGui(Player player) {
        MCIdentityProvider.instance.getSession(player.getUniqueId()).thenAccept(optSession -> {
            player.getScheduler().run(plugin, task -> {
                if (!player.isOnline()) return;

                // Nine slots form a single row. The title is translatable, with "Identity GUI"
                // shown when the client has no translation for the key.
                Inventory gui = Bukkit.createInventory(player, 9, Component.translatable("mcidentity.gui.title", "Identity GUI"));

                // Create black glass pane
                ItemStack blackGlass = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
                ItemMeta glassMeta = blackGlass.getItemMeta();
                if (glassMeta != null) {
                    glassMeta.displayName(Component.empty());
                    blackGlass.setItemMeta(glassMeta);
                }

                // Fill empty slots with black glass pane, except reserved slots
                for (int i = 0; i < 9; i++) {
                    // Slots 2, 4 and 6 are left out of the filler. They are set just below to the
                    // ability head, the identity and the rune head.
                    if (i != 4 && i != 6 && i != 2) { // Skip reserved slots
                        gui.setItem(i, blackGlass);
                    }
                }

                // Create head for Rune GUI
                gui.setItem(6, createCustomHead(HeadTexture.RUNE_GUI, "mcidentity.gui.button.rune", "Rune GUI"));

                // Create head for Ability GUI
                gui.setItem(2, createCustomHead(HeadTexture.ABILITY_GUI, "mcidentity.gui.button.ability", "Ability GUI"));

                // Place equipped identity at center slot
                if (optSession.isPresent()) {
                    // The session's content key is the serialized item the player is wearing, the
                    // same string the unuse branch turns back into an item.
                    String base64 = optSession.get().getContentKey();
                    if (base64 != null) {
                        try {
                            ItemStack identityItem = ItemStackSerializer.deserialize(base64);
                            // If deserialisation throws, slot 4 stays empty, because the filler
                            // loop skipped it.
                            gui.setItem(4, identityItem);
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                } else {
                    // Display a red glass placeholder if no identity is equipped
                    ItemStack noIdentitySlot = new ItemStack(Material.RED_STAINED_GLASS_PANE);
                    ItemMeta placeholderMeta = noIdentitySlot.getItemMeta();
                    if (placeholderMeta != null) {
                        placeholderMeta.displayName(Component.text("Identity Slot", NamedTextColor.RED).decoration(TextDecoration.ITALIC, false));
                        noIdentitySlot.setItemMeta(placeholderMeta);
                    }
                    // The red pane marks slot 4 when no session exists.
                    gui.setItem(4, noIdentitySlot);
                }

                // Opened only after all nine slots are set, so the player never sees a half-filled
                // menu.
                player.openInventory(gui);
            }, null);
        });
    }

    /**
     * Shows the ten ability slots of the worn identity. Without a session, only an error message
     * is sent.
     */
    public void openIdentityAbilityGui(Player player) {
        MCIdentityProvider.instance.getSession(player.getUniqueId()).thenAccept(optSession -> {
            if (optSession.isEmpty()) {
                player.getScheduler().run(plugin, t -> {
                    if (player.isOnline())
                        player.sendMessage(Component.text("You must have an active identity session!", NamedTextColor.RED));
                }, null);
                return;
            }
            UUID identityUuid = optSession.get().getIdentityUniqueId();
            // Both requests are started before waiting, so the equipped map and the catalogue load
            // in parallel.
            CompletableFuture<Map<Integer, String>> equippedFuture = MCIdentityProvider.instance.getEquippedAbilities(identityUuid);
            CompletableFuture<Collection<Ability>> abilitiesFuture = MCIdentityProvider.instance.getAbilities();

            // allOf completes exceptionally if either future fails, in which case this callback is
            // skipped and no menu opens.
            CompletableFuture.allOf(equippedFuture, abilitiesFuture).thenAccept(v -> {
                player.getScheduler().run(plugin, task -> {
                    if (!player.isOnline()) return;

                    // join cannot block here because allOf has already seen both futures complete.
                    Map<Integer, String> equipped = equippedFuture.join();
                    Collection<Ability> allAbilities = abilitiesFuture.join();

                    // Maps system codes to display names. Collectors.toMap throws
                    // IllegalStateException on a repeated code and NullPointerException on a null
                    // display name, so the catalogue must avoid both.
                    Map<String, String> abilityNameMap = allAbilities.stream()
                            .collect(Collectors.toMap(Ability::getSystemCode, Ability::getDisplayName));

                    // 54 slots make six rows, which fits the highest used slot, 53.
                    Inventory gui = Bukkit.createInventory(player, 54, Component.translatable("mcidentity.gui.ability.title", "Ability GUI"));

                // Create black glass pane
                ItemStack blackGlass = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
                ItemMeta blackMeta = blackGlass.getItemMeta();
                if (blackMeta != null) {
                    blackMeta.displayName(Component.empty());
                    blackGlass.setItemMeta(blackMeta);
                }

                // GUI slots with their fallback slot names (53 is the ultimate slot)
                Map<Integer, String> abilitySlots = Map.of(
                        10, "Ability slot 1", 12, "Ability slot 2", 14, "Ability slot 3", 16, "Ability slot 4",
                        29, "Ability slot 5", 31, "Ability slot 6", 33, "Ability slot 7",
                        48, "Ability slot 8", 50, "Ability slot 9",
                        53, "Ability slot ultimate"
                );

                // Logical 1-10 to GUI slot mapping
                int[] guiSlotOrder = {10, 12, 14, 16, 29, 31, 33, 48, 50, 53};

                // Each of the 54 slots gets exactly one item. Slot 45 is the back button, the ten
                // mapped slots show their equipped state, and every other slot gets the black
                // filler pane.
                for (int i = 0; i < 54; i++) {
                    if (i == 45) {
                        // Slot 45: Back Head
                        gui.setItem(45, createCustomHead(HeadTexture.BACK_BUTTON, "mcidentity.gui.button.back", "Back to Identity GUI"));
                    } else if (abilitySlots.containsKey(i)) {
                        // Turns a GUI slot into its 1-based logical slot by its position in
                        // guiSlotOrder. For example, slot 29 is at index 4, so it is logical slot
                        // 5, and slot 53 is logical slot 10.
                        int logicSlot = -1;
                        for (int j = 0; j < guiSlotOrder.length; j++) {
                            if (guiSlotOrder[j] == i) {
                                logicSlot = j + 1;
                                break;
                            }
                        }

                        // The equipped map is keyed by logical slot 1 to 10, not by GUI slot,
                        // which is why the translation above is needed.
                        String abilityCode = equipped.get(logicSlot);
                        // An equipped code missing from the catalogue is shown as an empty red
                        // slot, the same as an unfilled slot.
                        if (abilityCode != null && abilityNameMap.containsKey(abilityCode)) {
                            // Get ability display name
                            String abilityName = abilityNameMap.get(abilityCode);
                            ItemStack limeGlass = new ItemStack(Material.LIME_STAINED_GLASS_PANE);
                            ItemMeta limeMeta = limeGlass.getItemMeta();
                            if (limeMeta != null) {
                                limeMeta.displayName(Component.text(abilityName, NamedTextColor.GREEN).decoration(TextDecoration.ITALIC, false));
                                limeGlass.setItemMeta(limeMeta);
                            }
                            gui.setItem(i, limeGlass);
                        } else {
                            String name = abilitySlots.get(i);
                            // The translation key uses the text after the last space of the
                            // fallback name. "Ability slot 3" gives mcidentity.gui.ability.slot.3,
                            // and slot 53 gives mcidentity.gui.ability.slot.ultimate.
                            String key = "mcidentity.gui.ability.slot." + (i == 53 ? "ultimate" : name.substring(name.lastIndexOf(" ") + 1));
                            ItemStack redGlass = new ItemStack(Material.RED_STAINED_GLASS_PANE);
                            ItemMeta redMeta = redGlass.getItemMeta();
                            if (redMeta != null) {
                                redMeta.displayName(Component.translatable(key, name).color(NamedTextColor.RED).decoration(TextDecoration.ITALIC, false));
                                redGlass.setItemMeta(redMeta);
                            }
                            gui.setItem(i, redGlass);
                        }
                    } else {
                        gui.setItem(i, blackGlass);
                    }
                }

                    player.openInventory(gui);
                }, null);
            });
        });
    }

    /**
     * Mirrors the ability menu in slot layout, logical-slot mapping, colours and translation-key
     * scheme, but uses rune data and rune keys.
     */
    public void openIdentityRuneGui(Player player) {
        MCIdentityProvider.instance.getSession(player.getUniqueId()).thenAccept(optSession -> {
            if (optSession.isEmpty()) {
                player.getScheduler().run(plugin, t -> {
                    if (player.isOnline())
                        player.sendMessage(Component.text("You must have an active identity session!", NamedTextColor.RED));
                }, null);
                return;
            }
            UUID identityUuid = optSession.get().getIdentityUniqueId();
            // The overload taking the identity UUID returns that identity's equipped runes keyed
            // by logical slot. The no-argument call below returns the full rune catalogue.
            CompletableFuture<Map<Integer, String>> equippedFuture = MCIdentityProvider.instance.getRunes(identityUuid);
            CompletableFuture<Collection<Rune>> runesFuture = MCIdentityProvider.instance.getRunes();

            CompletableFuture.allOf(equippedFuture, runesFuture).thenAccept(v -> {
                player.getScheduler().run(plugin, task -> {
                    if (!player.isOnline()) return;

                    Map<Integer, String> equipped = equippedFuture.join();
                    Collection<Rune> allRunes = runesFuture.join();

                    // Has the same toMap rule as the ability menu: rune system codes must be
                    // unique and display names non-null, or the callback throws and no menu opens.
                    Map<String, String> runeNameMap = allRunes.stream()
                            .collect(Collectors.toMap(Rune::getSystemCode, Rune::getDisplayName));

                    Inventory gui = Bukkit.createInventory(player, 54, Component.translatable("mcidentity.gui.rune.title", "Rune GUI"));

                // Create black glass pane
                ItemStack blackGlass = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
                ItemMeta blackMeta = blackGlass.getItemMeta();
                if (blackMeta != null) {
                    blackMeta.displayName(Component.empty());
                    blackGlass.setItemMeta(blackMeta);
                }

                // GUI slots with their fallback slot names (53 is the ultimate slot)
                Map<Integer, String> runeSlots = Map.of(
                        10, "Rune slot 1", 12, "Rune slot 2", 14, "Rune slot 3", 16, "Rune slot 4",
                        29, "Rune slot 5", 31, "Rune slot 6", 33, "Rune slot 7",
                        48, "Rune slot 8", 50, "Rune slot 9",
                        53, "Rune slot ultimate"
                );

                // Logical 1-10 to GUI slot mapping
                int[] guiSlotOrder = {10, 12, 14, 16, 29, 31, 33, 48, 50, 53};

                for (int i = 0; i < 54; i++) {
                    if (i == 45) {
                        // Slot 45: Back Head
                        gui.setItem(45, createCustomHead(HeadTexture.BACK_BUTTON, "mcidentity.gui.button.back", "Back to Identity GUI"));
                    } else if (runeSlots.containsKey(i)) {
                        // Has the same position lookup as the ability menu. For example, GUI slot
                        // 50 is at index 8 of guiSlotOrder, so it is logical slot 9.
                        int logicSlot = -1;
                        for (int j = 0; j < guiSlotOrder.length; j++) {
                            if (guiSlotOrder[j] == i) {
                                logicSlot = j + 1;
                                break;
                            }
                        }

                        String runeCode = equipped.get(logicSlot);
                        // An equipped code that is missing from the rune catalogue is shown as an
                        // empty red slot.
                        if (runeCode != null && runeNameMap.containsKey(runeCode)) {
                            // Get rune display name
                            String runeName = runeNameMap.get(runeCode);
                            ItemStack limeGlass = new ItemStack(Material.LIME_STAINED_GLASS_PANE);
                            ItemMeta limeMeta = limeGlass.getItemMeta();
                            if (limeMeta != null) {
                                limeMeta.displayName(Component.text(runeName, NamedTextColor.GREEN).decoration(TextDecoration.ITALIC, false));
                                limeGlass.setItemMeta(limeMeta);
                            }
                            gui.setItem(i, limeGlass);
                        } else {
                            String name = runeSlots.get(i);
                            // For example, "Rune slot 7" gives the key mcidentity.gui.rune.slot.7,
                            // and slot 53 maps to mcidentity.gui.rune.slot.ultimate.
                            String key = "mcidentity.gui.rune.slot." + (i == 53 ? "ultimate" : name.substring(name.lastIndexOf(" ") + 1));
                            ItemStack redGlass = new ItemStack(Material.RED_STAINED_GLASS_PANE);
                            ItemMeta redMeta = redGlass.getItemMeta();
                            if (redMeta != null) {
                                redMeta.displayName(Component.translatable(key, name).color(NamedTextColor.RED).decoration(TextDecoration.ITALIC, false));
                                redGlass.setItemMeta(redMeta);
                            }
                            gui.setItem(i, redGlass);
                        }
                    } else {
                        gui.setItem(i, blackGlass);
                    }
                }

                player.openInventory(gui);
                }, null);
            });
        });
    }

    /**
     * Builds a named player-head button whose skin comes from the given texture value. It is used
     * for the hub's ability and rune heads and the back button of both slot menus.
     */
    private ItemStack createCustomHead(String texture, String translationKey, String fallback) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.translatable(translationKey, fallback).decoration(TextDecoration.ITALIC, false));
            // Each call creates a profile with a fresh random UUID. The "textures" property value,
            // not the profile identity, decides what the head looks like.
            PlayerProfile profile = Bukkit.createProfile(UUID.randomUUID());
            profile.setProperty(new ProfileProperty("textures", texture));
            meta.setPlayerProfile(profile);
            head.setItemMeta(meta);
        }
        return head;
    }

    /**
     * Rebuilds an identity's data from the provider in two stages. The key is fetched first, then
     * properties and stats are fetched in parallel, and everything is rendered on the player's
     * thread.
     */
    private void fetchAndDisplayIdentityInfo(Player player, UUID uuid) {
        MCIdentityProvider.instance.getIdentityKey(uuid).thenAccept(optKey -> {
            // Without a key record the lookup stops here, and properties and stats are never
            // requested.
            if (optKey.isEmpty()) {
                player.getScheduler().run(plugin, task -> {
                    if (player.isOnline()) player.sendMessage(Component.text("Identity data not found in database.", NamedTextColor.RED));
                }, null);
                return;
            }
            IdentityKey key = optKey.get();

            // Both requests are started together. allOf then waits for both, and a failure in
            // either skips the rendering.
            CompletableFuture<Optional<IdentityProperties>> propsFuture = MCIdentityProvider.instance.getProperties(uuid);
            CompletableFuture<Optional<IdentityStats>> statsFuture = MCIdentityProvider.instance.getStats(uuid);

            CompletableFuture.allOf(propsFuture, statsFuture).thenAccept(v -> {
                Optional<IdentityProperties> optProps = propsFuture.join();
                Optional<IdentityStats> optStats = statsFuture.join();

                player.getScheduler().run(plugin, task -> {
                    if (!player.isOnline()) return;
                    // Both parts must be present. A key with only properties or only stats is
                    // reported as incomplete rather than shown partly.
                    if (optProps.isEmpty() || optStats.isEmpty()) {
                        player.sendMessage(Component.text("Identity data is incomplete in database.", NamedTextColor.RED));
                        return;
                    }
                    renderIdentityInfo(player, uuid, key, optProps.get(), optStats.get());
                }, null);
            });
        });
    }

    /**
     * Sends one chat line per field. It must run where sending to the player is allowed, which is
     * the player's scheduler task or the command's own thread.
     */
    private void renderIdentityInfo(Player player, UUID uuid, IdentityKey key, IdentityProperties props, IdentityStats stats) {
        player.sendMessage(Component.text("--- Identity Data ---", NamedTextColor.GOLD, TextDecoration.BOLD));
        player.sendMessage(Component.text("UUID: ", NamedTextColor.GRAY).append(Component.text(uuid.toString(), NamedTextColor.WHITE)));
        player.sendMessage(Component.text("Profession: ", NamedTextColor.GRAY).append(Component.text(key.getProfessionCode(), NamedTextColor.GREEN)));
        player.sendMessage(Component.text("Level: ", NamedTextColor.GRAY).append(Component.text(props.getLevel(), NamedTextColor.YELLOW)));
        player.sendMessage(Component.text("Exp: ", NamedTextColor.GRAY).append(Component.text(props.getExp(), NamedTextColor.YELLOW)));
        player.sendMessage(Component.text("Stat Points: ", NamedTextColor.GRAY).append(Component.text(props.getStatPoints(), NamedTextColor.YELLOW)));
        player.sendMessage(Component.text("Health: ", NamedTextColor.GRAY).append(Component.text(stats.getHealth(), NamedTextColor.RED)));
        player.sendMessage(Component.text("Energy: ", NamedTextColor.GRAY).append(Component.text(stats.getEnergy(), NamedTextColor.BLUE)));
        player.sendMessage(Component.text("Strength: ", NamedTextColor.GRAY).append(Component.text(stats.getStrength(), NamedTextColor.DARK_RED)));
        player.sendMessage(Component.text("Defense: ", NamedTextColor.GRAY).append(Component.text(stats.getDefense(), NamedTextColor.GRAY)));
        player.sendMessage(Component.text("Wisdom: ", NamedTextColor.GRAY).append(Component.text(stats.getWisdom(), NamedTextColor.LIGHT_PURPLE)));
        player.sendMessage(Component.text("Luck: ", NamedTextColor.GRAY).append(Component.text(stats.getLuck(), NamedTextColor.GOLD)));
        player.sendMessage(Component.text("Agility: ", NamedTextColor.GRAY).append(Component.text(stats.getAgility(), NamedTextColor.YELLOW)));
        player.sendMessage(Component.text("Resilience: ", NamedTextColor.GRAY).append(Component.text(stats.getResilience(), NamedTextColor.DARK_GREEN)));
    }

    /**
     * Gives an unidentified identity item straight away. Unlike createIdentityItem, it makes no
     * createIdentity call, so the item carries only a fresh UUID under identityKey.
     */
    private void createRandomIdentityItem(Player player, String customTexture) {
        player.getScheduler().run(plugin, task -> {
            if (!player.isOnline()) return;

            UUID identityUuid = UUID.randomUUID();
            ItemStack item = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) item.getItemMeta();
            if (meta != null) {
                // The head texture is the custom value when one was given and
                // HeadTexture.UNIDENTIFIED otherwise, so random items always get a texture.
                String activeTexture = customTexture != null ? customTexture : HeadTexture.UNIDENTIFIED;
                PlayerProfile profile = Bukkit.createProfile(UUID.randomUUID());
                profile.setProperty(new ProfileProperty("textures", activeTexture));
                meta.setPlayerProfile(profile);

                meta.displayName(Component.text("[", NamedTextColor.GRAY)
                        .append(Component.text("Unidentified Identity", NamedTextColor.WHITE).decoration(TextDecoration.OBFUSCATED, true))
                        .append(Component.text("]", NamedTextColor.GRAY))
                        .decoration(TextDecoration.ITALIC, false));

                meta.getPersistentDataContainer().set(identityKey, PersistentDataType.STRING, identityUuid.toString());
                item.setItemMeta(meta);
            }
            player.getInventory().addItem(item);
            player.sendMessage(Component.text("Random Identity item given!", NamedTextColor.GREEN));
        }, null);
    }

    /**
     * Creates a level-1 identity with randomly split stats, stores it through the provider and
     * fires IdentityCreationEvent. Only after createIdentity completes does it hand the tagged
     * head to the player.
     */
    private void createIdentityItem(Player player, Profession profession, String customTexture) {
        UUID identityUuid = UUID.randomUUID();
        String professionCode = profession.getSystemCode();
        String displayName = profession.getDisplayName();

        String activeTexture = customTexture;
        // Without a custom texture, only the "tanker" profession picks a random default from
        // TANKER_DEFAULTS. Other professions keep a null texture, and an empty default list also
        // leaves it null.
        if (activeTexture == null && professionCode.equalsIgnoreCase("tanker")) {
            List<String> textures = HeadTexture.TANKER_DEFAULTS;
            if (!textures.isEmpty()) {
                activeTexture = textures.get(new Random().nextInt(textures.size()));
            }
        }

        // activeTexture is reassigned above, so it is not effectively final. This copy lets the
        // anonymous class and the lambda capture it.
        final String resolvedTexture = activeTexture;

        // Lightweight in-place implementations carry the new identity's data to createIdentity and
        // to the event, and return fixed values.
        IdentityKey key = new IdentityKey() {
            @Override public UUID getUniqueId() { return identityUuid; }
            @Override public String getProfessionCode() { return professionCode; }
        };

        // A new identity starts at level 1 with no experience or stat points. Its head text is the
        // resolved texture, which may be null, and it has no model.
        IdentityProperties props = new IdentityProperties() {
            @Override public int getLevel() { return 1; }
            @Override public int getExp() { return 0; }
            @Override public int getStatPoints() { return 0; }
            @Override public String getHeadText() { return resolvedTexture; }
            @Override public String getModel() { return null; }
        };

        // Split 100 stat points into six random parts using sorted cut points
        Random random = new Random();
        // Five cut points are drawn. For example, sorted cuts of 12, 30, 30, 71 and 95 give the
        // parts 12, 18, 0, 41, 24 and 5, which sum to 100.
        int[] points = new int[5];
        for (int i = 0; i < 5; i++) {
            // nextInt(101) returns 0 to 100 inclusive, so a cut may sit at either end and produce
            // a zero part.
            points[i] = random.nextInt(101);
        }
        // Sorting makes every difference below non-negative, whatever order the cuts were drawn
        // in.
        Arrays.sort(points);

        final int s1 = points[0];
        final int s2 = points[1] - points[0];
        final int s3 = points[2] - points[1];
        final int s4 = points[3] - points[2];
        final int s5 = points[4] - points[3];
        // The six parts add up to exactly 100, because the differences cancel out.
        final int s6 = 100 - points[4];

        // Energy 100 and health 20 are fixed. Only the six split values vary between identities.
        IdentityStats stats = new IdentityStats() {
            @Override public int getEnergy() { return 100; }
            @Override public int getHealth() { return 20; }
            @Override public int getStrength() { return s1; }
            @Override public int getDefense() { return s2; }
            @Override public int getWisdom() { return s3; }
            @Override public int getLuck() { return s4; }
            @Override public int getAgility() { return s5; }
            @Override public int getResilience() { return s6; }
        };

        // The item is given only after createIdentity completes, so every handed-out key refers to
        // a stored identity. If creation fails, no event fires and no item is given.
        MCIdentityProvider.instance.createIdentity(key, props, stats).thenAccept(v -> {
            // The event is fired on whichever thread completed the creation future, before the
            // scheduler hop that hands out the item.
            Bukkit.getPluginManager().callEvent(new IdentityCreationEvent(key, props, stats));
            player.getScheduler().run(plugin, task -> {
                if (!player.isOnline()) return;

                ItemStack item = new ItemStack(Material.PLAYER_HEAD);
                SkullMeta meta = (SkullMeta) item.getItemMeta();
                if (meta != null) {
                    // With a null texture, no profile is set and the head keeps the default
                    // player-head skin.
                    if (resolvedTexture != null) {
                        PlayerProfile profile = Bukkit.createProfile(UUID.randomUUID());
                        profile.setProperty(new ProfileProperty("textures", resolvedTexture));
                        meta.setPlayerProfile(profile);
                    }
                    NamedTextColor[] suitableColors = {
                            NamedTextColor.AQUA, NamedTextColor.BLUE, NamedTextColor.DARK_AQUA,
                            NamedTextColor.DARK_BLUE, NamedTextColor.DARK_GREEN, NamedTextColor.DARK_PURPLE,
                            NamedTextColor.DARK_RED, NamedTextColor.GOLD, NamedTextColor.GREEN,
                            NamedTextColor.LIGHT_PURPLE, NamedTextColor.RED, NamedTextColor.WHITE, NamedTextColor.YELLOW
                    };
                    // The name and the level are coloured independently from the same 13 colours,
                    // so they may match.
                    NamedTextColor randomNameColor = suitableColors[random.nextInt(suitableColors.length)];
                    NamedTextColor randomLevelColor = suitableColors[random.nextInt(suitableColors.length)];

                    meta.displayName(Component.text("[", NamedTextColor.GRAY)
                            .append(Component.text(displayName, randomNameColor))
                            .append(Component.text("] [", NamedTextColor.GRAY))
                            .append(Component.text(props.getLevel(), randomLevelColor))
                            .append(Component.text("]", NamedTextColor.GRAY))
                            .decoration(TextDecoration.ITALIC, false));

                    // Both tags are written here. The identity UUID is what the check subcommand
                    // later reads from the held item.
                    meta.getPersistentDataContainer().set(identityKey, PersistentDataType.STRING, identityUuid.toString());
                    meta.getPersistentDataContainer().set(professionKey, PersistentDataType.STRING, professionCode);
                    item.setItemMeta(meta);
                }
                player.getInventory().addItem(item);
                player.sendMessage(Component.text("Identity item given!", NamedTextColor.GREEN));
            }, null);
        });
    }
}
