package com.ixlelin.contagion;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Random;

import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Mood Contagion — mobs of the same type propagate emotional states to nearby
 * kin.
 *
 * <h2>Architecture</h2>
 * <ul>
 *   <li>One-shot seeds fire on {@link EntityDamageEvent} and {@link EntityDeathEvent}.</li>
 *   <li>A rate-limited ticker walks loaded mobs and spreads contagion from the
 *       moodful ones — tunable per-tick budget keeps big herds smooth.</li>
 *   <li>Mood state lives in the mob's PDC, so it survives chunk reloads.</li>
 *   <li>Behaviour is applied directly via low-overhead calls: panic pushes
 *       mobs away from the nearest player; rage applies Speed + Strength
 *       effects and re-targets the nearest player.</li>
 * </ul>
 */
public final class MoodContagion extends JavaPlugin implements Listener {

    private MoodManager moods;
    private final Random random = new Random();

    // ---- Tuneables (reloaded from config) ----------------------------------
    private double spreadRadius;
    /**
     * Cached square for distance checks. It must be recomputed whenever spreadRadius changes, e.g.
     * radius 8 gives 64.
     */
    private double spreadRadiusSq;
    private double spreadChance;
    private long decayMillis;
    private int maxProcessedPerTick;
    private double panicSpeed;
    private double maxHorizontalVel;
    private int deathSeedRadius;
    private boolean effectsEnabled;
    private boolean speedEnabled;
    private boolean strengthEnabled;
    private boolean retargetEnabled;
    private boolean particlesEnabled;

    // ---- Rate-limited work queue for the spread ticker ---------------------
    private final Deque<LivingEntity> pending = new ArrayDeque<>();
    /**
     * Null while not scheduled. onDisable cancels it and resets it to null.
     */
    private BukkitRunnable processor;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Tunables must be loaded before the processor starts, since tickProcess reads them on
        // every run.
        loadTunables();
        // Must exist before events are registered and the processor starts, because both use it
        // straight away.
        moods = new MoodManager(this);
        getServer().getPluginManager().registerEvents(this, this);
        startProcessor();
        getLogger().info("Mood Contagion enabled. radius=" + spreadRadius
                + " chance=" + spreadChance
                + " decay=" + (decayMillis / 1000) + "s"
                + " budget=" + maxProcessedPerTick + "/tick");
    }

    @Override
    public void onDisable() {
        if (processor != null) {
            processor.cancel();
            processor = null;
        }
        // Strip any spread effects we applied so nothing weird lingers.
        for (World world : getServer().getWorlds()) {
            for (LivingEntity le : world.getLivingEntities()) {
                if (le instanceof Player) continue;
                // Only emotional mobs are touched, since calm ones carry no stored mood.
                if (!moods.getMood(le).isEmotional()) continue;
                // Removes the whole Speed and Strength effect types, whatever applied them.
                clearAppliedEffects(le);
                moods.clear(le);
            }
        }
        pending.clear();
        getLogger().info("Mood Contagion disabled. Cleaned up mood state.");
    }

    private void loadTunables() {
        reloadConfig();
        this.spreadRadius = clampDouble(getConfig().getDouble("spread-radius", 8.0), 1.0, 64.0);
        // Updated together with spreadRadius, so a reload keeps both in step.
        this.spreadRadiusSq = spreadRadius * spreadRadius;
        this.spreadChance = clampDouble(getConfig().getDouble("spread-chance", 0.35), 0.0, 1.0);
        long decaySeconds = clampLong(getConfig().getLong("decay-seconds", 12), 1L, 600L);
        // Clamped to 1–600 s before scaling, e.g. the default 12 becomes 12000 ms.
        this.decayMillis = decaySeconds * 1000L;
        // This counts queue entries handled per timer run (every 20 ticks), and skipped entries
        // count too.
        this.maxProcessedPerTick = (int) clampLong(getConfig().getInt("max-processed-per-tick", 40), 1, 2000);
        this.panicSpeed = clampDouble(getConfig().getDouble("panic-flee-speed", 0.45), 0.05, 2.0);
        this.maxHorizontalVel = clampDouble(getConfig().getDouble("max-horizontal-velocity", 1.5), 0.1, 4.0);
        this.deathSeedRadius = (int) clampLong(getConfig().getInt("death-seed-radius", 8), 1, 64);
        this.effectsEnabled = getConfig().getBoolean("effects.enabled", true);
        this.speedEnabled = getConfig().getBoolean("effects.speed", true);
        this.strengthEnabled = getConfig().getBoolean("effects.strength", true);
        this.retargetEnabled = getConfig().getBoolean("effects.rage-retarget", true);
        this.particlesEnabled = getConfig().getBoolean("effects.particles", true);
    }

    // =======================================================================
    // Seed handlers
    // =======================================================================

    /**
     * Damage seeds PANIC on the victim by default, or RAGE when the damage
     * came from a player AND the victim is a hostile mob (zombie,
     * skeleton, …) or an animal. In all cases the victim's mood is set so
     * nearby kin can pick it up.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        // Runs at MONITOR and ignores cancelled events, so only damage that went through seeds a
        // mood.
        Entity victim = event.getEntity();
        if (!(victim instanceof LivingEntity) || victim instanceof Player) {
            return;
        }
        if (!(victim instanceof Mob mob)) {
            return;
        }
        long now = System.currentTimeMillis();
        boolean hurtByPlayer = false;
        // Only player-caused damage, direct or from a projectile a player shot, can seed rage.
        // Every other cause seeds panic.
        if (event instanceof EntityDamageByEntityEvent byEntity) {
            hurtByPlayer = resolvePlayer(byEntity.getDamager()) != null;
        }
        boolean canRage = hurtByPlayer && (mob instanceof Monster || isNeutral(mob));
        Mood seeded = canRage ? Mood.RAGE : Mood.PANIC;
        // A PANIC seed leaves a raging mob's stored mood as RAGE.
        moods.escalate(mob, seeded, now);
        applyBehaviour(mob, seeded, now);
    }

    /**
     * Death seeds PANIC among nearby live mobs of the same type.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onEntityDeath(EntityDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead instanceof Player) {
            return;
        }
        EntityType type = dead.getType();
        World world = dead.getWorld();
        long now = System.currentTimeMillis();

        // The box is a cube with half-size deathSeedRadius. Witnesses must share the dead entity's
        // exact type.
        for (Entity e : dead.getNearbyEntities(deathSeedRadius, deathSeedRadius, deathSeedRadius)) {
            if (e.getType() != type) continue;
            if (!(e instanceof Mob witness)) continue;
            if (witness.isDead() || !witness.isValid()) continue;
            // Raging witnesses keep their rage; calm or panicked ones (re)enter panic.
            if (moods.escalate(witness, Mood.PANIC, now)) {
                applyBehaviour(witness, Mood.PANIC, now);
            }
        }

        if (world != null && particlesEnabled) {
            // Particles appear once at the corpse, however many witnesses there were.
            spawnMoodParticles(dead, Mood.PANIC);
        }
    }

    // =======================================================================
    // Spread ticker (rate-limited)
    // =======================================================================

    private void startProcessor() {
        processor = new BukkitRunnable() {
            @Override
            public void run() {
                tickProcess();
            }
        };
        // 20-tick period = roughly once per second; rate-limited via maxProcessedPerTick.
        processor.runTaskTimer(this, 20L, 20L);
    }

    private void tickProcess() {
        long now = System.currentTimeMillis();
        int budget = maxProcessedPerTick;
        // Every polled entry uses budget, including stale, calm or skipped ones.
        while (budget-- > 0) {
            if (pending.isEmpty()) {
                // The queue refills only when it is empty, so an entry can be up to a full pass
                // old. That is why validity is checked again after polling.
                refillQueue();
                if (pending.isEmpty()) return;
            }
            LivingEntity entity = pending.poll();
            if (entity == null || entity.isDead() || !entity.isValid()) continue;
            if (!(entity instanceof Mob mob)) continue;

            World world = mob.getWorld();
            // Shifting a block coordinate right by 4 gives its chunk coordinate. The arithmetic
            // shift floors negatives, e.g. x = -1 gives chunk -1 and x = 17 gives chunk 1.
            if (!world.isChunkLoaded(mob.getLocation().getBlockX() >> 4, mob.getLocation().getBlockZ() >> 4)) {
                continue; // skip unloaded chunks
            }

            Mood mood = moods.getMood(mob);
            if (!mood.isEmotional()) continue;

            // Decay check: old moods wash out, so the pack calms back down on its own.
            long age = now - moods.getMoodSince(mob);
            if (age >= decayMillis) {
                clearAppliedEffects(mob);
                moods.clear(mob);
                continue;
            }

            // 1) Reapply short behaviour so moods "stick" visibly during a panic.
            applyBehaviour(mob, mood, now);

            // 2) Spread to nearby same-type kin with chance probability.
            attemptSpread(mob, mood, now);
        }
    }

    private void refillQueue() {
        // Walk every world's living mobs once, only adding references to the
        // queue — the ticker then drains it at the configured rate to bound
        // per-tick work.
        for (World world : getServer().getWorlds()) {
            for (LivingEntity le : world.getLivingEntities()) {
                if (le instanceof Player) continue;
                if (!(le instanceof Mob)) continue;
                if (!le.isValid() || le.isDead()) continue;
                pending.add(le);
            }
        }
    }

    /**
     * Each same-type neighbour inside the sphere rolls separately on every pass. At chance 0.35, a
     * neighbour in range for three passes escapes all three rolls with probability about 0.27
     * (0.65³).
     */
    private void attemptSpread(Mob source, Mood mood, long now) {
        EntityType type = source.getType();
        // The returned list does not include the source itself.
        List<Entity> nearby = source.getNearbyEntities(spreadRadius, spreadRadius, spreadRadius);
        if (nearby.isEmpty()) return;

        for (Entity e : nearby) {
            if (e.getType() != type) continue;
            if (!(e instanceof Mob neighbour)) continue;
            if (neighbour.isDead() || !neighbour.isValid()) continue;
            // Exact radius check — the bounding-box filter above is cheap but
            // allows corners to leak outside the sphere.
            if (source.getLocation().distanceSquared(neighbour.getLocation()) > spreadRadiusSq) continue;
            // nextDouble lies in [0, 1), so chance 0 never spreads and chance 1 always does.
            if (random.nextDouble() >= spreadChance) continue;

            // A neighbour already in the same mood has its timestamp refreshed, so moody kin near
            // each other can keep one another from decaying.
            if (moods.escalate(neighbour, mood, now)) {
                applyBehaviour(neighbour, mood, now);
            }
        }
    }

    // =======================================================================
    // Behaviour
    // =======================================================================

    private void applyBehaviour(Mob mob, Mood mood, long now) {
        // CALM gets no behaviour, and spawnMoodParticles draws nothing for it.
        switch (mood) {
            case PANIC -> applyPanic(mob);
            case RAGE -> applyRage(mob);
            default -> {
                // CALM has no behaviour.
            }
        }
        if (particlesEnabled) {
            spawnMoodParticles(mob, mood);
        }
    }

    /**
     * Flee = apply velocity away from the nearest player (or a random direction
     * if no player is in range), plus a short Speed potion effect. Horizontal
     * velocity is capped at the configured maximum.
     */
    private void applyPanic(Mob mob) {
        if (effectsEnabled && speedEnabled) {
            // Amplifier 1 is Speed II for 60 ticks (3 s). The ticker reapplies it on each visit
            // while the mood lasts.
            addEffect(mob, PotionEffectType.SPEED, 60, 1);
        }

        // The threat range is twice the spread radius, e.g. 16 blocks at the default 8.
        Player threat = nearestPlayer(mob, spreadRadius * 2.0);
        Vector flee;
        if (threat != null) {
            flee = mob.getLocation().toVector().subtract(threat.getLocation().toVector());
            flee.setY(0); // horizontal flee
            // A player standing at the mob's x/z gives a near-zero vector that cannot be
            // normalized, so a random direction is used instead.
            if (flee.lengthSquared() < 0.0001) {
                flee = randomHorizontal();
            } else {
                flee.normalize();
            }
        } else {
            flee = randomHorizontal();
        }

        // A slight random jitter keeps fleeing mobs from marching dead-straight.
        flee.add(new Vector((random.nextDouble() - 0.5) * 0.6, 0, (random.nextDouble() - 0.5) * 0.6));
        // Scale to the configured flee speed.
        flee.multiply(panicSpeed);

        Vector current = mob.getVelocity();
        // Preserve vertical so we don't fight gravity / pathfinding Y intentions.
        Vector next = new Vector(flee.getX(), current.getY(), flee.getZ());
        applyCappedVelocity(mob, next);
    }

    /**
     * Rage = Speed + Strength effects, and the mob targets the nearest player
     * when it has no live target.
     */
    private void applyRage(Mob mob) {
        if (effectsEnabled) {
            if (speedEnabled) {
                // Amplifier 0 is level I, one level below the Speed that panic applies.
                addEffect(mob, PotionEffectType.SPEED, 60, 0);
            }
            if (strengthEnabled) {
                addEffect(mob, PotionEffectType.STRENGTH, 60, 0);
            }
        }

        if (retargetEnabled) {
            Player threat = nearestPlayer(mob, spreadRadius * 2.0);
            if (threat != null) {
                // Only nudge a fresh target — do not fight the mob's own pathfinding.
                LivingEntity currentTarget = mob.getTarget();
                // Replaces only a missing, dead or invalid target.
                if (currentTarget == null || currentTarget.isDead() || !currentTarget.isValid()) {
                    safeSetTarget(mob, threat);
                }
            }
        }
    }

    private void addEffect(LivingEntity mob, PotionEffectType type, int durationTicks, int amplifier) {
        PotionEffect existing = mob.getPotionEffect(type);
        // Skips only when the existing effect is both stronger and longer. Otherwise it is
        // overwritten with these values.
        if (existing != null && existing.getAmplifier() > amplifier && existing.getDuration() > durationTicks) {
            return; // keep a stronger, longer effect
        }
        // The flags are ambient off, particles off, icon on.
        mob.addPotionEffect(new PotionEffect(type, durationTicks, amplifier, false, false, true));
    }

    private void clearAppliedEffects(LivingEntity mob) {
        mob.removePotionEffect(PotionEffectType.SPEED);
        mob.removePotionEffect(PotionEffectType.STRENGTH);
    }

    private void applyCappedVelocity(Mob mob, Vector v) {
        // Example: horizontal (1.2, 1.6) has length 2.0, and a cap of 1.5 scales both by 0.75 to
        // (0.9, 1.2). Vertical speed is never capped.
        double horiz = Math.sqrt(v.getX() * v.getX() + v.getZ() * v.getZ());
        if (horiz > maxHorizontalVel) {
            double scale = maxHorizontalVel / horiz;
            v.setX(v.getX() * scale);
            v.setZ(v.getZ() * scale);
        }
        // Guard against NaN vectors producing invalid velocity
        if (!isFinite(v.getX()) || !isFinite(v.getY()) || !isFinite(v.getZ())) return;
        mob.setVelocity(v);
    }

    private Vector randomHorizontal() {
        double angle = random.nextDouble() * Math.PI * 2.0;
        return new Vector(Math.cos(angle), 0.0, Math.sin(angle));
    }

    private Player nearestPlayer(LivingEntity mob, double range) {
        Player best = null;
        // Starting at range squared means only players strictly inside the range qualify, and ties
        // keep the first one found.
        double bestSq = range * range;
        for (Player p : mob.getWorld().getPlayers()) {
            if (p.isDead() || !p.isValid() || p.getGameMode() == GameMode.SPECTATOR) continue;
            double d = p.getLocation().distanceSquared(mob.getLocation());
            if (d < bestSq) {
                bestSq = d;
                best = p;
            }
        }
        return best;
    }

    private Player resolvePlayer(Entity damager) {
        if (damager instanceof Player p) {
            return p;
        }
        if (damager instanceof Projectile proj) {
            // Projectiles without a player shooter resolve to null, so they seed panic.
            if (proj.getShooter() instanceof Player shooter) {
                return shooter;
            }
        }
        return null;
    }

    private boolean isNeutral(Mob mob) {
        // Animals (sheep, cow, pig, chicken, …) count as "neutral": they
        // grudge a player who hit them.
        return mob instanceof Animals;
    }

    private void safeSetTarget(Mob mob, LivingEntity target) {
        try {
            mob.setTarget(target);
        } catch (RuntimeException ignored) {
            // Best-effort; failures are ignored.
        }
    }

    private void spawnMoodParticles(LivingEntity mob, Mood mood) {
        World world = mob.getWorld();
        if (world == null) return;
        // Particles appear 0.3 blocks above the top of the mob's height.
        Location at = mob.getLocation().add(0, mob.getHeight() + 0.3, 0);
        try {
            if (mood == Mood.RAGE) {
                world.spawnParticle(Particle.ANGRY_VILLAGER, at, 2, 0.2, 0.1, 0.2, 0.0);
                world.spawnParticle(Particle.DUST, at, 4, 0.25, 0.1, 0.25,
                        new Particle.DustOptions(Color.fromRGB(200, 30, 30), 1.0f));
            } else if (mood == Mood.PANIC) {
                world.spawnParticle(Particle.SPLASH, at, 4, 0.2, 0.1, 0.2, 0.0);
                world.spawnParticle(Particle.DUST, at, 4, 0.25, 0.1, 0.25,
                        new Particle.DustOptions(Color.fromRGB(240, 220, 60), 1.0f));
            }
        } catch (RuntimeException ignored) {
            // Particles are best-effort only.
        }
    }

    // =======================================================================
    // Commands
    // =======================================================================

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!command.getName().equalsIgnoreCase("moodcontagion")) {
            return false;
        }
        if (args.length == 0) {
            sender.sendMessage("\u00a76Mood Contagion \u00a77v" + getDescription().getVersion()
                    + " \u2014 /moodcontagion <reload|info|here>");
            return true;
        }
        switch (args[0].toLowerCase()) {
            case "reload" -> {
                // reload and here require moodcontagion.admin, while info needs only
                // moodcontagion.use.
                if (!sender.hasPermission("moodcontagion.admin")) {
                    sender.sendMessage("\u00a7cYou lack moodcontagion.admin.");
                    return true;
                }
                // The running processor picks up new values on its next run without a restart.
                loadTunables();
                sender.sendMessage("\u00a7aMood Contagion config reloaded.");
                return true;
            }
            case "info" -> {
                if (!sender.hasPermission("moodcontagion.use")) {
                    sender.sendMessage("\u00a7cYou lack moodcontagion.use.");
                    return true;
                }
                sender.sendMessage("\u00a76Mood Contagion \u00a77\u2014 social emotional contagion for mobs");
                sender.sendMessage("\u00a77radius=\u00a7f" + spreadRadius
                        + " \u00a77chance=\u00a7f" + spreadChance
                        + " \u00a77decay=\u00a7f" + (decayMillis / 1000) + "s"
                        + " \u00a77budget=\u00a7f" + maxProcessedPerTick + "/tick");
                sender.sendMessage("\u00a77effects=\u00a7f" + effectsEnabled
                        + " \u00a77speed=\u00a7f" + speedEnabled
                        + " \u00a77strength=\u00a7f" + strengthEnabled
                        + " \u00a77retarget=\u00a7f" + retargetEnabled);
                return true;
            }
            case "here" -> {
                if (!sender.hasPermission("moodcontagion.admin")) {
                    sender.sendMessage("\u00a7cYou lack moodcontagion.admin.");
                    return true;
                }
                if (sender instanceof Player player) {
                    reportNearbyMoods(player);
                    return true;
                }
                sender.sendMessage("\u00a7cOnly players can use /moodcontagion here.");
                return true;
            }
            default -> {
                sender.sendMessage("\u00a7cUnknown sub-command. Use reload, info, or here.");
                return true;
            }
        }
    }

    private void reportNearbyMoods(Player player) {
        int calm = 0;
        int panic = 0;
        int rage = 0;
        // Counts a 16-block cube around the player, not a sphere. Mobs with no stored mood count
        // as calm.
        for (Entity e : player.getNearbyEntities(16, 16, 16)) {
            if (e instanceof Player || !(e instanceof Mob mob)) continue;
            switch (moods.getMood(mob)) {
                case PANIC -> panic++;
                case RAGE -> rage++;
                default -> calm++;
            }
        }
        player.sendMessage("\u00a76Moods within 16 blocks: \u00a77calm=\u00a7f" + calm
                + " \u00a7epanic=\u00a7f" + panic
                + " \u00a7crage=\u00a7f" + rage);
    }

    // =======================================================================
    // Helpers
    // =======================================================================

    private static boolean isFinite(double d) {
        return !Double.isNaN(d) && !Double.isInfinite(d);
    }

    private static double clampDouble(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    private static long clampLong(long v, long min, long max) {
        return Math.max(min, Math.min(max, v));
    }
}
