// Stand-in for the Bukkit API.
package org.bukkit.inventory;

public interface Inventory {

    void clear();

    ItemStack[] getStorageContents();

    void setStorageContents(ItemStack[] items);
}
