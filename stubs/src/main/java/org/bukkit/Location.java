// Stand-in for the Paper/Folia server API: a point in a world.
package org.bukkit;

public class Location {
    private final World world;
    private final double x;
    private final double y;
    private final double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z);
    }

    public World getWorld() {
        return world;
    }

    public Chunk getChunk() {
        return world.getChunkAt((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }

    @Override
    public String toString() {
        // Bukkit's form is Location{world=...,x=...} with pitch and yaw; this one is plainer.
        return world.getName() + " " + x + "," + y + "," + z;
    }
}
