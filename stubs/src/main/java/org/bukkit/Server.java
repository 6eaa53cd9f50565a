// Stand-in for the Bukkit API.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    Collection<? extends Player> getOnlinePlayers();
}
