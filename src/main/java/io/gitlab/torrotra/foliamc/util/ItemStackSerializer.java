package io.gitlab.torrotra.foliamc.util;

import java.util.Base64;

import org.bukkit.inventory.ItemStack;

/**
 * Turns an item into Base64 text (kept as a session's content key) and back.
 */
public final class ItemStackSerializer {

    /**
     * Throwing here means even reflective instantiation fails.
     */
    private ItemStackSerializer() { throw new UnsupportedOperationException("Utility class"); }

    public static String serialize(ItemStack item) {
        // This uses the standard Base64 alphabet with padding. deserialize must use the matching
        // decoder.
        return Base64.getEncoder().encodeToString(item.serializeAsBytes());
    }

    /**
     * Throws IllegalArgumentException when the text is not Base64 or not a serialized item.
     */
    public static ItemStack deserialize(String base64) {
        return ItemStack.deserializeBytes(Base64.getDecoder().decode(base64));
    }
}
