// Part of the stand-in server: starts it in the working folder with the plugin jars given, joins
// one player, and plays the lines typed on standard input until "stop".
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.stream.Collectors;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public final class Launcher {
    private static final String HINT = "Lines: /<command> | console /<command> | tab /<command> | op | deop | hold N | rightclick"
            + " | leftclick | place | cursor N | click SLOT ACTION | die | quit | join | inv | stop";

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        StandInServer server = new StandInServer(new File("."), line -> System.out.println("[to player] " + line),
                line -> System.out.println("[to console] " + line));
        for (String jar : args) {
            server.loadPlugin(new File(jar));
        }
        Player player = server.join("Steve");
        // Whoever runs a test server is its operator; deop plays a plain player.
        player.setPermission("mcidentity.admin", true);
        System.out.println("Player " + player.getName() + " joined as an operator. " + HINT);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            InventoryView before = player.getOpenInventory();
            try {
                if (!line.isBlank() && !play(server, player, line.stripLeading())) {
                    System.out.println(HINT);
                }
            } catch (RuntimeException e) {
                System.out.println("Could not do that (" + e.getMessage() + "). " + HINT);
            }
            InventoryView view = player.getOpenInventory();
            if (view != null && view != before) {
                System.out.println("[view] " + player.getName() + " sees \"" + Text.plain(view.title()) + "\" (inv shows its slots)");
            }
        }
        server.stop();
        System.exit(0);
    }

    private static boolean play(StandInServer server, Player player, String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            // op and deop set only this one permission, unlike a server's operator status, which
            // grants every permission that defaults to operators.
            case "op", "deop" -> player.setPermission("mcidentity.admin", words[0].equals("op"));
            case "hold" -> player.getInventory().setHeldItemSlot(Integer.parseInt(words[1]));
            case "rightclick" -> server.rightClick(player);
            case "leftclick" -> server.leftClick(player);
            case "place" -> server.place(player);
            case "cursor" -> server.pickUp(player, Integer.parseInt(words[1]));
            case "click" -> server.click(player, Integer.parseInt(words[1]), InventoryAction.valueOf(words[2].toUpperCase(Locale.ROOT)));
            case "die" -> server.die(player);
            case "quit" -> server.quit(player);
            case "join" -> server.join(player.getName());
            case "inv" -> printAll(server, player);
            case "tab" -> System.out.println(server.tabComplete(player, line.substring(3).stripLeading()));
            case "console" -> server.command(server.getConsole(), line.substring(7).trim());
            default -> {
                if (!line.startsWith("/")) {
                    return false;
                }
                server.command(player, line.trim());
            }
        }
        return true;
    }

    private static void printAll(StandInServer server, Player player) {
        System.out.println("Inventory (holding slot " + player.getInventory().getHeldItemSlot() + "):");
        print(player.getInventory());
        System.out.println("Cursor: " + describe(player.getItemOnCursor()));
        InventoryView view = player.getOpenInventory();
        if (view != null) {
            System.out.println("Open view \"" + Text.plain(view.title()) + "\" (" + view.getTopInventory().getSize() + " slots):");
            print(view.getTopInventory());
        }
        for (World.Dropped dropped : server.getWorld().getDropped()) {
            System.out.println("On the ground at " + dropped.location() + ": " + describe(dropped.item()));
        }
    }

    private static void print(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) {
                System.out.println("  " + slot + ": " + describe(inventory.getItem(slot)));
            }
        }
    }

    private static String describe(ItemStack item) {
        if (item == null) {
            return "empty";
        }
        String text = item.getType() + " x" + item.getAmount();
        if (item.hasItemMeta()) {
            text += " \"" + Text.plain(item.getItemMeta().displayName()) + "\" " + item.getItemMeta().getPersistentDataContainer().entries()
                    .entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(", ", "{", "}"));
        }
        return text;
    }
}
