// Stand-in for the Paper/Folia server API: tags stored on an item, kept through copies and bytes.
package org.bukkit.persistence;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, String> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // The type is ignored and the value cast to String, so unlike Paper only string values can
        // be stored.
        values.put(key, (String) value);
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().cast(values.get(key));
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        // Ignores the type, unlike Bukkit, which also checks the stored value's type.
        return values.containsKey(key);
    }

    /** Every tag, for printing. */
    public Map<NamespacedKey, String> entries() {
        return Collections.unmodifiableMap(values);
    }

    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PersistentDataContainer that && values.equals(that.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeInt(values.size());
        for (Map.Entry<NamespacedKey, String> entry : values.entrySet()) {
            out.writeUTF(entry.getKey().toString());
            out.writeUTF(entry.getValue());
        }
    }

    public static PersistentDataContainer read(DataInputStream in) throws IOException {
        PersistentDataContainer container = new PersistentDataContainer();
        for (int i = in.readInt(); i > 0; i--) {
            container.values.put(NamespacedKey.fromString(in.readUTF()), in.readUTF());
        }
        return container;
    }
}
