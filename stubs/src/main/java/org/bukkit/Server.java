// Stand-in for the game server, its plugin manager and scheduler; main is the console (see README.md).
package org.bukkit;

import java.io.*;
import java.lang.reflect.Method;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;

import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.player.*;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
    public final PrintStream out;
    private final CommandSender console = new CommandSender(this, "CONSOLE");
    private JavaPlugin plugin;
    private final List<Consumer<Object>> handlers = new ArrayList<>();
    private final Map<Runnable, Long> tasks = new LinkedHashMap<>();
    private final Map<String, Player> players = new HashMap<>();
    private long ticks;

    public Server(PrintStream out) {
        this.out = out;
        Bukkit.server = this;
    }

    public void load(ClassLoader loader, File root) throws ReflectiveOperationException {
        plugin = JavaPlugin.load(this, loader, root);
        plugin.onEnable();
    }

    public void stop() {
        plugin.onDisable();
    }

    /**
     * Returns this server itself; in Bukkit the scheduler is a separate BukkitScheduler.
     */
    public Server getScheduler() {
        return this;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    /**
     * Only an exact name matches here; Bukkit also accepts a case-insensitive name prefix.
     */
    public Player getPlayer(String name) {
        return players.get(name);
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are found here, while Bukkit also registers non-public handler
        // methods.
        for (Method method : listener.getClass().getMethods()) {
            if (!method.isAnnotationPresent(EventHandler.class)) continue;
            handlers.add(event -> {
                try {
                    if (method.getParameterTypes()[0].isInstance(event)) method.invoke(listener, event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    public void callEvent(Object event) {
        handlers.forEach(handler -> handler.accept(event));
    }

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        // Keyed by the Runnable, so scheduling the same one again replaces its pending run, where
        // Bukkit would run both.
        tasks.put(task, ticks + delay);
    }

    public void tick() {
        ticks++;
        for (Runnable task : List.copyOf(tasks.keySet())) {
            if (tasks.get(task) > ticks) continue;
            tasks.remove(task);
            task.run();
        }
    }

    // A line that the plugin did not declare goes to the output, as the network proxy would take it.
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        Command command = plugin.getCommand(words[0].toLowerCase());
        // The executor's false result is passed back with no usage message, which Bukkit would
        // send.
        if (command != null) return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        out.println(sender.getName() + " command: " + line);
        return false;
    }

    public void quit(Player player) {
        players.remove(player.getName());
        out.println(player.getName() + " left");
        callEvent(new PlayerQuitEvent(player));
    }

    // One console line: join NAME, quit NAME, chat NAME TEXT, move NAME X Y Z, or else a console command.
    public void console(String line) {
        String[] words = line.trim().split(" +", 3);
        Player player = players.get(words.length > 1 ? words[1] : "");
        switch (words[0]) {
            case "join" -> {
                player = new Player(this, words[1]);
                players.put(words[1], player);
                out.println(words[1] + " joined");
                callEvent(new PlayerJoinEvent(player));
            }
            case "quit" -> quit(player);
            case "chat" -> {
                boolean command = words[2].startsWith("/");
                PlayerEvent event = command ? new PlayerCommandPreprocessEvent(player, words[2])
                        : new AsyncPlayerChatEvent(player, words[2]);
                callEvent(event);
                if (event.isCancelled()) return;
                if (command) dispatchCommand(player, words[2].substring(1));
                else out.println("<" + player.getName() + "> " + words[2]);
            }
            case "move" -> {
                double[] to = Arrays.stream(words[2].split(" +")).mapToDouble(Double::parseDouble).toArray();
                PlayerMoveEvent event = new PlayerMoveEvent(player, player.getLocation(), new Location(to[0], to[1], to[2]));
                callEvent(event);
                if (!event.isCancelled()) player.teleport(event.getTo());
                out.println(player.getName() + " at " + player.getLocation());
            }
            default -> dispatchCommand(console, line);
        }
    }

    // Loads the plugin jar given, then reads console lines while ticking 20 times a second.
    public static void main(String[] args) throws Exception {
        Server server = new Server(System.out);
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}), new File("."));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
            lines.add("stop");
        }).start();
        for (long resume = 0; ; Thread.sleep(50)) {
            server.tick();
            for (String line; server.ticks >= resume && (line = lines.poll()) != null; ) {
                String[] words = line.trim().split(" +");
                if (words[0].equals("stop")) {
                    server.stop();
                    System.exit(0);
                }
                try {
                    if (words[0].equals("wait")) resume = server.ticks + Math.round(Double.parseDouble(words[1]) * 20);
                    else if (!line.isBlank()) server.console(line);
                } catch (RuntimeException e) {
                    server.out.println("error: " + e);
                }
            }
        }
    }
}
