// Stand-in for the Bukkit API and a Paper server: loads the plug-in from plugin.yml, ticks 20 times a second
// and runs the lines typed on its console.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class Server implements CommandSender {

    private final File folder;
    private final World world = new World(this);
    private final PluginManager pluginManager = new PluginManager();
    private final Map<Runnable, long[]> timers = new LinkedHashMap<>();
    private final List<String> output = new ArrayList<>();
    private PluginDescriptionFile description;
    private JavaPlugin plugin;
    private long currentTick;

    /** A server whose plug-ins keep their data under folder/plugins/. */
    public Server(File folder) {
        this.folder = folder;
    }

    /** Starts in the working directory: one console command a line on standard input, run between ticks. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        server.load();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // The end of the input stops the server, as below.
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                if (!server.console(line)) return;
            }
            server.tick();
            Thread.sleep(50);
        }
    }

    /** Reads plugin.yml, creates its main class, hands it this server and calls onEnable. */
    public JavaPlugin load() throws Exception {
        try (InputStream in = Server.class.getResourceAsStream("/plugin.yml")) {
            description = new PluginDescriptionFile(new Yaml().load(in));
        }
        String name = description.getName();
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + name), new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                print("[" + name + "] " + record.getMessage());
            }
        });
        plugin.onEnable();
        return plugin;
    }

    public List<World> getWorlds() {
        return List.of(world);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public void schedule(Runnable task, long delay, long period) {
        timers.put(task, new long[] {currentTick + delay, period});
    }

    public void cancel(Runnable task) {
        timers.remove(task);
    }

    /** One tick: the due timers run, then every potion effect counts down. */
    public void tick() {
        currentTick++;
        for (Map.Entry<Runnable, long[]> timer : new ArrayList<>(timers.entrySet())) {
            if (timer.getValue()[0] <= currentTick) {
                timer.getValue()[0] += timer.getValue()[1];
                timer.getKey().run();
            }
        }
        for (LivingEntity entity : world.getLivingEntities()) {
            entity.tickPotionEffects();
        }
    }

    public Entity spawn(EntityType type, double x, double y, double z) {
        return world.spawnEntity(new Location(world, x, y, z), type);
    }

    /** Fires EntityDamageEvent, or EntityDamageByEntityEvent when there is a damager. */
    public void damage(Entity victim, Entity damager) {
        // Only the event fires: no health is taken and no knockback is given, unlike a real
        // server.
        pluginManager.callEvent(damager == null ? new EntityDamageEvent(victim) : new EntityDamageByEntityEvent(damager, victim));
    }

    public void shoot(LivingEntity shooter, Entity victim) {
        Projectile arrow = (Projectile) EntityType.ARROW.create(shooter.getLocation(), 0);
        arrow.setShooter(shooter);
        damage(victim, arrow);
    }

    public void kill(LivingEntity entity) {
        pluginManager.callEvent(new EntityDeathEvent(entity));
        entity.remove();
    }

    /** Runs a command that plugin.yml declares, as the sender; its usage when the plug-in returns false. */
    private void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        String name = words[0].toLowerCase(Locale.ROOT);
        Map<String, Object> declared = description.section("commands").get(name);
        if (declared == null) {
            sender.sendMessage("Unknown command: " + words[0]);
        } else if (!plugin.onCommand(sender, new Command(name), words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(String.valueOf(declared.get("usage")));
        }
    }

    /** A permission by its default in plugin.yml; one it does not declare is for operators only. */
    public boolean permits(String permission, boolean op) {
        Map<String, Object> declared = description.section("permissions").getOrDefault(permission, Map.of());
        return switch (String.valueOf(declared.getOrDefault("default", "op"))) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop" -> !op;
            default -> op;
        };
    }

    /**
     * Only onDisable runs, and timers and listeners stay unless the plug-in drops them, whereas
     * Bukkit cancels a disabled plug-in's tasks and listeners.
     */
    public void stop() {
        plugin.onDisable();
    }

    /** Prints each entity with its stored data, effects, velocity and target, then the particles since the last list. */
    public void list() {
        for (Entity e : world.getEntities()) {
            String line = "#" + e.getEntityId() + " " + e.getType() + " at " + e.getLocation() + " velocity " + e.getVelocity();
            if (e instanceof LivingEntity living) {
                line += " data " + living.getPersistentDataContainer() + " effects " + living.getActivePotionEffects();
            }
            if (e instanceof Mob mob && mob.getTarget() != null) {
                line += " target #" + mob.getTarget().getEntityId();
            }
            print(line);
        }
        print("particles " + world.takeParticles());
    }

    /** Runs one console line; false once the server has stopped. */
    public boolean console(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "spawn" -> print("Spawned #" + spawn(EntityType.valueOf(w[1].toUpperCase(Locale.ROOT)),
                        Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])).getEntityId());
                case "damage" -> damage(entity(w[1]), w.length > 2 ? entity(w[2]) : null);
                case "shoot" -> shoot((LivingEntity) entity(w[1]), entity(w[2]));
                case "kill" -> kill((LivingEntity) entity(w[1]));
                case "op" -> ((Player) entity(w[1])).setOp(true);
                case "unload" -> world.unloadChunk(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                case "list" -> list();
                case "as" -> dispatch((Player) entity(w[1]), line.trim().split("\\s+", 3)[2]);
                case "stop" -> {
                    stop();
                    return false;
                }
                default -> dispatch(this, line);
            }
        } catch (RuntimeException ex) {
            print("Cannot run '" + line.trim() + "': " + ex);
        }
        return true;
    }

    private Entity entity(String id) {
        int wanted = Integer.parseInt(id);
        return world.getEntities().stream().filter(e -> e.getEntityId() == wanted).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no entity #" + id));
    }

    /** The console, which holds every permission, is sent a message. */
    @Override
    public void sendMessage(String message) {
        print(message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    /** Prints a line for the console, its colour codes stripped, and keeps it. */
    public void print(String line) {
        String plain = line.replaceAll("\u00a7.", "");
        output.add(plain);
        System.out.println(plain);
    }

    public List<String> getOutput() {
        return output;
    }
}
