/*
 * Holds one reusable JDBC connection to a MySQL database and maps PlayerData to and from one row
 * of playersync_data, keyed by the player's UUID string. The constructor loads the driver, opens
 * the connection and creates the table if it is missing. Every query then gets the connection
 * through getConnection, which replaces it once it stops answering. setPlayerData writes a whole
 * row, setBeingUsed changes only the isBeingUsed column, getPlayerData rebuilds a PlayerData from
 * all sixteen columns, and doesPlayerExist checks for a row. close shuts the current connection,
 * and a later query would reconnect through getConnection.
 */
package de.maxhenkel.playersync;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.bukkit.GameMode;

public class DatabaseHelper {
    /**
     * Shared by the main thread and async scheduler tasks; getConnection is synchronized, so only
     * one thread at a time checks and replaces it.
     */
    private Connection connection;
    /**
     * The connection settings are kept so that connect can be run again whenever the connection is
     * replaced.
     */
    private String host;
    private int port;
    private String databaseName;
    private String username;
    private String password;

    public DatabaseHelper(String host, int port, String databaseName, String username, String password) throws ClassNotFoundException, SQLException {
        this.host = host;
        this.port = port;
        this.databaseName = databaseName;
        this.username = username;
        this.password = password;
        // Loading the driver class by name registers it with DriverManager for drivers that don't
        // register themselves.
        Class.forName("com.mysql.jdbc.Driver");
        connection = connect();
        Statement statement = connection.createStatement();
        // CHAR(36) fits the hyphenated UUID string that callers pass. Because uuid is the primary
        // key, each player has at most one row.
        statement.execute("CREATE TABLE IF NOT EXISTS `playersync_data` (" +
                " `uuid` CHAR(36) NOT NULL ," +
                " `inventory` LONGTEXT ," +
                " `armorInventory` LONGTEXT ," +
                " `offHand` LONGTEXT ," +
                " `enderchest` LONGTEXT ," +
                " `potionEffects` LONGTEXT ," +
                " `gamemode` VARCHAR(32) ," +
                " `health` DOUBLE ," +
                " `hunger` INTEGER ," +
                " `saturation` FLOAT ," +
                " `exhaustion` FLOAT ," +
                " `air` INTEGER ," +
                " `level` INTEGER ," +
                " `experience` FLOAT ," +
                " `lastSave` BIGINT ," +
                " `isBeingUsed` BOOLEAN ," +
                " PRIMARY KEY (`uuid`));");
    }

    /**
     * isValid(2) waits up to two seconds for the server to answer.
     */
    private synchronized Connection getConnection() throws SQLException {
        // Drop connections that no longer respond before reconnecting
        if (connection != null && !connection.isValid(2)) {
            try {
                connection.close();
            } catch (SQLException e) {

            }
            // Nulling the field makes the next check open a fresh connection even when close
            // threw.
            connection = null;
        }
        if (connection == null || connection.isClosed()) {
            connection = connect();
        }
        return connection;
    }

    /**
     * Each call opens a new connection with the stored credentials and UTF-8 settings; the caller
     * decides whether to keep it.
     */
    private Connection connect() throws SQLException {
        Properties connectionProperties = new Properties();
        connectionProperties.setProperty("user", username);
        connectionProperties.setProperty("password", password);
        connectionProperties.setProperty("autoReconnect", "true");
        connectionProperties.setProperty("verifyServerCertificate", "false");
        connectionProperties.setProperty("useSSL", "true");
        connectionProperties.setProperty("requireSSL", "false");
        connectionProperties.setProperty("useUnicode", "true");
        connectionProperties.setProperty("characterEncoding", "utf8");
        connectionProperties.setProperty("characterSetResults", "utf8");
        connectionProperties.setProperty("connectionCollation", "utf8mb4_unicode_ci");
        return DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + databaseName, connectionProperties);
    }

    public void setPlayerData(PlayerData playerData) throws SQLException {
        // REPLACE INTO removes any row with the same uuid and inserts the new one, so every save
        // overwrites all sixteen columns. The parameter numbers below must follow the order of
        // this column list.
        PreparedStatement preparedStatement = getConnection().prepareStatement("REPLACE INTO playersync_data (uuid, inventory, armorInventory, offHand, enderchest, potionEffects, gamemode, health, hunger, saturation, exhaustion, air, level, experience, lastSave, isBeingUsed) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        preparedStatement.setString(1, playerData.getUuid());

        preparedStatement.setString(2, playerData.getInventorySerialized());
        preparedStatement.setString(3, playerData.getArmorInventorySerialized());
        preparedStatement.setString(4, playerData.getOffHandSerialized());
        preparedStatement.setString(5, playerData.getEnderChestSerialized());
        preparedStatement.setString(6, playerData.getPotionEffectsSerialized());

        // The game mode is stored by its enum name, and getPlayerData reads it back with
        // GameMode.valueOf.
        preparedStatement.setString(7, playerData.getGameMode().name());
        preparedStatement.setDouble(8, playerData.getHealth());
        preparedStatement.setInt(9, playerData.getHunger());
        preparedStatement.setFloat(10, playerData.getSaturation());
        preparedStatement.setFloat(11, playerData.getExhaustion());
        preparedStatement.setInt(12, playerData.getAir());
        preparedStatement.setInt(13, playerData.getLevel());
        preparedStatement.setFloat(14, playerData.getExperience());
        // The lastSync value goes into the lastSave column.
        preparedStatement.setLong(15, playerData.getLastSync());
        preparedStatement.setBoolean(16, playerData.isBeingUsed());
        preparedStatement.executeUpdate();
        preparedStatement.close();
    }

    public void setBeingUsed(String uuid, boolean beingUsed) throws SQLException {
        // Only isBeingUsed changes, so saved inventories stay intact; if no row matches the uuid,
        // nothing changes.
        PreparedStatement preparedStatement = getConnection().prepareStatement("UPDATE playersync_data SET isBeingUsed = ? WHERE uuid = ?;");
        preparedStatement.setBoolean(1, beingUsed);
        preparedStatement.setString(2, uuid);
        preparedStatement.executeUpdate();
        preparedStatement.close();
    }

    public PlayerData getPlayerData(String uuid) throws SQLException, IOException {
        PreparedStatement preparedStatement = getConnection().prepareStatement("SELECT uuid, inventory, armorInventory, offHand, enderchest, potionEffects, gamemode, health, hunger, saturation, exhaustion, air, level, experience, lastSave, isBeingUsed FROM playersync_data WHERE uuid=?;");
        preparedStatement.setString(1, uuid);
        ResultSet resultSet = preparedStatement.executeQuery();

        // A missing row returns null, which DataSyncer.loadData treats as a failure.
        if (!resultSet.next()) {
            preparedStatement.close();
            return null;
        }

        PlayerData playerData = new PlayerData();
        playerData.setUuid(resultSet.getString(1));

        playerData.setInventorySerialized(resultSet.getString(2));
        playerData.setArmorInventorySerialized(resultSet.getString(3));
        playerData.setOffHandSerialized(resultSet.getString(4));
        playerData.setEnderChestSerialized(resultSet.getString(5));
        playerData.setPotionEffectsSerialized(resultSet.getString(6));
        // SURVIVAL is used when the column is NULL or holds a name that GameMode lacks, because
        // valueOf throws in both cases and the exception is swallowed.
        GameMode gameMode = GameMode.SURVIVAL;
        try {
            gameMode = GameMode.valueOf(resultSet.getString(7));
        } catch (Exception e) {

        }
        playerData.setGameMode(gameMode);
        // Under JDBC rules a NULL numeric column reads as 0, and a NULL boolean column reads as
        // false.
        playerData.setHealth(resultSet.getDouble(8));
        playerData.setHunger(resultSet.getInt(9));
        playerData.setSaturation(resultSet.getFloat(10));
        playerData.setExhaustion(resultSet.getFloat(11));
        playerData.setAir(resultSet.getInt(12));
        playerData.setLevel(resultSet.getInt(13));
        playerData.setExperience(resultSet.getFloat(14));

        playerData.setLastSync(resultSet.getLong(15));
        playerData.setBeingUsed(resultSet.getBoolean(16));
        preparedStatement.close();
        return playerData;
    }

    public boolean doesPlayerExist(String uuid) throws SQLException {
        // Only one small column is selected, because only whether a row exists matters.
        PreparedStatement preparedStatement = getConnection().prepareStatement("SELECT lastSave FROM playersync_data WHERE uuid=?;");
        preparedStatement.setString(1, uuid);
        ResultSet resultSet = preparedStatement.executeQuery();
        boolean exists = resultSet.next();
        preparedStatement.close();
        return exists;
    }

    /**
     * An error while closing is printed rather than thrown, so plugin shutdown carries on.
     */
    public void close() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
