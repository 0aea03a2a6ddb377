/*
 * Wraps a single handle to the app's PAKETCI.db file. connect opens it, execSQL runs statements on
 * it and disconnect closes it, so callers open, use and close it around each operation.
 */
package com.branoza.paketci;

import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

public class Sqlite {
    public SQLiteDatabase dtb = null;

    public void connect() {
        try {
            String dtbPath = "/data/data/com.branoza.paketci/databases/PAKETCI.db";
            dtb = SQLiteDatabase.openDatabase(dtbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            dtb.setLocale(Locale.UK);
            dtb.setLockingEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean execSQL(String sql) {
        try {
            dtb.execSQL(sql);
            return true;
        } catch (Exception e) {
            ErrorLog.write("Sqlite", "execSQL", e.getClass().getName(), (e.getMessage() == null ? "" : e.getMessage()).concat(" - SQL: ").concat(sql));
            return false;
        }
    }

    public void disconnect() {
        if (dtb != null) dtb.close();
    }
}
