// Stand-in for the Bukkit API.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;

public class EntityPickupItemEvent extends Event {

    private final LivingEntity entity;

    /**
     * Takes only the entity; Bukkit's also takes the item.
     */
    public EntityPickupItemEvent(LivingEntity entity) { this.entity = entity; }

    public LivingEntity getEntity() { return entity; }
}
