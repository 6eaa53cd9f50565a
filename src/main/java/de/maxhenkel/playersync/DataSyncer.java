/*
 * Moves a player's state between the game and the database through DatabaseHelper, using the
 * server scheduler. Loading reads the row on an async task. It then returns to the main thread to
 * check the row's in-use flag, apply the row and mark it in use, and reports the outcome through
 * LoadCallback. Saving snapshots the player at once on the calling thread, then writes the
 * snapshot either on an async task or inline.
 */
package de.maxhenkel.playersync;

import java.sql.SQLException;
import java.util.logging.Level;

import org.bukkit.entity.Player;

public class DataSyncer {

    private PlayerSync plugin;

    public DataSyncer(PlayerSync plugin) {
        this.plugin = plugin;
    }

    /**
     * With force true the row's in-use flag is ignored; this is how the retry loop in PlayerEvents
     * finally loads a row that is still flagged.
     */
    public void loadData(Player player, boolean force, final LoadCallback loadCallback) {
        plugin.log(Level.FINE, "Attempting to load data of player '" + player.getName() + "' (Forced: " + force + ")");
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                // The online check is made before the query and again after it, because the player
                // may quit while the database call is running.
                if (!player.isOnline()) {
                    loadCallback.fail(player);
                    return;
                }
                try {
                    PlayerData playerData = plugin.getDatabaseHelper().getPlayerData(player.getUniqueId().toString());
                    // No stored row means there is nothing to apply, so it is reported as a
                    // failure.
                    if (playerData == null) {
                        loadCallback.fail(player);
                        return;
                    }
                    // The data is applied on the main thread through runTask, since Bukkit game
                    // state is changed there.
                    plugin.getServer().getScheduler().runTask(plugin, new Runnable() {
                        @Override
                        public void run() {
                            if (!player.isOnline()) {
                                loadCallback.fail(player);
                                return;
                            }
                            if (!force && playerData.isBeingUsed()) {
                                loadCallback.stillUsed(player);
                                return;
                            }
                            playerData.applyToPlayer(player);
                            plugin.log(Level.FINE, "Applied data to player '" + player.getName() + "'");
                            // A failed flag update is only printed; success is still reported
                            // because the data is already on the player.
                            try {
                                plugin.getDatabaseHelper().setBeingUsed(playerData.getUuid(), true);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                            loadCallback.success(player);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    loadCallback.fail(player);
                }
            }
        });
    }

    public void saveData(Player player, boolean async, boolean used) {
        if (player == null) {
            return;
        }
        // The snapshot is taken here, before any async hand-off, so an async write stores the
        // state as it was at call time. The used argument becomes the row's isBeingUsed flag: true
        // keeps the row held, and false releases it.
        PlayerData data = PlayerData.fromPlayer(player);
        data.setBeingUsed(used);
        if (async) {
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, new Runnable() {
                @Override
                public void run() {
                    try {
                        plugin.getDatabaseHelper().setPlayerData(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            try {
                plugin.getDatabaseHelper().setPlayerData(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each loadData call ends in at most one of these, and stillUsed only when force is false.
     */
    public interface LoadCallback {

        public void success(Player player);

        public void stillUsed(Player player);

        public void fail(Player player);

    }

}
