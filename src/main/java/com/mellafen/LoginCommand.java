/*
 * Handles /gir: once the player is known to be registered and has given a password, it checks that
 * password against the stored value. On success it rehashes a stored value that lacks the hash
 * prefix, marks the player logged in through PlayerListener, and dispatches a console server
 * command with the player name and the configured lobby. Hashes are stored as
 * "pbkdf2$<iterations>$<base64 salt>$<base64 hash>", the same layout RegisterCommand writes.
 */
package com.mellafen;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class LoginCommand implements CommandExecutor {
    private static final String HASH_PREFIX = "pbkdf2$";
    private static final int ITERATIONS = 65536;
    private final GmaryLogin plugin;
    
    public LoginCommand(GmaryLogin plugin) {
        this.plugin = plugin;
    }

    /**
     * Each call uses a fresh 16-byte random salt, so the same password gives a different string
     * each time; verification reads the salt back from the stored value.
     */
    private static String hashPassword(String password) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        byte[] hash = pbkdf2(password.toCharArray(), salt, ITERATIONS);
        return HASH_PREFIX + ITERATIONS + "$" + Base64.getEncoder().encodeToString(salt)
                + "$" + Base64.getEncoder().encodeToString(hash);
    }

    private static byte[] pbkdf2(char[] password, byte[] salt, int iterations) {
        try {
            // 256 is the derived key length in bits, which gives a 32-byte hash.
            PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean verifyPassword(String password, String stored) {
        // A stored value without the prefix is compared directly with the typed password as UTF-8
        // bytes, using the constant-time MessageDigest.isEqual.
        if (!stored.startsWith(HASH_PREFIX)) {
            return MessageDigest.isEqual(stored.getBytes(StandardCharsets.UTF_8),
                    password.getBytes(StandardCharsets.UTF_8));
        }
        // "pbkdf2$65536$salt$hash" splits into exactly four fields, and the Base64 alphabet has no
        // $, so the salt and hash never add extra fields.
        String[] parts = stored.split("\\$");
        if (parts.length != 4) return false;
        try {
            // The iteration count comes from the stored entry rather than the constant, so entries
            // hashed with another count still verify. A bad number or bad Base64 throws an
            // IllegalArgumentException, which counts as a mismatch.
            int iterations = Integer.parseInt(parts[1]);
            byte[] salt = Base64.getDecoder().decode(parts[2]);
            byte[] expected = Base64.getDecoder().decode(parts[3]);
            return MessageDigest.isEqual(expected, pbkdf2(password.toCharArray(), salt, iterations));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Console and other non-player senders get no reply.
        if (!(sender instanceof Player)) return true;
        Player p = (Player) sender;
        
        if (!plugin.getUsersConfig().contains("users." + p.getUniqueId())) {
            p.sendMessage(plugin.getPrefix() + plugin.getMsg("not_registered"));
            return true;
        }
        
        if (args.length < 1) {
            p.sendMessage("§cDoğru kullanım: /gir <şifre>");
            return true;
        }
        
        String correctPass = plugin.getUsersConfig().getString("users." + p.getUniqueId());
        
        if (verifyPassword(args[0], correctPass)) {
            // Only a matched value without the prefix is rewritten, so each such account is hashed
            // on its first successful login.
            if (!correctPass.startsWith(HASH_PREFIX)) {
                plugin.getUsersConfig().set("users." + p.getUniqueId(), hashPassword(args[0]));
                plugin.saveUsers();
            }
            PlayerListener.login(p);
            p.sendMessage(plugin.getPrefix() + plugin.getMsg("login_success"));
            
            // Lobby sunucusuna yönlendirme
            String lobby = plugin.getConfig().getString("lobby_server");
            // The command is dispatched as the console, so the player's own permissions do not
            // apply. For example, with lobby_server set to lobby this runs "server <name> lobby".
            Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), "server " + p.getName() + " " + lobby);
        } else {
            p.sendMessage(plugin.getPrefix() + plugin.getMsg("wrong_password"));
        }
        
        return true;
    }
}
