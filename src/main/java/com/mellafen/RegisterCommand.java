/*
 * Handles /kayit: a player with no users entry who types the same password twice gets a PBKDF2
 * hash stored under their UUID, which is written to disk at once. It does not log the player in;
 * they still need /gir, whose verifier parses the same "pbkdf2$iterations$salt$hash" layout
 * produced here.
 */
package com.mellafen;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class RegisterCommand implements CommandExecutor {
    private static final String HASH_PREFIX = "pbkdf2$";
    private static final int ITERATIONS = 65536;
    private final GmaryLogin plugin;
    
    public RegisterCommand(GmaryLogin plugin) {
        this.plugin = plugin;
    }

    /**
     * Each call uses a new 16-byte random salt, and both the salt and the 256-bit derived key are
     * Base64-encoded into the stored string.
     */
    private static String hashPassword(String password) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return HASH_PREFIX + ITERATIONS + "$" + Base64.getEncoder().encodeToString(salt)
                    + "$" + Base64.getEncoder().encodeToString(hash);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player)) return true;
        Player p = (Player) sender;
        
        // This check comes first, so an existing account is never overwritten, whatever arguments
        // were given.
        if (plugin.getUsersConfig().contains("users." + p.getUniqueId())) {
            p.sendMessage(plugin.getPrefix() + plugin.getMsg("already_registered"));
            return true;
        }
        
        if (args.length < 2) {
            p.sendMessage("§cDoğru kullanım: /kayit <şifre> <şifre>");
            return true;
        }
        
        // The comparison is exact and case-sensitive; any arguments after the second are ignored.
        if (!args[0].equals(args[1])) {
            p.sendMessage(plugin.getPrefix() + plugin.getMsg("password_mismatch"));
            return true;
        }
        
        plugin.getUsersConfig().set("users." + p.getUniqueId(), hashPassword(args[0]));
        // Saved right away rather than left for onDisable.
        plugin.saveUsers();
        p.sendMessage(plugin.getPrefix() + plugin.getMsg("registered_success"));
        
        return true;
    }
}
