// Stand-in for the Bukkit API: an animal.
package org.bukkit.entity;

import org.bukkit.Location;

public final class Animals extends Mob {

    Animals(EntityType type, Location location, int id) {
        super(type, location, id);
    }
}
