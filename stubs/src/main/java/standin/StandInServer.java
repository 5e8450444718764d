// Part of the stand-in server (the plugin's host): starts a server in a folder, loads plugins from
// their jars or the classpath, and plays players' acts on the server thread as a server would.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer extends Server {
    private static final String PARALLELISM = "java.util.concurrent.ForkJoinPool.common.parallelism";

    static {
        // With fewer than two workers, CompletableFuture runs each async task on a thread of its
        // own, which settle() cannot see; asked for here before the common pool is first used.
        if (System.getProperty(PARALLELISM) == null) {
            System.setProperty(PARALLELISM, "4");
        }
    }

    /** The console: it may run everything, and what it is sent is kept and passed on. */
    public static final class ConsoleSender implements CommandSender {
        private final List<String> messages = new CopyOnWriteArrayList<>();
        private final Consumer<String> out;

        ConsoleSender(Consumer<String> out) {
            this.out = out;
        }

        @Override
        public void sendMessage(String message) {
            messages.add(message);
            if (out != null) {
                out.accept(message);
            }
        }

        @Override
        public void sendMessage(Component message) {
            sendMessage(Text.plain(message));
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        public List<String> getMessages() {
            return messages;
        }
    }

    private final File pluginsFolder;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Consumer<String> playerOut;
    private final ConsoleSender console;

    /** playerOut and consoleOut, when not null, also get what players and the console are sent. */
    public StandInServer(File folder, Consumer<String> playerOut, Consumer<String> consoleOut) {
        this.pluginsFolder = new File(folder, "plugins");
        pluginsFolder.mkdirs();
        this.playerOut = playerOut;
        this.console = new ConsoleSender(consoleOut);
        Bukkit.setServer(this);
    }

    public ConsoleSender getConsole() {
        return console;
    }

    /** Loads and enables a plugin jar in a class loader of its own. */
    public JavaPlugin loadPlugin(File jar) throws IOException {
        URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
        return load(loader, loader.findResource("plugin.yml"));
    }

    /** Loads and enables the plugin whose plugin.yml is on the classpath (for tests). */
    public JavaPlugin loadPlugin() throws IOException {
        return load(getClass().getClassLoader(), getClass().getClassLoader().getResource("plugin.yml"));
    }

    private JavaPlugin load(ClassLoader loader, URL descriptor) throws IOException {
        if (descriptor == null) {
            throw new IllegalArgumentException("no plugin.yml found");
        }
        Map<String, Object> description;
        try (InputStream in = descriptor.openStream()) {
            description = new Yaml().load(in);
        }
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + description.get("main"), e);
        }
        plugin.init(this, description, pluginsFolder);
        plugins.add(plugin);
        act(() -> plugin.setEnabled(true));
        return plugin;
    }

    /** Disables the plugins, last loaded first, and stops the server's threads. */
    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            JavaPlugin plugin = plugins.get(i);
            act(() -> getPluginManager().disablePlugin(plugin));
        }
        serverExecutor.shutdown();
        asyncExecutor.shutdown();
    }

    public Player join(String name) {
        Player player = getPlayers().values().stream().filter(p -> p.getName().equals(name)).findFirst()
                .orElseGet(() -> new Player(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)),
                        name, new Location(getWorld(), 0.5, 64, 0.5), playerOut));
        getPlayers().put(player.getUniqueId(), player);
        act(() -> {
            player.setOnline(true);
            getPluginManager().callEvent(new PlayerJoinEvent(player));
        });
        return player;
    }

    public void quit(Player player) {
        act(() -> {
            getPluginManager().callEvent(new PlayerQuitEvent(player));
            player.setOnline(false);
        });
    }

    /** Runs a command line ("/identity get tanker") as the sender; false when it failed or is unknown. */
    public boolean command(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = findCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return act(() -> command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length)));
    }

    /** The completions for a partly typed command line; the last word is the one being typed. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = findCommand(words[0]);
        return command == null ? List.of() : act(() -> command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length)));
    }

    private PluginCommand findCommand(String label) {
        // Only a command's own name matches here, unlike a server, which also accepts aliases and
        // the plugin:command form.
        return plugins.stream().filter(JavaPlugin::isEnabled).map(p -> p.getCommand(label))
                .filter(c -> c != null).findFirst().orElse(null);
    }

    public void rightClick(Player player) {
        // Fired even with an empty hand, unlike a server, which sends no right-click-air event
        // then.
        act(() -> getPluginManager().callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, held(player))));
    }

    public void leftClick(Player player) {
        act(() -> getPluginManager().callEvent(new PlayerInteractEvent(player, Action.LEFT_CLICK_AIR, held(player))));
    }

    /** Places the held item as a block: unless the event is cancelled, one leaves the hand. */
    public void place(Player player) {
        act(() -> {
            ItemStack item = held(player);
            if (item != null) {
                BlockPlaceEvent event = new BlockPlaceEvent(player, item);
                getPluginManager().callEvent(event);
                if (!event.isCancelled()) {
                    // No block is set in the world; only the item in hand changes.
                    item.setAmount(item.getAmount() - 1);
                }
            }
        });
    }

    public void die(Player player) {
        // Only the event fires and nothing is dropped, unlike a server without keepInventory.
        act(() -> getPluginManager().callEvent(new PlayerDeathEvent(player)));
    }

    /** Picks up a slot of the player's own inventory onto the cursor. */
    public void pickUp(Player player, int slot) {
        act(() -> {
            player.setItemOnCursor(player.getInventory().getItem(slot));
            player.getInventory().setItem(slot, null);
        });
    }

    /** Clicks a raw slot of the open view; unless the event is cancelled, the click is applied. */
    public void click(Player player, int rawSlot, InventoryAction action) {
        act(() -> {
            InventoryView view = player.getOpenInventory();
            if (view == null) {
                throw new IllegalStateException(player.getName() + " has no inventory open");
            }
            InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, action);
            getPluginManager().callEvent(event);
            if (!event.isCancelled()) {
                apply(view, player, rawSlot, action);
            }
        });
    }

    private static void apply(InventoryView view, Player player, int slot, InventoryAction action) {
        ItemStack current = view.getItem(slot);
        ItemStack cursor = player.getItemOnCursor();
        switch (action) {
            case PICKUP_ALL, PICKUP_SOME, PICKUP_HALF, PICKUP_ONE -> {
                if (current != null) {
                    ItemStack taken = current.clone();
                    taken.setAmount(action == InventoryAction.PICKUP_ONE ? 1
                            : action == InventoryAction.PICKUP_HALF ? (current.getAmount() + 1) / 2 : current.getAmount());
                    current.setAmount(current.getAmount() - taken.getAmount());
                    player.setItemOnCursor(taken);
                }
            }
            case PLACE_ALL, PLACE_SOME, PLACE_ONE -> {
                if (cursor != null && (current == null || current.isSimilar(cursor))) {
                    int moved = action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount();
                    ItemStack placed = cursor.clone();
                    // No maximum stack size applies here, unlike a server, which caps a slot at
                    // the item's maximum.
                    placed.setAmount(moved + (current == null ? 0 : current.getAmount()));
                    view.setItem(slot, placed);
                    cursor.setAmount(cursor.getAmount() - moved);
                }
            }
            case SWAP_WITH_CURSOR -> {
                view.setItem(slot, cursor);
                player.setItemOnCursor(current);
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                if (current != null) {
                    Inventory other = slot < view.getTopInventory().getSize() ? view.getBottomInventory() : view.getTopInventory();
                    view.setItem(slot, other.addItem(current).get(0));
                }
            }
        }
    }

    private static ItemStack held(Player player) {
        return player.getInventory().getItem(player.getInventory().getHeldItemSlot());
    }

    private void act(Runnable action) {
        act(() -> {
            action.run();
            return null;
        });
    }

    /** Runs an act on the server thread, waits for it, then lets the work it started settle. */
    private <T> T act(Supplier<T> action) {
        CompletableFuture<T> done = new CompletableFuture<>();
        runOnServerThread(() -> {
            try {
                done.complete(action.get());
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        T result = done.join();
        settle();
        return result;
    }

    /**
     * Waits until the server thread, the async pool and the common pool (where the plugin's
     * database futures run) have all been idle for three checks in a row.
     */
    public void settle() {
        if (ForkJoinPool.getCommonPoolParallelism() < 2) {
            throw new IllegalStateException("start the JVM with -D" + PARALLELISM + "=4");
        }
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        for (int quiet = 0; quiet < 3; ) {
            if (System.nanoTime() > deadline) {
                throw new IllegalStateException("the server did not settle within 30 seconds");
            }
            quiet = pending.get() == 0 && ForkJoinPool.commonPool().isQuiescent() ? quiet + 1 : 0;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
