// Stand-in for the server API.
package org.bukkit.entity;

import java.util.*;

import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.potion.*;

public class Player extends CommandSender {
    private final Set<PotionEffectType> effects = new HashSet<>();
    private Location location = new Location(0.5, 64, 0.5);

    public Player(Server server, String name) {
        super(server, name);
    }

    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(getName().getBytes());
    }

    public boolean isOnline() {
        return server.getPlayer(getName()) == this;
    }

    @Override
    public boolean hasPermission(String permission) {
        return false;
    }

    public Location getLocation() {
        return location;
    }

    public void teleport(Location location) {
        this.location = location;
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        print("title: " + title + " / " + subtitle);
    }

    /**
     * The effect never wears off here, while Bukkit ends it when its duration runs out.
     */
    public void addPotionEffect(PotionEffect effect) {
        effects.add(effect.getType());
        print("effect given: " + effect.getType());
    }

    public void removePotionEffect(PotionEffectType type) {
        if (effects.remove(type)) print("effect taken: " + type);
    }

    public void kickPlayer(String message) {
        if (!isOnline()) return;
        print("kicked: " + message);
        server.quit(this);
    }
}
