package com.ixlelin.contagion;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.LivingEntity;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Thin PDC helper for reading and writing mood state on a living entity.
 * Stores a {@link Mood} enum name under {@link #moodKey} and a
 * millis-since-epoch stamp under {@link #sinceKey} so the decay scheduler
 * can evict stale mobs without tracking their state in memory.
 */
public final class MoodManager {

    /**
     * Both keys are namespaced to the plugin. Renaming "mood" or "mood_since" leaves values
     * already stored unread.
     */
    private final NamespacedKey moodKey;
    private final NamespacedKey sinceKey;

    public MoodManager(Plugin plugin) {
        this.moodKey = new NamespacedKey(plugin, "mood");
        this.sinceKey = new NamespacedKey(plugin, "mood_since");
    }

    public Mood getMood(LivingEntity entity) {
        PersistentDataContainer pdc = entity.getPersistentDataContainer();
        String raw = pdc.get(moodKey, PersistentDataType.STRING);
        return Mood.fromStorage(raw);
    }

    public long getMoodSince(LivingEntity entity) {
        Long since = entity.getPersistentDataContainer().get(sinceKey, PersistentDataType.LONG);
        // A missing stamp reads as 0, so the decay check sees the mood as maximally old.
        return since == null ? 0L : since;
    }

    /** Force-set a mood. Clears storage when setting CALM to keep the mob's PDC clean. */
    public void setMood(LivingEntity entity, Mood mood, long now) {
        PersistentDataContainer pdc = entity.getPersistentDataContainer();
        // CALM is never stored; both keys are removed instead.
        if (mood == Mood.CALM) {
            clear(entity);
            return;
        }
        pdc.set(moodKey, PersistentDataType.STRING, mood.name());
        pdc.set(sinceKey, PersistentDataType.LONG, now);
    }

    /**
     * Apply an incoming (seed) mood. A repeated mood refreshes its timestamp.
     * Never downgrades: RAGE is not replaced by PANIC, but RAGE is refreshed
     * by another RAGE seed (keeping it alive while the player keeps swinging).
     */
    public boolean escalate(LivingEntity entity, Mood incoming, long now) {
        // A CALM seed changes nothing and returns false.
        if (!incoming.isEmotional()) {
            return false;
        }
        Mood current = getMood(entity);
        // RAGE over RAGE, or PANIC over PANIC, refreshes only the stamp. PANIC over RAGE is
        // refused. Any mood over CALM, or RAGE over PANIC, stores the new mood and stamp.
        if (current == Mood.RAGE) {
            // Refresh already-raging mobs so decay timers do not evict a pack mid-fight.
            if (incoming == Mood.RAGE) {
                entity.getPersistentDataContainer().set(sinceKey, PersistentDataType.LONG, now);
                return true;
            }
            return false;
        }
        if (current == Mood.PANIC && incoming == Mood.PANIC) {
            entity.getPersistentDataContainer().set(sinceKey, PersistentDataType.LONG, now);
            return true;
        }
        // Returns true whenever storage was written.
        setMood(entity, incoming, now);
        return true;
    }

    public void clear(LivingEntity entity) {
        PersistentDataContainer pdc = entity.getPersistentDataContainer();
        pdc.remove(moodKey);
        pdc.remove(sinceKey);
    }

    public NamespacedKey getMoodKey() {
        return moodKey;
    }

    public NamespacedKey getSinceKey() {
        return sinceKey;
    }
}
