// Stand-in for the Bukkit API.
package org.bukkit.event;

// Holds the cancelled state for the events that the plug-in cancels
public abstract class Event {

    /**
     * Every event here is cancellable; in Bukkit only Cancellable events are.
     */
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
