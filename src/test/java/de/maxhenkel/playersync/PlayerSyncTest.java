/*
 * Runs the plug-in inside StandInServer instances that share one MySQL database, and checks the
 * results by reading the playersync_data table directly. Each test starts with the table dropped
 * and server a enabled with CONFIG, and every server that start creates is stopped afterwards.
 * Time advances only through run and until, which tick a server and pause between ticks. Expected
 * rows come from saved, in the same "inventory used" form that row returns. heldBack reads whether
 * the plug-in holds a player back from the flags it sets on a death event.
 */
package de.maxhenkel.playersync;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.*;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.logging.*;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.*;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.*;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.*;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

// The plug-in in the stand-in server, against the database that .ci/run creates
class PlayerSyncTest {

    /**
     * save_interval is 100 ticks, which saveRoutineSavesLoadedPlayers counts against; debug is on
     * so fine messages appear as info.
     */
    static final String CONFIG = "database:\n  mysql:\n    database: playersync_test\n    user: playersync\n    password: playersync\nsave_interval: 100\nlog:\n  debug: true\n";

    @TempDir
    File folder;
    Connection database;
    List<StandInServer> servers = new ArrayList<>();
    StandInServer a;

    @BeforeEach
    void dropTable() throws Exception {
        // Same credentials as CONFIG; dropping the table means no row survives from an earlier
        // test, and enabling a recreates it.
        database = DriverManager.getConnection("jdbc:mysql://localhost:3306/playersync_test", "playersync", "playersync");
        database.createStatement().execute("DROP TABLE IF EXISTS playersync_data");
        a = start("a", CONFIG);
    }

    @AfterEach
    void stopServers() throws Exception {
        for (StandInServer server : servers) {
            server.stop();
        }
    }

    // null where the plug-in is not enabled
    StandInServer start(String name, String config) throws Exception {
        // Each server gets its own folder under the temp directory; with a null config no file is
        // written, so the plug-in writes its defaults.
        File file = new File(folder, name + "/plugins/PlayerSync/config.yml");
        file.getParentFile().mkdirs();
        if (config != null) {
            Files.writeString(file.toPath(), config);
        }
        StandInServer server = new StandInServer(new File(folder, name));
        // Listed before load, so @AfterEach stops it even when enabling fails.
        servers.add(server);
        return server.load(getClass().getClassLoader()) == null ? null : server;
    }

    // Returns the ticks that it took
    int until(Callable<Boolean> check, StandInServer server) throws Exception {
        // The check runs before each tick, so this returns 0 when it already holds and 2 when it
        // first holds after two ticks; 2000 ticks without it fail the test.
        for (int ticks = 0; ticks < 2000; ticks++) {
            if (check.call()) {
                return ticks;
            }
            run(server, 1);
        }
        // fail always throws; the return only satisfies the int result type.
        return fail("timed out");
    }

    void run(StandInServer server, int ticks) throws Exception {
        for (int i = 0; i < ticks; i++) {
            server.tick();
            // A 5 ms pause per tick gives work on other threads wall time between ticks.
            Thread.sleep(5);
        }
    }

    String row(Player player) throws Exception {
        PreparedStatement statement = database.prepareStatement("SELECT inventory, isBeingUsed FROM playersync_data WHERE uuid = ?");
        statement.setString(1, player.getUniqueId().toString());
        ResultSet result = statement.executeQuery();
        // Gives "<inventory column> <true|false>", such as "not valid true", or an empty string
        // when the player has no row.
        return result.next() ? result.getString(1) + " " + result.getBoolean(2) : "";
    }

    String saved(Player player, boolean used) {
        return PlayerData.fromPlayer(player).getInventorySerialized() + " " + used;
    }

    /**
     * The plug-in's hold shows only through events: each of the five item events must be cancelled
     * exactly when the death got both keep flags, and the keepInventory flag is the result.
     */
    boolean heldBack(StandInServer server, Player player) {
        PlayerDeathEvent death = new PlayerDeathEvent(player);
        server.callEvent(death);
        for (Event event : List.of(new PlayerDropItemEvent(player), new EntityPickupItemEvent(player), new PlayerItemConsumeEvent(player), new InventoryClickEvent(player), new PlayerSwapHandItemsEvent(player))) {
            server.callEvent(event);
            assertEquals(death.getKeepInventory() && death.getKeepLevel(), event.isCancelled());
        }
        return death.getKeepInventory();
    }

    // Leaves Alex in the database, unused, with five diamonds
    Player store(StandInServer server) throws Exception {
        Player player = server.join("Alex");
        until(() -> !row(player).isEmpty(), server);
        server.command("give Alex DIAMOND 5");
        server.quit("Alex");
        until(() -> saved(player, false).equals(row(player)), server);
        return player;
    }

    @Test
    void enable() throws Exception {
        start("fresh", null);
        // With no config file, the plug-in writes its defaults under the header.
        assertEquals("# PlayerSync Config\n\ndatabase:\n  mysql:\n    host: localhost\n    port: 3306\n    database: minecraft\n    user: root\n    password: password\nsave_interval: 6000\nlog:\n  debug: false\n",
                Files.readString(new File(folder, "fresh/plugins/PlayerSync/config.yml").toPath()));
        assertNotNull(a);
        assertTrue(database.getMetaData().getTables(null, null, "playersync_data", null).next());
        // Port 1 makes the connection fail, so b must not be enabled.
        assertNull(start("b", CONFIG.replace("    database:", "    port: 1\n    database:")));
    }

    @Test
    void newPlayerKeepsOwnStateAndIsSavedInUse() throws Exception {
        Player alex = a.join("Alex");
        // A player with no stored row is not held back at join.
        assertFalse(heldBack(a, alex));
        until(() -> saved(alex, true).equals(row(alex)), a);
    }

    @Test
    void playerMovesBetweenServers() throws Exception {
        StandInServer b = start("b", CONFIG);
        Player alex = a.join("Alex");
        until(() -> !row(alex).isEmpty(), a);
        a.command("give Alex DIAMOND 5");
        alex.getInventory().setArmorContents(new ItemStack[]{null, null, null, new ItemStack(Material.IRON_HELMET, 1)});
        alex.getInventory().setItemInOffHand(new ItemStack(Material.SHIELD, 1));
        alex.getEnderChest().setStorageContents(new ItemStack[]{new ItemStack(Material.ENDER_PEARL, 16)});
        alex.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 600, 1));
        alex.setGameMode(GameMode.CREATIVE);
        alex.setHealth(7.5);
        alex.setFoodLevel(9);
        alex.setSaturation(1.5F);
        alex.setExhaustion(2.25F);
        alex.setRemainingAir(120);
        alex.setLevel(12);
        alex.setExp(0.75F);
        a.quit("Alex");
        until(() -> saved(alex, false).equals(row(alex)), a);
        Player moved = b.join("Alex");
        // toString lists every synchronised field, so equal strings mean b applied all of them.
        until(() -> alex.toString().equals(moved.toString()), b);
        // Once applied on b, the row is marked in use again.
        assertEquals(saved(alex, true), row(alex));
    }

    @Test
    void dataInUseIsRetriedUntilFreedOrForced() throws Exception {
        StandInServer b = start("b", CONFIG);
        Player alex = store(a);
        a.join("Alex");
        until(() -> saved(alex, true).equals(row(alex)), a);
        Player onB = b.join("Alex");
        // 100 ticks while a still holds the row in use.
        run(b, 100);
        assertTrue(heldBack(b, onB));
        a.quit("Alex");
        until(() -> saved(alex, false).equals(row(alex)), a);
        // After a frees the row, b must load it within 100 ticks.
        assertTrue(until(() -> !heldBack(b, onB), b) < 100);
        assertEquals(alex.toString(), onB.toString());
        Player again = a.join("Alex");
        // b never quits, so a must hold its player back for over 200 ticks.
        assertTrue(until(() -> !heldBack(a, again), a) > 200);
    }

    @Test
    void invalidStoredDataIsKeptAndPlayerHeldBack() throws Exception {
        Player alex = store(a);
        // Corrupts the stored inventory of every row.
        database.createStatement().execute("UPDATE playersync_data SET inventory = 'not valid'");
        Player again = a.join("Alex");
        // The bad text is kept, only the used flag is set, and Alex stays held back.
        until(() -> row(alex).equals("not valid true"), a);
        run(a, 100);
        assertTrue(heldBack(a, again));
        assertEquals("not valid true", row(alex));
    }

    @Test
    void unloadedPlayerIsHeldBackAndNotSaved() throws Exception {
        Player alex = store(a);
        Player loading = a.join("Alex");
        // Held back right after join, until the stored data is applied.
        assertTrue(heldBack(a, loading));
        until(() -> !heldBack(a, loading), a);
        a.quit("Alex");
        until(() -> saved(alex, false).equals(row(alex)), a);
        a.join("Alex");
        // Given and quit while this join is still held back.
        a.command("give Alex DIAMOND 7");
        a.quit("Alex");
        run(a, 40);
        // Only the inventory prefix is compared; the used flag after this early quit is not
        // checked.
        assertTrue(row(alex).startsWith(PlayerData.fromPlayer(alex).getInventorySerialized()));
    }

    @Test
    void saveRoutineSavesLoadedPlayers() throws Exception {
        Player alex = a.join("Alex");
        int ticks = until(() -> !row(alex).isEmpty(), a);
        a.command("give Alex DIAMOND 5");
        // Brings the total since join to 99 ticks, one short of save_interval: a first row after 3
        // ticks leaves 96 to run.
        run(a, 99 - ticks);
        assertNotEquals(saved(alex, true), row(alex));
        // The save must need at least one more tick.
        assertTrue(until(() -> saved(alex, true).equals(row(alex)), a) > 0);
    }

    @Test
    void stopSavesAndFreesPlayers() throws Exception {
        Player alex = a.join("Alex");
        a.command("give Alex DIAMOND 5");
        a.stop();
        // stop must have saved and freed the row by the time it returns.
        assertEquals(saved(alex, false), row(alex));
    }

    @Test
    void debugLogsFineMessagesAsInfo() throws Exception {
        List<LogRecord> records = new ArrayList<>();
        // records.add always returns true, so the filter rejects every record after capturing it,
        // which keeps the output quiet.
        Logger.getLogger("PlayerSync").setFilter(record -> !records.add(record));
        start("c", CONFIG);
        start("b", CONFIG.replace("debug: true", "debug: false"));
        Logger.getLogger("PlayerSync").setFilter(null);
        // Expects the save-routine message exactly once, at INFO, from c with debug on; b with
        // debug off must not log it at INFO.
        assertEquals(List.of(Level.INFO), records.stream().filter(record -> record.getMessage().equals("Starting save routine")).map(LogRecord::getLevel).toList());
    }
}
