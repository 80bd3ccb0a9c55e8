// Stand-in for the Bukkit API: a hostile mob.
package org.bukkit.entity;

import org.bukkit.Location;

public final class Monster extends Mob {

    Monster(EntityType type, Location location, int id) {
        super(type, location, id);
    }
}
