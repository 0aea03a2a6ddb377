/*
 * Builds a jTDS SQL Server JDBC URL from the SERVER, DBNAME, USERNAME and PASSWORD columns of the
 * local AYARLAR table, opening and closing its own SQLite connection for the read.
 */
package com.branoza.paketci;

import android.database.Cursor;

public class Sabitler {

    public String getConnectionString() {
        Sqlite db = new Sqlite();
        db.connect();

        String server = "";
        String dbName = "";
        String useName = "";
        String passWord = "";

        Cursor cursor = null;

        try {
            cursor = db.dtb.rawQuery("SELECT * FROM AYARLAR", null);
            if (cursor.getCount() > 0) {
                // Only the first row is read, and any further rows are ignored.
                cursor.moveToFirst();
                server = cursor.getString(cursor.getColumnIndex("SERVER"));
                dbName = cursor.getString(cursor.getColumnIndex("DBNAME"));
                useName = cursor.getString(cursor.getColumnIndex("USERNAME"));
                passWord = cursor.getString(cursor.getColumnIndex("PASSWORD"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor and the database are closed on every path, including when the query
            // throws.
            Enums.closeCursor(cursor);
            db.disconnect();
        }

        // Values that could not be read stay empty
        return "jdbc:jtds:sqlserver://" + server + ";databaseName=" +
                dbName + ";user=" + useName + ";password=" + passWord;
    }
}
