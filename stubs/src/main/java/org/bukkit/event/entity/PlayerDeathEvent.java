// Stand-in for the Bukkit API.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * Only player and keep flags; Bukkit's adds drops and experience.
 */
public class PlayerDeathEvent extends Event {

    private final Player player;
    private boolean keepInventory;
    private boolean keepLevel;

    public PlayerDeathEvent(Player player) { this.player = player; }

    public Player getEntity() { return player; }

    public boolean getKeepInventory() { return keepInventory; }

    public void setKeepInventory(boolean keepInventory) { this.keepInventory = keepInventory; }

    public boolean getKeepLevel() { return keepLevel; }

    public void setKeepLevel(boolean keepLevel) { this.keepLevel = keepLevel; }
}
