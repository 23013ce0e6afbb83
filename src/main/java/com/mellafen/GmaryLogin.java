/*
 * Runs a login gate: on enable it loads config.yml and a users.yml store, then wires up the
 * /kayit, /gir and /gmarylogin executors and the player listener. Each of them reads settings and
 * the shared users data through this class. Each user is a key "users.<uuid>" holding a password
 * string, and saveUsers writes that data to disk.
 */
package com.mellafen;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class GmaryLogin extends JavaPlugin {

    private static GmaryLogin instance;
    private File usersFile;
    private FileConfiguration usersConfig;

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();
        createUsersFile();
        getCommand("kayit").setExecutor(new RegisterCommand(this));
        getCommand("gir").setExecutor(new LoginCommand(this));
        getCommand("gmarylogin").setExecutor(new ReloadCommand(this));
        Bukkit.getPluginManager().registerEvents(new PlayerListener(this), this);
        getLogger().info("GmaryLogin aktif!");
    }

    @Override
    public void onDisable() {
        saveUsers();
    }

    public static GmaryLogin getInstance() {
        return instance;
    }

    public FileConfiguration getUsersConfig() {
        return usersConfig;
    }

    public void saveUsers() {
        try {
            usersConfig.save(usersFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void createUsersFile() {
        usersFile = new File(getDataFolder(), "users.yml");
        // A missing file is copied from the users.yml bundled in the plugin jar without
        // overwriting; an existing file is loaded as is.
        if (!usersFile.exists()) {
            usersFile.getParentFile().mkdirs();
            saveResource("users.yml", false);
        }
        usersConfig = YamlConfiguration.loadConfiguration(usersFile);
    }

    public String getMsg(String path) {
        // A missing key gives an empty string, never null, and & colour codes become §, so "&cHi"
        // is sent as red "Hi".
        return getConfig().getString("messages." + path, "").replace("&", "§");
    }

    public String getPrefix() {
        return getConfig().getString("prefix", "").replace("&", "§");
    }

    public List<String> getAuthors() {
        return getConfig().getStringList("authors");
    }

    public String getLobbyServer() {
        return getConfig().getString("lobby_server", "lobby");
    }

    public int getKickAfterSeconds() {
        // Callers multiply this by 20 ticks per second, so the default of 60 gives a 1200-tick
        // kick delay.
        return getConfig().getInt("kick_after_seconds", 60);
    }
}
