// Stand-in for the Bukkit API.
package org.bukkit;

/**
 * Four materials only; Bukkit's Material lists every block and item.
 */
public enum Material {
    DIAMOND, IRON_HELMET, SHIELD, ENDER_PEARL
}
