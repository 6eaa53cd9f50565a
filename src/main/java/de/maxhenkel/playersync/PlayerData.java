/*
 * Captures one player's synchronisable state (main, armor, off-hand and ender-chest items, potion
 * effects, game mode, health, food values, air, level and experience) with fromPlayer, and writes
 * it back with applyToPlayer. Item and effect fields are stored only as Base64 text of a Bukkit
 * object stream, through the paired *Serialized getters and setters. The scalar fields are exposed
 * directly. lastSync and beingUsed are bookkeeping that applyToPlayer ignores.
 */
package de.maxhenkel.playersync;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public class PlayerData {

    /**
     * Text form of the player's UUID; fromPlayer fills it and applyToPlayer never reads it.
     */
    private String uuid;
    private ItemStack[] inventory;
    private ItemStack[] armorInventory;
    private ItemStack offHand;
    private ItemStack[] enderChest;
    private PotionEffect[] potionEffects;
    private GameMode gameMode;
    private double health;
    private int hunger;
    private float saturation;
    private float exhaustion;
    private int air;
    private int level;
    private float experience;
    /**
     * Milliseconds since the epoch at capture; only fromPlayer and setLastSync write it.
     */
    private long lastSync;
    /**
     * False unless setBeingUsed sets it; fromPlayer leaves it untouched.
     */
    private boolean beingUsed;

    public static PlayerData fromPlayer(Player player) {
        PlayerData playerData = new PlayerData();
        playerData.uuid = player.getUniqueId().toString();
        playerData.inventory = player.getInventory().getStorageContents();
        playerData.armorInventory = player.getInventory().getArmorContents();
        playerData.offHand = player.getInventory().getItemInOffHand();
        playerData.enderChest = player.getEnderChest().getStorageContents();
        // Passing a typed array gives a real PotionEffect[], so the stored object passes the
        // PotionEffect[] cast in setPotionEffectsSerialized; a plain Object[] would fail that cast
        // and surface as an IOException.
        playerData.potionEffects = player.getActivePotionEffects().toArray(new PotionEffect[0]);
        playerData.gameMode = player.getGameMode();
        playerData.health = player.getHealth();
        playerData.hunger = player.getFoodLevel();
        playerData.saturation = player.getSaturation();
        playerData.exhaustion = player.getExhaustion();
        playerData.air = player.getRemainingAir();
        playerData.level = player.getLevel();
        playerData.experience = player.getExp();
        playerData.lastSync = System.currentTimeMillis();
        return playerData;
    }

    /**
     * potionEffects must not be null for the loop below; fromPlayer and a null column both leave
     * an array there.
     */
    public void applyToPlayer(Player player) {
        player.getInventory().setStorageContents(inventory);
        player.getInventory().setArmorContents(armorInventory);
        player.getInventory().setItemInOffHand(offHand);
        player.getEnderChest().setStorageContents(enderChest);
        // Effects are only added, so an effect the player already has but the data lacks stays on
        // the player.
        for (PotionEffect potionEffect : potionEffects) {
            player.addPotionEffect(potionEffect);
        }
        player.setGameMode(gameMode);
        player.setHealth(health);
        player.setFoodLevel(hunger);
        player.setSaturation(saturation);
        player.setExhaustion(exhaustion);
        player.setRemainingAir(air);
        player.setLevel(level);
        player.setExp(experience);
        // Called last, so the client is resent the inventory after all slots, armor and off hand
        // have been replaced.
        player.updateInventory();
    }

    /**
     * Writes one object graph, null included, and Base64-encodes the bytes; the IOException is
     * rethrown unchecked so the getters need no throws clause.
     */
    private static String serialize(Object object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Read only after the try block has closed the stream, which flushes its buffer; reading
        // inside it could miss the last bytes.
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    // A null column reads as empty
    private static <T> T deserialize(String serialized, Class<T> type, T empty) throws IOException {
        // Only a null column takes the default; text holding a serialized null object still reads
        // back as null.
        if (serialized == null) {
            return empty;
        }
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(serialized)))) {
            return type.cast(in.readObject());
        } catch (IllegalArgumentException | ClassNotFoundException | ClassCastException e) {
            throw new IOException("Invalid serialized data", e);
        }
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Serializes on every call; a null field still yields a non-null string, which reads back as
     * null rather than as the empty default.
     */
    public String getInventorySerialized() {
        return serialize(inventory);
    }

    public void setInventorySerialized(String inventory) throws IOException {
        // A null column becomes a zero-length array, which applyToPlayer hands to
        // setStorageContents.
        this.inventory = deserialize(inventory, ItemStack[].class, new ItemStack[0]);
    }

    public String getArmorInventorySerialized() {
        return serialize(armorInventory);
    }

    public void setArmorInventorySerialized(String armorInventory) throws IOException {
        this.armorInventory = deserialize(armorInventory, ItemStack[].class, new ItemStack[0]);
    }

    public String getOffHandSerialized() {
        return serialize(offHand);
    }

    public void setOffHandSerialized(String offHand) throws IOException {
        // The off hand is a single stack, so its default is null rather than an empty array.
        this.offHand = deserialize(offHand, ItemStack.class, null);
    }

    public String getEnderChestSerialized() {
        return serialize(enderChest);
    }

    public void setEnderChestSerialized(String enderChest) throws IOException {
        this.enderChest = deserialize(enderChest, ItemStack[].class, new ItemStack[0]);
    }

    public String getPotionEffectsSerialized() {
        return serialize(potionEffects);
    }

    public void setPotionEffectsSerialized(String potionEffects) throws IOException {
        this.potionEffects = deserialize(potionEffects, PotionEffect[].class, new PotionEffect[0]);
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        this.health = health;
    }

    public int getHunger() {
        return hunger;
    }

    public void setHunger(int hunger) {
        this.hunger = hunger;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public float getExhaustion() {
        return exhaustion;
    }

    public void setExhaustion(float exhaustion) {
        this.exhaustion = exhaustion;
    }

    public int getAir() {
        return air;
    }

    public void setAir(int air) {
        this.air = air;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public float getExperience() {
        return experience;
    }

    public void setExperience(float experience) {
        this.experience = experience;
    }

    public long getLastSync() {
        return lastSync;
    }

    public void setLastSync(long lastSync) {
        this.lastSync = lastSync;
    }

    public boolean isBeingUsed() {
        return beingUsed;
    }

    public void setBeingUsed(boolean beingUsed) {
        this.beingUsed = beingUsed;
    }
}
