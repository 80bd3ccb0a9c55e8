// Stand-in for the Bukkit API: a living entity, with stored data and potion effects.
package org.bukkit.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class LivingEntity extends Entity {

    private final PersistentDataContainer data = new PersistentDataContainer();
    private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);

    LivingEntity(EntityType type, Location location, int id) {
        super(type, location, id);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        // A live view here; Bukkit returns a copy.
        return effects.values();
    }

    public void addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    /** One tick: every effect counts down and ends at 0. */
    public void tickPotionEffects() {
        // Rebuilt effects keep only type, duration and amplifier, while Bukkit keeps each effect's
        // other flags.
        effects.replaceAll((type, e) -> new PotionEffect(type, e.getDuration() - 1, e.getAmplifier(), false, false, true));
        effects.values().removeIf(e -> e.getDuration() <= 0);
    }
}
