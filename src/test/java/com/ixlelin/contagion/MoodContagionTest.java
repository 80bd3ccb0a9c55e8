/*
 * Runs the MoodContagion plug-in end to end on the stub server, one behaviour per test. Each test
 * calls start first, which may write config.yml before the plug-in loads, then spawns entities and
 * fires damage, deaths and console lines. It then checks moods, potion effects, targets,
 * velocities and console output. The server only advances when a test calls ticks, so timed
 * spreading and decay happen only then.
 */
package com.ixlelin.contagion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job, through the plug-in as the stand-in server loads it and drives it from its console. */
final class MoodContagionTest {

    /**
     * JUnit gives each test method a fresh folder, so one test's config and plug-in data never
     * reach another.
     */
    @TempDir
    Path dir;
    private Server server;
    /**
     * Built over the plug-in that start loaded; the tests read and set moods through it.
     */
    private MoodManager moods;

    /** Starts a server; with lines given, they are its config.yml, the code's defaults standing for the rest. */
    private void start(String... config) throws Exception {
        // Written before load, since the plug-in reads its config when enabled; with no lines, the
        // plug-in copies in its own default.
        if (config.length > 0) {
            writeConfig(config);
        }
        server = new Server(dir.toFile());
        moods = new MoodManager(server.load());
    }

    private void writeConfig(String... lines) throws Exception {
        Path config = dir.resolve("plugins/MoodContagion/config.yml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, String.join("\n", lines));
    }

    private Mob mob(EntityType type, double x, double z) {
        return (Mob) server.spawn(type, x, 64, z);
    }

    private Player player() {
        return (Player) server.spawn(EntityType.PLAYER, 0, 64, 0);
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    private void assertSaid(String text) {
        assertTrue(server.getOutput().stream().anyMatch(line -> line.contains(text)), text);
    }

    @Test
    void enableCopiesTheDefaultConfigAndClampsWhatIsOutOfRange() throws Exception {
        start();
        // No config lines were given, so the plug-in copied its bundled default, which must match
        // the source resource exactly.
        assertEquals(Files.readString(Path.of("src/main/resources/config.yml")),
                Files.readString(dir.resolve("plugins/MoodContagion/config.yml")));
        assertSaid("[MoodContagion] Mood Contagion enabled. radius=8.0 chance=0.35 decay=12s budget=40/tick");
        server.console("moodcontagion info");
        assertSaid("effects=true speed=true strength=true retarget=true");

        // Overwrites the whole file, so the unchanged values printed after reload come from code
        // defaults.
        writeConfig("spread-radius: 100");
        server.console("moodcontagion reload");
        server.console("moodcontagion info");
        assertSaid("Mood Contagion config reloaded.");
        // 100 is out of range and is clamped to 64.0.
        assertSaid("radius=64.0 chance=0.35 decay=12s budget=40/tick");
    }

    @Test
    void damageFromAPlayerEnragesAnimalsAndOtherDamagePanics() throws Exception {
        start();
        Player player = player();
        Mob cow = mob(EntityType.COW, 3, 0);
        server.damage(cow, player);
        assertEquals(Mood.RAGE, moods.getMood(cow));
        assertEquals(0, cow.getPotionEffect(PotionEffectType.SPEED).getAmplifier());
        assertEquals(0, cow.getPotionEffect(PotionEffectType.STRENGTH).getAmplifier());
        assertSame(player, cow.getTarget());

        Mob shot = mob(EntityType.COW, -3, 0);
        // The arrow's shooter counts as the damager, so a player's arrow enrages like a hit.
        server.shoot(player, shot);
        assertEquals(Mood.RAGE, moods.getMood(shot));
        Mob villager = mob(EntityType.VILLAGER, 0, 3);
        // A villager is not an animal, so even a player's hit panics it.
        server.damage(villager, player);
        assertEquals(Mood.PANIC, moods.getMood(villager));
        // Panic never replaces rage, so a hit with no damager leaves the cow enraged.
        server.damage(cow, null);
        assertEquals(Mood.RAGE, moods.getMood(cow));
        server.damage(player, null);
        assertEquals(Mood.CALM, moods.getMood(player));

        player.setGameMode(GameMode.SPECTATOR);
        Mob pig = mob(EntityType.PIG, 0, -3);
        server.damage(pig, player);
        assertNull(pig.getTarget());
    }

    @Test
    void panicFleesTheNearestPlayerUpToTheVelocityCap() throws Exception {
        // A flee speed of 2.0 would exceed the cap, so the horizontal speed must come out at
        // exactly 0.5.
        start("panic-flee-speed: 2.0", "max-horizontal-velocity: 0.5");
        player();
        Mob zombie = mob(EntityType.ZOMBIE, 3, 0);
        server.damage(zombie, null);
        assertEquals(Mood.PANIC, moods.getMood(zombie));
        assertEquals(1, zombie.getPotionEffect(PotionEffectType.SPEED).getAmplifier());
        Vector velocity = zombie.getVelocity();
        // The player is at the origin and the zombie at x 3, so fleeing points mostly along
        // positive x.
        assertTrue(velocity.getX() > Math.abs(velocity.getZ()), "flees away from the player: " + velocity);
        assertEquals(0.5, Math.hypot(velocity.getX(), velocity.getZ()), 1e-9);
    }

    @Test
    void deathPanicsKinWithinTheSeedRadiusOnly() throws Exception {
        start();
        Mob dead = mob(EntityType.COW, 0, 0);
        // The kin at 3 blocks panics and the one at 9 does not, so the seed radius lies between
        // them.
        Mob near = mob(EntityType.COW, 3, 0);
        Mob far = mob(EntityType.COW, 9, 0);
        Mob pig = mob(EntityType.PIG, 1, 0);
        Mob raging = mob(EntityType.COW, 0, 3);
        server.damage(raging, player());
        server.kill(dead);
        assertTrue(dead.isDead());
        assertEquals(Mood.PANIC, moods.getMood(near));
        assertEquals(Mood.CALM, moods.getMood(far));
        assertEquals(Mood.CALM, moods.getMood(pig));
        // The raging cow, 3 blocks from the dead one, keeps RAGE, as panic does not replace it.
        assertEquals(Mood.RAGE, moods.getMood(raging));
    }

    @Test
    void tickerSpreadsWithinTheSphereSkipsUnloadedChunksAndDecays() throws Exception {
        // Spreading is certain, and the decay is short enough for the sleep below to outlast it.
        start("spread-chance: 1.0", "decay-seconds: 1");
        Mob source = mob(EntityType.COW, 0, 0);
        Mob near = mob(EntityType.COW, 5, 0);
        Mob corner = mob(EntityType.COW, -7, -7);
        Mob sheep = mob(EntityType.SHEEP, 1, 0);
        // Block 100 lies in chunk 100 >> 4 = 6 on both axes, the chunk unloaded below.
        Mob unloaded = mob(EntityType.COW, 100, 100);
        server.damage(source, player());
        server.damage(unloaded, null);
        server.console("unload 6 6");
        ticks(20);
        assertEquals(Mood.RAGE, moods.getMood(near));
        // At -7, -7 the cow is inside an 8-block box on each axis but about 9.9 blocks away (the
        // square root of 98), beyond the 8.0 radius.
        assertEquals(Mood.CALM, moods.getMood(corner));
        assertEquals(Mood.CALM, moods.getMood(sheep));

        // The sleep lets more than the 1-second decay pass before the ticker runs again.
        Thread.sleep(1100);
        ticks(20);
        assertEquals(Mood.CALM, moods.getMood(source));
        assertNull(source.getPotionEffect(PotionEffectType.SPEED));
        assertNull(source.getPotionEffect(PotionEffectType.STRENGTH));
        // The unloaded cow's panic outlasts the decay, as the ticker skips mobs in unloaded
        // chunks.
        assertEquals(Mood.PANIC, moods.getMood(unloaded));
    }

    @Test
    void noChanceSpreadsNothing() throws Exception {
        start("spread-chance: 0.0");
        Mob source = mob(EntityType.COW, 0, 0);
        Mob near = mob(EntityType.COW, 2, 0);
        server.damage(source, null);
        ticks(20);
        assertEquals(Mood.CALM, moods.getMood(near));
    }

    @Test
    void commandAnswersByPermissionAndSender() throws Exception {
        start();
        Player player = player();
        mob(EntityType.COW, 2, 0);
        server.damage(mob(EntityType.PIG, 0, 2), null);
        server.damage(mob(EntityType.ZOMBIE, 2, 2), player);
        server.console("moodcontagion");
        assertSaid("Mood Contagion v1.0.0 — /moodcontagion <reload|info|here>");
        server.console("moodcontagion here");
        assertSaid("Only players can use /moodcontagion here.");
        server.console("moodcontagion dance");
        assertSaid("Unknown sub-command. Use reload, info, or here.");
        // The player, spawned first, is #1; not yet op, it is refused both sub-commands, hence the
        // count of 2.
        server.console("as 1 moodcontagion reload");
        server.console("as 1 moodcontagion here");
        assertEquals(2, server.getOutput().stream().filter(line -> line.equals("[to #1] You lack moodcontagion.admin.")).count());
        server.console("op 1");
        server.console("as 1 moodcontagion here");
        // The cow is calm, the pig panics and the zombie rages; calm=1 shows the player itself is
        // not counted.
        assertSaid("[to #1] Moods within 16 blocks: calm=1 panic=1 rage=1");
    }

    @Test
    void stopClearsEveryMoodAndTheTicker() throws Exception {
        start("spread-chance: 1.0");
        Mob cow = mob(EntityType.COW, 0, 0);
        Mob kin = mob(EntityType.COW, 2, 0);
        server.damage(cow, player());
        // Runs onDisable, which must reset every mood and strip the effects it gave.
        server.console("stop");
        assertSaid("[MoodContagion] Mood Contagion disabled. Cleaned up mood state.");
        assertEquals(Mood.CALM, moods.getMood(cow));
        assertNull(cow.getPotionEffect(PotionEffectType.SPEED));
        assertNull(cow.getPotionEffect(PotionEffectType.STRENGTH));

        // The cow is enraged again by hand; with chance 1.0, kin 2 blocks away staying calm after
        // 40 ticks shows the ticker is gone.
        moods.setMood(cow, Mood.RAGE, System.currentTimeMillis());
        ticks(40);
        assertEquals(Mood.CALM, moods.getMood(kin));
    }

    @Test
    void effectsTogglesSwitchTheirPartOff() throws Exception {
        start("effects:", "  enabled: false", "  rage-retarget: false", "  particles: false");
        Mob cow = mob(EntityType.COW, 2, 0);
        server.damage(cow, player());
        assertEquals(Mood.RAGE, moods.getMood(cow));
        assertTrue(cow.getActivePotionEffects().isEmpty());
        assertNull(cow.getTarget());
        assertTrue(server.getWorlds().get(0).takeParticles().isEmpty());
    }

    @Test
    void storageKeepsMoodUnderNamespacedKeysAndNeverDowngrades() throws Exception {
        start();
        Mob cow = mob(EntityType.COW, 0, 0);
        cow.getPersistentDataContainer().set(moods.getMoodKey(), PersistentDataType.STRING, "JOY");
        assertEquals(Mood.CALM, moods.getMood(cow));
        moods.escalate(cow, Mood.RAGE, 1000L);
        // Escalating to the same mood again moves its start time from 1000 to 2000, as the stored
        // mood_since shows.
        moods.escalate(cow, Mood.RAGE, 2000L);
        // Going from RAGE to PANIC would be a downgrade, so the call is refused and changes
        // nothing.
        assertFalse(moods.escalate(cow, Mood.PANIC, 3000L));
        assertEquals("RAGE", cow.getPersistentDataContainer().get(new NamespacedKey("moodcontagion", "mood"), PersistentDataType.STRING));
        assertEquals(2000L, cow.getPersistentDataContainer().get(new NamespacedKey("moodcontagion", "mood_since"), PersistentDataType.LONG));
        moods.setMood(cow, Mood.CALM, 4000L);
        assertEquals("{}", cow.getPersistentDataContainer().toString());
    }
}
