// Stand-in for the Bukkit API: an entity in a world.
package org.bukkit.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

public class Entity {

    private final EntityType type;
    private final Location location;
    private final int id;
    private Vector velocity = new Vector(0, 0, 0);
    private boolean dead;

    Entity(EntityType type, Location location, int id) {
        this.type = type;
        this.location = location;
        this.id = id;
    }

    public int getEntityId() {
        return id;
    }

    public EntityType getType() {
        return type;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        Vector at = location.toVector();
        return new Location(getWorld(), at.getX(), at.getY(), at.getZ());
    }

    public double getHeight() {
        return type.getHeight();
    }

    public Vector getVelocity() {
        // Returns the stored vector itself, so editing it changes the velocity; Bukkit returns a
        // copy.
        return velocity;
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity;
    }

    /** Entities within the box of the given half-sizes around this one, less itself. */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        Vector at = location.toVector();
        return getWorld().getEntities().stream().filter(e -> e != this).filter(e -> {
            Vector d = e.location.toVector().subtract(at);
            // Tests position points only, where Bukkit tests bounding boxes.
            return Math.abs(d.getX()) <= x && Math.abs(d.getY()) <= y && Math.abs(d.getZ()) <= z;
        }).toList();
    }

    public boolean isDead() {
        return dead;
    }

    public boolean isValid() {
        return !dead;
    }

    public void remove() {
        dead = true;
    }
}
