// Stand-in for a player on the stand-in server: holds the state that the Bukkit API reads and writes.
package org.bukkit.standin;

import java.nio.charset.StandardCharsets;
import java.util.*;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.inventory.*;
import org.bukkit.potion.*;

public class StandInPlayer implements Player {

    private final String name;
    private final UUID uniqueId;
    private final StandInInventory inventory = new StandInInventory(36);
    private final StandInInventory enderChest = new StandInInventory(27);
    private final Map<PotionEffectType, PotionEffect> potionEffects = new LinkedHashMap<>();
    private GameMode gameMode = GameMode.SURVIVAL;
    private double health = 20D;
    private int foodLevel = 20;
    private float saturation = 5F;
    private float exhaustion;
    private int remainingAir = 300;
    private int level;
    private float exp;
    volatile boolean online = true;

    StandInPlayer(String name) {
        this.name = name;
        // As an offline-mode server derives it, so that every server sees the same player
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // Puts the item into the first free slot of the main inventory
    void give(ItemStack item) {
        inventory.storage[Arrays.asList(inventory.storage).indexOf(null)] = item;
    }

    public String toString() {
        return name + ": inventory " + Arrays.stream(inventory.storage).filter(Objects::nonNull).toList()
                + ", armor " + Arrays.toString(inventory.armor) + ", off hand " + inventory.offHand
                + ", ender chest " + Arrays.stream(enderChest.storage).filter(Objects::nonNull).toList()
                + ", effects " + potionEffects.values() + ", " + gameMode + ", health " + health + ", food " + foodLevel
                + ", saturation " + saturation + ", exhaustion " + exhaustion + ", air " + remainingAir + ", level " + level + ", exp " + exp;
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return uniqueId; }
    public boolean isOnline() { return online; }
    public PlayerInventory getInventory() { return inventory; }
    public Inventory getEnderChest() { return enderChest; }
    /**
     * Empty here; Bukkit resends the inventory to the client.
     */
    public void updateInventory() { }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(potionEffects.values()); }

    public boolean addPotionEffect(PotionEffect effect) {
        potionEffects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) { potionEffects.remove(type); }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { gameMode = mode; }
    public double getHealth() { return health; }
    /**
     * No range check, while Bukkit throws IllegalArgumentException for health below zero or above
     * the maximum.
     */
    public void setHealth(double health) { this.health = health; }
    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int value) { foodLevel = value; }
    public float getSaturation() { return saturation; }
    public void setSaturation(float value) { saturation = value; }
    public float getExhaustion() { return exhaustion; }
    public void setExhaustion(float value) { exhaustion = value; }
    public int getRemainingAir() { return remainingAir; }
    public void setRemainingAir(int ticks) { remainingAir = ticks; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public float getExp() { return exp; }
    public void setExp(float exp) { this.exp = exp; }

    // Main inventory, armor and off hand; the ender chest uses the main inventory alone
    static class StandInInventory implements PlayerInventory {

        private ItemStack[] storage;
        private ItemStack[] armor = new ItemStack[4];
        private ItemStack offHand;

        StandInInventory(int size) { storage = new ItemStack[size]; }

        public void clear() {
            storage = new ItemStack[storage.length];
            armor = new ItemStack[4];
            offHand = null;
        }

        public ItemStack[] getStorageContents() { return storage.clone(); }
        /**
         * Silently truncates or pads to the inventory size, where Bukkit rejects an array longer
         * than the inventory.
         */
        public void setStorageContents(ItemStack[] items) { storage = Arrays.copyOf(items, storage.length); }
        public ItemStack[] getArmorContents() { return armor.clone(); }
        public void setArmorContents(ItemStack[] items) { armor = Arrays.copyOf(items, 4); }
        public ItemStack getItemInOffHand() { return offHand; }
        public void setItemInOffHand(ItemStack item) { offHand = item; }
    }
}
