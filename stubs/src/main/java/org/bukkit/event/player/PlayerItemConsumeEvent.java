// Stand-in for the Bukkit API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerItemConsumeEvent extends PlayerEvent {

    public PlayerItemConsumeEvent(Player who) { super(who); }
}
