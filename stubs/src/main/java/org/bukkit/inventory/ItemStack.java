// Stand-in for the Bukkit API.
package org.bukkit.inventory;

import java.io.Serializable;

import org.bukkit.Material;

/**
 * Java-serializable here; Bukkit's ItemStack is ConfigurationSerializable instead.
 */
public class ItemStack implements Serializable {

    private final Material type;
    private final int amount;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public String toString() { return amount + " " + type; }
}
