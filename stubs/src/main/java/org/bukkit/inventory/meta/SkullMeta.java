// Stand-in for the Paper/Folia server API: the meta of a player head, with its profile.
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

/**
 * Paper's SkullMeta is an interface; here it is a class.
 */
public class SkullMeta extends ItemMeta {
    private PlayerProfile profile;

    /** A copy of the head's profile, or null. */
    public PlayerProfile getPlayerProfile() {
        return profile == null ? null : profile.clone();
    }

    public void setPlayerProfile(PlayerProfile playerProfile) {
        profile = playerProfile == null ? null : playerProfile.clone();
    }

    @Override
    public SkullMeta clone() {
        SkullMeta copy = (SkullMeta) super.clone();
        copy.profile = getPlayerProfile();
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && Objects.equals(profile, ((SkullMeta) other).profile);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), profile);
    }

    /**
     * No Paper counterpart: only the profile id and property names and values are stored.
     */
    @Override
    public void write(DataOutputStream out) throws IOException {
        super.write(out);
        out.writeBoolean(profile != null);
        if (profile != null) {
            out.writeUTF(profile.getId().toString());
            out.writeInt(profile.getProperties().size());
            for (ProfileProperty property : profile.getProperties()) {
                out.writeUTF(property.getName());
                out.writeUTF(property.getValue());
            }
        }
    }

    void readProfile(DataInputStream in) throws IOException {
        if (in.readBoolean()) {
            profile = new PlayerProfile(UUID.fromString(in.readUTF()));
            for (int i = in.readInt(); i > 0; i--) {
                profile.setProperty(new ProfileProperty(in.readUTF(), in.readUTF()));
            }
        }
    }
}
