/*
 * Keeps players locked from join until login. onJoin clears their logged-in flag, applies
 * blindness and slowness, starts repeating title and reminder tasks, and schedules a kick. The
 * chat, command and move handlers block players who have not logged in. LoginCommand calls the
 * static login, which adds the player to the shared set, removes the effects and cancels the
 * reminder task; the title and kick tasks see the flag on their next run. All this state lives
 * only in memory and is cleared on quit.
 */
package com.mellafen;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class PlayerListener implements Listener {
    
    /**
     * The set is concurrent because onChat handles an async chat event while the other handlers
     * read and write the same set.
     */
    private static final Set<UUID> loggedIn = ConcurrentHashMap.newKeySet();
    /**
     * Keyed by player UUID so that login and onQuit can cancel the reminder. The title task is not
     * tracked here and stops on its own.
     */
    private static final Map<UUID, BukkitRunnable> reminderTasks = new HashMap<>();
    private final GmaryLogin plugin;
    
    public PlayerListener(GmaryLogin plugin) {
        this.plugin = plugin;
    }
    
    public static boolean isLoggedIn(Player p) {
        return loggedIn.contains(p.getUniqueId());
    }
    
    public static void login(Player p) {
        UUID id = p.getUniqueId();
        loggedIn.add(id);
        p.removePotionEffect(PotionEffectType.BLINDNESS);
        p.removePotionEffect(PotionEffectType.SLOW);
        BukkitRunnable r = reminderTasks.remove(id);
        if (r != null) r.cancel();
    }
    
    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        UUID id = p.getUniqueId();
        // Login never survives a rejoin: every join starts unlogged, even for registered players.
        loggedIn.remove(id);
        
        // Kör ve yavaş efekti uygula
        p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, Integer.MAX_VALUE, 1, false, false));
        // Integer.MAX_VALUE ticks keeps both effects until login removes them. Amplifiers 1 and 10
        // are levels II and XI, and the false flags make them non-ambient with no particles.
        p.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, Integer.MAX_VALUE, 10, false, false));
        
        // Title gönder (5 saniye aralıklarla)
        new BukkitRunnable() {
            @Override
            public void run() {
                // The task also stops once the player goes offline, so a quit does not leave this
                // timer running.
                if (!isLoggedIn(p) && p.isOnline()) {
                    String main = plugin.getConfig().getString("title.main", "").replace("&", "§");
                    // The subtitle depends on whether a users entry exists, so a player who
                    // registers mid-session sees the login subtitle on the next run.
                    String subtitleKey = plugin.getUsersConfig().contains("users." + id) ? "login_subtitle" : "register_subtitle";
                    String subtitle = plugin.getConfig().getString("title." + subtitleKey, "").replace("&", "§");
                    // Fade-in, stay and fade-out are 10, 40 and 10 ticks, so the title shows for 3
                    // s out of each 5 s cycle.
                    p.sendTitle(main, subtitle, 10, 40, 10);
                } else {
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 100L); // 5 saniye = 100 tick
        
        // Reminder mesajı (5 saniye aralıklarla)
        BukkitRunnable reminderTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!isLoggedIn(p)) {
                    String key = plugin.getUsersConfig().contains("users." + id) ? "reminder_login" : "reminder_register";
                    String msg = plugin.getMsg(key);
                    // A blank configured message falls back to built-in text that names the
                    // matching command.
                    if (msg == null || msg.trim().isEmpty()) {
                        msg = plugin.getUsersConfig().contains("users." + id) ? "Lütfen giriş yapın: /gir <şifre>" : "Lütfen kayıt olun: /kayit <şifre> <şifre>";
                    }
                    p.sendMessage(plugin.getPrefix() + msg);
                } else {
                    cancel();
                }
            }
        };
        reminderTask.runTaskTimer(plugin, 0L, 100L); // 5 saniye = 100 tick
        // Stored after scheduling so that login or onQuit can cancel the task by UUID.
        reminderTasks.put(id, reminderTask);
        
        // Otomatik kick (belirtilen süre sonra)
        int seconds = plugin.getKickAfterSeconds();
        // The check runs once, when the delay ends, so a player who has logged in by then is never
        // kicked. The long literal 20L keeps the multiplication in long: 60 seconds gives 1200
        // ticks.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!isLoggedIn(p)) {
                p.kickPlayer(plugin.getPrefix() + plugin.getMsg("kicked_for_no_password"));
            }
        }, seconds * 20L);
    }
    
    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        loggedIn.remove(id);
        BukkitRunnable r = reminderTasks.remove(id);
        if (r != null) r.cancel();
    }
    
    @EventHandler
    public void onChat(AsyncPlayerChatEvent e) {
        if (!isLoggedIn(e.getPlayer())) {
            e.setCancelled(true);
            e.getPlayer().sendMessage(plugin.getPrefix() + plugin.getMsg("must_login"));
        }
    }
    
    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent e) {
        Player p = e.getPlayer();
        // Only the first word is compared, in lower case, so "/GIR pass" matches "/gir".
        String cmd = e.getMessage().toLowerCase().split(" ")[0];
        // Eğer giriş yapmışsa ve /gir komutu ile tekrar giriş yapmaya çalışıyorsa engelle
        if (isLoggedIn(p) && cmd.equals("/gir")) {
            e.setCancelled(true);
            p.sendMessage(plugin.getPrefix() + "Zaten giriş yaptınız!");
            return;
        }
        // Eğer giriş yapmamışsa ve ne /gir ne de /kayit değilse engelle
        if (!isLoggedIn(p) && !cmd.equals("/gir") && !cmd.equals("/kayit")) {
            e.setCancelled(true);
            p.sendMessage(plugin.getPrefix() + plugin.getMsg("must_login"));
        }
    }
    
    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        if (!isLoggedIn(e.getPlayer())) {
            // Only a change of block coordinate is undone, so turning or moving within one block
            // is allowed, such as x going from 10.2 to 10.8. A move from 10.8 to 11.1 snaps back.
            if (e.getFrom().getBlockX() != e.getTo().getBlockX() ||
                e.getFrom().getBlockY() != e.getTo().getBlockY() ||
                e.getFrom().getBlockZ() != e.getTo().getBlockZ()) {
                e.setTo(e.getFrom());
            }
        }
    }
}
