// Stand-in for the Bukkit API: a projectile and who shot it.
package org.bukkit.entity;

import org.bukkit.Location;

public final class Projectile extends Entity {

    private LivingEntity shooter;

    Projectile(EntityType type, Location location, int id) {
        super(type, location, id);
    }

    public LivingEntity getShooter() {
        return shooter;
    }

    public void setShooter(LivingEntity shooter) {
        this.shooter = shooter;
    }
}
