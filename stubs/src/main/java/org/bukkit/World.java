// Stand-in for the Bukkit API: the world, its entities, its loaded chunks and the particles spawned in it.
package org.bukkit;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

public final class World {

    private final Server server;
    private final List<Entity> entities = new ArrayList<>();
    private final Set<List<Integer>> loadedChunks = new HashSet<>();
    private final Map<Particle, Integer> particles = new EnumMap<>(Particle.class);
    private int lastId;

    World(Server server) {
        this.server = server;
    }

    public Server getServer() {
        return server;
    }

    /** Spawns an entity, loading the chunk it stands in. */
    public Entity spawnEntity(Location location, EntityType type) {
        Entity entity = type.create(location, ++lastId);
        entities.add(entity);
        loadedChunks.add(List.of(location.getBlockX() >> 4, location.getBlockZ() >> 4));
        return entity;
    }

    /** The entities still in this world. */
    public List<Entity> getEntities() {
        entities.removeIf(Entity::isDead);
        return new ArrayList<>(entities);
    }

    public List<LivingEntity> getLivingEntities() {
        return getEntities().stream().filter(LivingEntity.class::isInstance).map(LivingEntity.class::cast).toList();
    }

    public List<Player> getPlayers() {
        return getEntities().stream().filter(Player.class::isInstance).map(Player.class::cast).toList();
    }

    /**
     * A chunk counts as loaded only once something spawns in it, while Bukkit also loads chunks
     * around players.
     */
    public boolean isChunkLoaded(int x, int z) {
        return loadedChunks.contains(List.of(x, z));
    }

    public void unloadChunk(int x, int z) {
        loadedChunks.remove(List.of(x, z));
    }

    /**
     * Only tallies the count per kind and ignores place, offsets and data; Bukkit shows the
     * particles to players.
     */
    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, Object data) {
        particles.merge(particle, count, Integer::sum);
    }

    /** The particles spawned since the last call, by kind. */
    public Map<Particle, Integer> takeParticles() {
        Map<Particle, Integer> taken = new EnumMap<>(particles);
        particles.clear();
        return taken;
    }
}
