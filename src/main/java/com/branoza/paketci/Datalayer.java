package com.branoza.paketci;

import android.os.StrictMode;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Runs statements on the SQL Server named by the local settings (Sabitler). Each call opens its
 * own jTDS connection and closes it before returning.
 */
public class Datalayer {

    private Connection connect() throws Exception {
        // MainActivity calls on the main thread, where Android refuses network access by default.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        Class.forName("net.sourceforge.jtds.jdbc.Driver");
        return DriverManager.getConnection(new Sabitler().getConnectionString());
    }

    public boolean saveRow(String sql) {
        try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
            return true;
        } catch (Exception e) {
            ErrorLog.write("Datalayer", "saveRow", e.getClass().getName(), (e.getMessage() == null ? "" : e.getMessage()).concat(" - SQL: ").concat(sql));
            return false;
        }
    }

    public String getString(String sql) {
        // As in SqliteData.getString, an empty string stands for no row or a failed query.
        String returnValue = "";

        try (Connection conn = connect(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            if (rs.next()) returnValue = rs.getString(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }
}
