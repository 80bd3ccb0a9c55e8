// Stand-in for the Bukkit API: the kinds of entity, with what each spawns as and its height.
package org.bukkit.entity;

import org.bukkit.Location;

public enum EntityType {
    ZOMBIE(1.95),
    SKELETON(1.99),
    COW(1.4),
    SHEEP(1.3),
    PIG(0.9),
    VILLAGER(1.95),
    PLAYER(1.8),
    ARROW(0.5);

    private final double height;

    EntityType(double height) {
        this.height = height;
    }

    public double getHeight() {
        return height;
    }

    /** A new entity of this type, not yet in its world's list. */
    public Entity create(Location location, int id) {
        return switch (this) {
            case ZOMBIE, SKELETON -> new Monster(this, location, id);
            case COW, SHEEP, PIG -> new Animals(this, location, id);
            case VILLAGER -> new Mob(this, location, id);
            case PLAYER -> new Player(this, location, id);
            case ARROW -> new Projectile(this, location, id);
        };
    }
}
