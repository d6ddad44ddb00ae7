// Stand-in for the Paper server (stubs/, not the real one; never packed into the plug-in jar): one world,
// the players, the plug-in named by plugin.yml, its events, scheduler and commands, and a tick() that
// runs the tasks and then moves every player.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final World world = new World();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private Map<?, ?> commands;
    private JavaPlugin plugin;
    private int currentTick, lastEntityId;

    /**
     * Starts a server, loads the plug-in class that plugin.yml names with dataFolder as its data folder and
     * enables it. A datapack folder, or null, adds an enchantment for each data/NS/enchantment/NAME.json.
     */
    public static Server start(File dataFolder, File datapack) throws Exception {
        Server server = new Server();
        Bukkit.setServer(server);
        Registry.ENCHANTMENT.clear();
        register(new NamespacedKey("minecraft", "unbreaking"));
        File[] namespaces = datapack == null ? null : new File(datapack, "data").listFiles();
        for (File ns : namespaces == null ? new File[0] : namespaces) {
            File[] defs = new File(ns, "enchantment").listFiles((dir, name) -> name.endsWith(".json"));
            for (File def : defs == null ? new File[0] : defs)
                register(new NamespacedKey(ns.getName(), def.getName().substring(0, def.getName().length() - 5)));
        }
        Map<?, ?> description;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        server.commands = (Map<?, ?>) description.get("commands");
        server.plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        server.plugin.init(server, (String) description.get("name"), dataFolder);
        server.plugin.onEnable();
        return server;
    }

    private static void register(NamespacedKey key) {
        Registry.ENCHANTMENT.register(key, new Enchantment(key));
    }

    /** Disables the plug-in and drops its tasks. */
    public void stop() {
        plugin.onDisable();
        scheduler.cancelTasks(plugin);
    }

    /** One server tick: the due tasks run, then every online player moves. */
    public void tick() {
        currentTick++;
        scheduler.runDue(currentTick);
        for (Player p : new ArrayList<>(players.values())) p.move();
    }

    public Player join(String name, Location at) {
        Player p = new Player(name, ++lastEntityId, at);
        players.put(p.getUniqueId(), p);
        return p;
    }

    public void quit(Player p) {
        pluginManager.callEvent(new PlayerQuitEvent(p));
        players.remove(p.getUniqueId());
    }

    /** Runs a typed command line such as "quarolix reload"; a handler that returns false gets the usage sent. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.split(" ");
        if (commands == null || !(commands.get(words[0]) instanceof Map<?, ?> command)) return false;
        if (!plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length)))
            sender.sendMessage(String.valueOf(command.get("usage")).replace("<command>", words[0]));
        return true;
    }

    /** Completions for the last word of a partly typed command line. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        return plugin.onTabComplete(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public World getWorld() {
        return world;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    public int getCurrentTick() {
        return currentTick;
    }
}
