/*
 * Implements /gmarylogin reload for senders with gmarylogin.reload: it re-reads config.yml and
 * writes the in-memory users to users.yml. Any other arguments get a usage message.
 */
package com.mellafen;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class ReloadCommand implements CommandExecutor {
    private final GmaryLogin plugin;

    public ReloadCommand(GmaryLogin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("gmarylogin.reload")) {
                sender.sendMessage(plugin.getPrefix() + "§cBu komutu kullanmak için izniniz yok!");
                return true;
            }
            plugin.reloadConfig();
            // This writes users out rather than reading users.yml back in, so edits made to the
            // file on disk are replaced by the in-memory data.
            plugin.saveUsers();
            sender.sendMessage(plugin.getPrefix() + "§aGmaryLogin başarıyla yenilendi!");
            return true;
        }
        sender.sendMessage(plugin.getPrefix() + "§cKullanım: /gmarylogin reload");
        return true;
    }
}
