// Stand-in for the server API.
package org.bukkit.command;

import org.bukkit.Server;

public class CommandSender {
    protected final Server server;
    private final String name;

    public CommandSender(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void sendMessage(String message) {
        print("message: " + message);
    }

    /**
     * Always true here, whatever the permission, unlike Bukkit.
     */
    public boolean hasPermission(String permission) {
        return true;
    }

    protected void print(String what) {
        server.out.println(name + " " + what);
    }
}
