/*
 * Entry point of the plugin. onEnable writes config defaults and opens DatabaseHelper. It then
 * builds DataSyncer and PlayerEvents, registers the listener and starts a repeating save on the
 * main thread. The other classes reach the helper, the syncer and the log filter through this
 * instance. onDisable saves and releases loaded players synchronously before closing the database.
 */
package de.maxhenkel.playersync;

import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

public class PlayerSync extends JavaPlugin {

    private PlayerEvents playerEvents;
    private DatabaseHelper databaseHelper;
    private DataSyncer dataSyncer;
    private long saveInterval;
    private boolean debug;

    @Override
    public void onEnable() {
        super.onEnable();
        // copyDefaults with saveConfig writes any missing keys into the config file, and
        // reloadConfig then reads the file back.
        getConfig().options().header("PlayerSync Config");
        getConfig().addDefault("database.mysql.host", "localhost");
        getConfig().addDefault("database.mysql.port", 3306);
        getConfig().addDefault("database.mysql.database", "minecraft");
        getConfig().addDefault("database.mysql.user", "root");
        getConfig().addDefault("database.mysql.password", "password");
        // The save interval is in ticks; 6000 ticks is five minutes at 20 ticks per second.
        getConfig().addDefault("save_interval", 6000L);
        getConfig().addDefault("log.debug", false);
        getConfig().options().copyDefaults(true);
        saveConfig();
        reloadConfig();

        saveInterval = getConfig().getLong("save_interval", 6000L);
        debug = getConfig().getBoolean("log.debug", false);

        try {
            databaseHelper = new DatabaseHelper(getConfig().getString("database.mysql.host"), getConfig().getInt("database.mysql.port"), getConfig().getString("database.mysql.database"), getConfig().getString("database.mysql.user"), getConfig().getString("database.mysql.password"));
        } catch (Exception e) {
            // Wrapping the exception makes enabling fail when the database is unreachable;
            // databaseHelper then stays null, which onDisable checks for.
            throw new IllegalStateException(e);
        }

        dataSyncer = new DataSyncer(this);

        playerEvents = new PlayerEvents(this);
        getServer().getPluginManager().registerEvents(playerEvents, this);

        log(Level.FINE, "Starting save routine");
        // The save routine first runs after one interval and then once every interval.
        getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
            @Override
            public void run() {
                playerEvents.runSaveRoutine();
            }
        }, saveInterval, saveInterval);
    }

    @Override
    public void onDisable() {
        super.onDisable();
        // Null means enabling failed before the helper existed, so there is nothing to save or
        // close.
        if (databaseHelper == null) {
            return;
        }
        playerEvents.runShutdownRoutine();
        databaseHelper.close();
        databaseHelper = null;
    }

    public void log(Level level, String msg, Throwable e) {
        // Messages at FINE or below are only shown in debug mode, and then as INFO
        if (debug || level.intValue() > Level.FINE.intValue()) {
            // For example, FINE with debug off is dropped, FINE with debug on is logged as INFO,
            // and WARNING is always logged as WARNING.
            if (level.intValue() <= Level.FINE.intValue()) {
                level = Level.INFO;
            }
            if (e == null) {
                getLogger().log(level, msg);
            } else {
                getLogger().log(level, msg, e);
            }

        }
    }

    public void log(Level level, String msg) {
        log(level, msg, null);
    }

    public PlayerEvents getPlayerEvents() {
        return playerEvents;
    }

    public DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    public DataSyncer getDataSyncer() {
        return dataSyncer;
    }
}
