// Stand-in for a server of the Bukkit family, for this plug-in alone.
package org.bukkit.standin;

import java.io.*;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.player.*;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.*;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, BukkitScheduler {

    private final File folder;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<Integer, Task> tasks = new ConcurrentSkipListMap<>();
    private final AtomicInteger lastTaskId = new AtomicInteger();
    private final ExecutorService async = Executors.newCachedThreadPool();
    private volatile long currentTick;
    private boolean running = true;

    private record Task(Runnable runnable, long next, long period) { }

    public StandInServer(File folder) { this.folder = folder; }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."));
        for (File jar : new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"))) {
            server.load(new URLClassLoader(new URL[]{jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
        }
        BlockingQueue<String> console = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(console::add);
            console.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (server.running) {
            String line = console.poll();
            try {
                if (line != null) {
                    server.command(line);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            server.tick();
            Thread.sleep(50);
        }
    }

    // Enables the plug-in that plugin.yml names; null where that fails
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = description.get("name").toString();
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.get("main").toString()).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + name), Logger.getLogger(name));
        try {
            plugin.onEnable();
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        plugins.add(plugin);
        return plugin;
    }

    public void command(String line) throws InterruptedException {
        String[] args = line.trim().split("\\s+");
        switch (args[0]) {
            case "join" -> join(args[1]);
            case "quit" -> quit(args[1]);
            case "give" -> players.get(args[1]).give(new ItemStack(Material.valueOf(args[2]), args.length > 3 ? Integer.parseInt(args[3]) : 1));
            case "show" -> System.out.println(players.get(args[1]));
            case "stop" -> stop();
        }
    }

    public Player join(String name) {
        StandInPlayer player = new StandInPlayer(name);
        players.put(name, player);
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        callEvent(new PlayerQuitEvent(players.get(name)));
        players.remove(name).online = false;
    }

    // Lets async tasks finish, then disables the plug-ins
    public void stop() throws InterruptedException {
        async.shutdown();
        async.awaitTermination(1, TimeUnit.MINUTES);
        plugins.forEach(JavaPlugin::onDisable);
        plugins.clear();
        running = false;
    }

    public void tick() {
        currentTick++;
        tasks.forEach((id, task) -> {
            if (task.next() > currentTick) {
                return;
            }
            if (task.period() > 0) {
                tasks.put(id, new Task(task.runnable(), task.next() + task.period(), task.period()));
            } else {
                tasks.remove(id);
            }
            try {
                task.runnable().run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
    }

    public BukkitScheduler getScheduler() { return this; }

    public PluginManager getPluginManager() { return this; }

    public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }

    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        int id = lastTaskId.incrementAndGet();
        tasks.put(id, new Task(task, currentTick + Math.max(1, delay), period));
        return id;
    }

    public void cancelTask(int taskId) { tasks.remove(taskId); }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        scheduleSyncRepeatingTask(plugin, task, 0, 0);
        return new BukkitTask() { };
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        async.execute(task);
        return new BukkitTask() { };
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.add(Map.entry(listener, method));
            }
        }
    }

    /**
     * Calls matching handlers in registration order and passes cancelled events on to all of them,
     * unlike Bukkit, which orders handlers by EventPriority and skips handlers marked
     * ignoreCancelled once an event is cancelled.
     */
    public void callEvent(Event event) {
        for (Map.Entry<Listener, Method> handler : handlers) {
            if (handler.getValue().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getValue().invoke(handler.getKey(), event);
                } catch (ReflectiveOperationException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
