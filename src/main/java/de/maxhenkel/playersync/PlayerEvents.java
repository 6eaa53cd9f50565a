/*
 * Tracks, for each online player, whether their stored data has been applied, and blocks item
 * actions until it has. Unloaded players are never saved. On join, a new player gets a row created
 * from their current state; anyone else has local state wiped and an async load started, with the
 * outcome arriving through the LoadCallback methods. If the row is still flagged in use, loading
 * is retried through TaskUtils and finally forced. Quit, the periodic save routine and shutdown
 * save only loaded players; quit and shutdown also release the row's in-use flag.
 */
package de.maxhenkel.playersync;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.potion.PotionEffect;

public class PlayerEvents implements Listener, DataSyncer.LoadCallback {

    private PlayerSync plugin;
    /**
     * A value of true means loaded, while false or a missing key means not loaded. The fail
     * callback can be called from an async scheduler thread, so the map must be concurrent.
     */
    private Map<UUID, Boolean> loadedPlayers;

    public PlayerEvents(PlayerSync plugin) {
        this.plugin = plugin;
        this.loadedPlayers = new ConcurrentHashMap<>();
    }

    @EventHandler
    public void onPlayerJoin(final PlayerJoinEvent event) {
        final Player player = event.getPlayer();
        plugin.log(Level.FINE, "Received join event of player '" + player.getName() + "'");

        try {
            // For a new player, the current in-game state becomes the first row, marked in use,
            // and the player counts as loaded at once.
            if (!plugin.getDatabaseHelper().doesPlayerExist(player.getUniqueId().toString())) {
                plugin.getLogger().log(Level.INFO, "Player '" + player.getName() + "' does not yet exist in the database");
                loadedPlayers.put(player.getUniqueId(), true);
                plugin.getDataSyncer().saveData(player, true, true);
                return;
            }
        } catch (SQLException e) {
            // If the existence check itself throws, the code falls through to the normal load
            // path.
            e.printStackTrace();
        }
        // Local state is reset before the load, so until the stored data arrives the player
        // carries nothing from this server's copy.
        player.getInventory().clear();
        player.getEnderChest().clear();
        player.setLevel(0);
        player.setExp(0F);
        player.setHealth(20D);
        player.setFoodLevel(20);
        for (PotionEffect potionEffect : player.getActivePotionEffects()) {
            player.removePotionEffect(potionEffect.getType());
        }
        player.updateInventory();

        // The player stays unloaded until the success callback sets this to true.
        loadedPlayers.put(player.getUniqueId(), false);

        plugin.getDataSyncer().loadData(player, false, this);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        plugin.log(Level.FINE, "Received quit event of player '" + player.getName() + "'");

        // An unloaded player is not saved, so their cleared local state never overwrites the
        // stored row. The save uses used=false so that another server can take the row.
        if (isLoaded(player)) {
            plugin.getDataSyncer().saveData(player, true, false);
        } else {
            plugin.log(Level.FINE, "Didn't save data of player '" + player.getName() + "' because it was not synced");
        }

        // Removing the entry after saveData is fine, because the snapshot was already taken inside
        // that call.
        loadedPlayers.remove(player.getUniqueId());
    }

    /**
     * This handler and the ones below cancel the action for unloaded players, so items can't be
     * moved while the stored data is still pending.
     */
    @EventHandler
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        if (!isLoaded(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerPickupItem(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getEntity();
        if (!isLoaded(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerConsumeItem(PlayerItemConsumeEvent event) {
        Player player = event.getPlayer();
        if (!isLoaded(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerClickInventory(InventoryClickEvent event) {
        Player player = (Player) event.getWhoClicked();
        if (!isLoaded(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerSwapHandItems(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        if (!isLoaded(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        if (!isLoaded(player)) {
            // When an unloaded player dies, inventory and level are kept, so no drops are made
            // from the cleared local state.
            event.setKeepInventory(true);
            event.setKeepLevel(true);
        }
    }

    private boolean isLoaded(Player player) {
        // Players missing from the map count as unloaded.
        return loadedPlayers.getOrDefault(player.getUniqueId(), false);
    }

    public void runSaveRoutine() {
        plugin.log(Level.FINE, "Running save routine");
        Collection<? extends Player> onlinePlayers = plugin.getServer().getOnlinePlayers();
        for (Player player : onlinePlayers) {
            if (isLoaded(player)) {
                // Periodic saves keep used=true, because the player is still online.
                plugin.getDataSyncer().saveData(player, true, true);
            }
        }
    }

    public void runShutdownRoutine() {
        plugin.log(Level.FINE, "Running shutdown routine");
        Collection<? extends Player> onlinePlayers = plugin.getServer().getOnlinePlayers();
        for (Player player : onlinePlayers) {
            if (isLoaded(player)) {
                // These saves run inline, so they finish before onDisable closes the database
                // connection.
                plugin.getDataSyncer().saveData(player, false, false);
            }
        }

        loadedPlayers.clear();
    }

    @Override
    public void success(Player player) {
        loadedPlayers.put(player.getUniqueId(), true);
    }

    @Override
    public void stillUsed(final Player player) {
        plugin.log(Level.FINE, "Data of player '" + player.getName() + "' is still being used. Start retries");
        // The load is tried up to 10 times, first after 20 ticks and then every 20 ticks. A
        // success or a fail cancels the loop, and finished runs once on the next tick either way;
        // if all attempts find the row still used, finished runs on the 11th tick.
        TaskUtils.retryTask(plugin, new TaskUtils.CancellableRunnable() {
            @Override
            public void run() {
                plugin.log(Level.FINE, "Retry loading data of player '" + player.getName() + "' from database");
                plugin.getDataSyncer().loadData(player, false, new DataSyncer.LoadCallback() {
                    @Override
                    public void success(Player player) {
                        PlayerEvents.this.success(player);
                        cancel();
                    }

                    @Override
                    public void stillUsed(Player player) {
                        // Here stillUsed only logs, and the loop keeps going until the attempts
                        // run out.
                        plugin.log(Level.FINE, "Data of player '" + player.getName() + "' is still being used");
                    }

                    @Override
                    public void fail(Player player) {
                        PlayerEvents.this.fail(player);
                        cancel();
                    }
                });
            }

            @Override
            public void finished() {
                // finished also runs after a success has cancelled the loop, and then it returns
                // here. After a fail the player is unloaded, so the forced load below still runs.
                if (isLoaded(player)) {
                    return;
                }
                plugin.log(Level.WARNING, "Force loading data of player '" + player.getName() + "' from database");
                plugin.getDataSyncer().loadData(player, true, PlayerEvents.this);
            }
        }, 10, 20L, 20L);
    }

    @Override
    public void fail(Player player) {
        plugin.log(Level.WARNING, "Failed to load data of player '" + player.getName() + "'");
        try {
            // On failure the row is marked in use anyway and the player stays unloaded, so item
            // actions stay blocked and quitting won't save.
            plugin.getDatabaseHelper().setBeingUsed(player.getUniqueId().toString(), true);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        loadedPlayers.put(player.getUniqueId(), false);
    }
}
