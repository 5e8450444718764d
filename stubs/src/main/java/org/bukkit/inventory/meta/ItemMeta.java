// Stand-in for the Paper/Folia server API: an item's display name and persistent data.
package org.bukkit.inventory.meta;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.persistence.PersistentDataContainer;

/**
 * Holds only a display name and persistent data, without Bukkit's lore, enchantments or other item
 * properties.
 */
public class ItemMeta implements Cloneable {
    private Component displayName;
    private PersistentDataContainer data = new PersistentDataContainer();

    public void displayName(Component name) {
        displayName = name;
    }

    public Component displayName() {
        return displayName;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass()
                && Objects.equals(displayName, ((ItemMeta) other).displayName) && data.equals(((ItemMeta) other).data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, data);
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeBoolean(this instanceof SkullMeta);
        out.writeUTF(displayName == null ? "" : GsonComponentSerializer.gson().serialize(displayName));
        data.write(out);
    }

    /** Reads what write wrote, the head's profile included. */
    public static ItemMeta read(DataInputStream in) throws IOException {
        ItemMeta meta = in.readBoolean() ? new SkullMeta() : new ItemMeta();
        String name = in.readUTF();
        meta.displayName = name.isEmpty() ? null : GsonComponentSerializer.gson().deserialize(name);
        meta.data = PersistentDataContainer.read(in);
        if (meta instanceof SkullMeta skull) {
            skull.readProfile(in);
        }
        return meta;
    }
}
