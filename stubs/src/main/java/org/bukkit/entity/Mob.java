// Stand-in for the Bukkit API: a mob, which may target another entity.
package org.bukkit.entity;

import org.bukkit.Location;

public class Mob extends LivingEntity {

    private LivingEntity target;

    Mob(EntityType type, Location location, int id) {
        super(type, location, id);
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }
}
