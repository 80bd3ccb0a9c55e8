// Stand-in for the Bukkit API: a player, who can run commands.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public final class Player extends LivingEntity implements CommandSender {

    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean op;

    Player(EntityType type, Location location, int id) {
        super(type, location, id);
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public void sendMessage(String message) {
        getWorld().getServer().print("[to #" + getEntityId() + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        // Decided by plugin.yml defaults and op only; Bukkit also counts attachments.
        return getWorld().getServer().permits(permission, op);
    }
}
