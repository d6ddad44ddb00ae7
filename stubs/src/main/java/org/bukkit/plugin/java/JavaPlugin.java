// Stand-in for the Paper API (stubs/, not the real one; never packed into the plug-in jar).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

/** A plug-in: its data folder holds config.yml, copied from the plug-in's own resources. */
public abstract class JavaPlugin {
    private Server server;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    /** Host side: called by the stand-in server before onEnable. */
    public final void init(Server server, String name, File dataFolder) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(name);
    }

    public void onEnable() {}

    public void onDisable() {}

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        config = new FileConfiguration();
        config.load(new File(dataFolder, "config.yml"));
    }

    /** Writes the plug-in's config.yml into the data folder unless one is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
