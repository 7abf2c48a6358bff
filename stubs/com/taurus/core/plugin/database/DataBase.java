// Stand-in for the Taurus framework's database plugin: plain JDBC to the database named in the
// settings (db.url, db.user, db.password).
package com.taurus.core.plugin.database;

import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;
import com.taurus.core.util.Settings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class DataBase {

    private static final DataBase instance = new DataBase();

    public static DataBase use() {
        return instance;
    }

    private Connection connect() throws SQLException {
        return DriverManager.getConnection(Settings.get("db.url"), Settings.get("db.user"), Settings.get("db.password"));
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    /**
     * Each row becomes a TObject keyed by column label; numbers are put as ints.
     */
    public ITArray executeQueryByTArray(String sql, Object... params) throws SQLException {
        try (Connection connection = connect();
             PreparedStatement statement = prepare(connection, sql, params);
             ResultSet rs = statement.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            ITArray rows = new TArray();
            while (rs.next()) {
                ITObject row = TObject.newInstance();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    if (value instanceof Number) {
                        row.putInt(meta.getColumnLabel(i), ((Number) value).intValue());
                    } else {
                        row.putString(meta.getColumnLabel(i), value == null ? null : value.toString());
                    }
                }
                rows.addTObject(row);
            }
            return rows;
        }
    }

    public int executeUpdate(String sql, Object... params) throws SQLException {
        try (Connection connection = connect();
             PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        }
    }
}
