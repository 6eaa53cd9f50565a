// Stand-in for the Bukkit API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private File configFile;
    private Logger logger;
    private FileConfiguration config;

    // Called by the stand-in server before onEnable
    public final void init(Server server, File dataFolder, Logger logger) {
        this.server = server;
        this.configFile = new File(dataFolder, "config.yml");
        this.logger = logger;
        reloadConfig();
    }

    public void onEnable() { }

    public void onDisable() { }

    public Server getServer() { return server; }

    public Logger getLogger() { return logger; }

    public FileConfiguration getConfig() { return config; }

    /**
     * Unlike Bukkit, loads no bundled defaults, and here and in saveConfig an I/O failure throws
     * where Bukkit logs it.
     */
    public void reloadConfig() {
        config = new FileConfiguration();
        try {
            if (configFile.exists()) {
                config.load(configFile);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
