/*
 * Static helpers that each run one query against the local SQLite database and return the result
 * in a given shape. Most come in pairs: the overload taking only SQL opens its own Sqlite,
 * delegates and disconnects, while the overload taking a Sqlite lets a caller run several queries
 * on one open connection. Errors are caught and printed, and a default is returned: an empty
 * collection, "", 0, false, ZERO or "0". A caller therefore cannot tell a missing row from a
 * failed query.
 */
package com.branoza.paketci;

import android.database.Cursor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("UnusedReturnValue")
public final class SqliteData {

    public static boolean execSQL(String sql) {
        Sqlite db = new Sqlite();
        db.connect();

        // Returns the result of Sqlite.execSQL and disconnects on both outcomes.
        if (db.execSQL(sql)) {
            db.disconnect();
            return true;
        } else {
            db.disconnect();
            return false;
        }
    }

    public static ArrayList<String> ArrayListDoldurString(String sql) {
        Sqlite db = new Sqlite();
        db.connect();
        ArrayList<String> returnValue = ArrayListDoldurString(db, sql);
        db.disconnect();
        return returnValue;
    }

    /**
     * Collects column 0 of every row as text; a NULL value is added as null. If reading fails
     * partway through, the rows read so far are still returned.
     */
    public static ArrayList<String> ArrayListDoldurString(Sqlite db, String sql) {
        ArrayList<String> items = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = db.dtb.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                items.add(cursor.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Enums.closeCursor(cursor);
        }
        return items;
    }


    public static ArrayList<Long> ArrayListDoldurLong(String sql) {
        Sqlite db = new Sqlite();
        db.connect();
        ArrayList<Long> returnValue = ArrayListDoldurLong(db, sql);
        db.disconnect();
        return returnValue;
    }

    public static ArrayList<Long> ArrayListDoldurLong(Sqlite db, String sql) {
        ArrayList<Long> items = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = db.dtb.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                // Long.valueOf parses the text, so a non-numeric or NULL value throws and ends the
                // loop: rows "5", "x", "7" give [5].
                items.add(Long.valueOf(cursor.getString(0)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Enums.closeCursor(cursor);
        }
        return items;
    }

    public static Map<Integer, String> getRow(String sql) {
        Sqlite db = new Sqlite();
        db.connect();
        Map<Integer, String> returnValue = getRow(db, sql);
        db.disconnect();
        return returnValue;
    }

    /**
     * Reads only the first row, keyed by column index from 0. With no rows, the first getString
     * throws and is caught, so the map comes back empty.
     */
    public static Map<Integer, String> getRow(Sqlite db, String sql) {
        Map<Integer, String> items = new HashMap<>();
        Cursor cursor = null;

        try {
            cursor = db.dtb.rawQuery(sql, null);
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getColumnCount(); i++)
                items.put(i, cursor.getString(i));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Enums.closeCursor(cursor);
        }
        return items;
    }

    public static Map<Long, String> getMapLongString(String sql) {
        Sqlite db = new Sqlite();
        db.connect();
        Map<Long, String> returnValue = getMapLongString(db, sql);
        db.disconnect();
        return returnValue;
    }

    public static Map<Long, String> getMapLongString(Sqlite db, String sql) {
        Map<Long, String> items = new HashMap<>();
        Cursor cursor = null;

        try {
            cursor = db.dtb.rawQuery(sql, null);
            // Column 0 becomes the long key and column 1 the value; a repeated key keeps the value
            // from the later row.
            if (cursor.getCount() > 0)
                while (cursor.moveToNext())
                    items.put(cursor.getLong(0), cursor.getString(1));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Enums.closeCursor(cursor);
        }
        return items;
    }

    @SuppressWarnings("unused")
    public static ArrayList<Map<String, String>> getRowList(String sql) {
        Sqlite db = new Sqlite();
        db.connect();
        ArrayList<Map<String, String>> returnValue = getRowList(db, sql);
        db.disconnect();
        return returnValue;
    }

    /**
     * Each row becomes a map whose "ID" and "VALUE" keys hold columns 0 and 1; any other columns
     * are ignored.
     */
    public static ArrayList<Map<String, String>> getRowList(Sqlite db, String sql) {
        ArrayList<Map<String, String>> items = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = db.dtb.rawQuery(sql, null);
            if (cursor.getCount() > 0) {
                Map<String, String> row;

                while (cursor.moveToNext()) {
                    row = new HashMap<>();
                    row.put("ID", cursor.getString(0));
                    row.put("VALUE", cursor.getString(1));

                    items.add(row);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Enums.closeCursor(cursor);
        }
        return items;
    }


    public static String getString(String sql) {
        Sqlite db = new Sqlite();
        db.connect();
        String returnValue = getString(db, sql);
        db.disconnect();
        return returnValue;
    }


    /**
     * Returns column 0 of the first row. The result is "" only when there is no row or the query
     * fails; a NULL value in that cell returns null.
     */
    public static String getString(Sqlite db, String sql) {
        String returnValue = "";
        Cursor cursor = null;

        try {
            cursor = db.dtb.rawQuery(sql, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                returnValue = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Enums.closeCursor(cursor);
        }
        return returnValue;
    }

    public static Long getLong(String sql) {
        Sqlite db = new Sqlite();
        db.connect();
        long returnValue = getLong(db, sql);
        db.disconnect();
        return returnValue;
    }

    /**
     * Returns 0 when there is no row or the query fails; the value is boxed on return.
     */
    public static Long getLong(Sqlite db, String sql) {
        long returnValue = 0;
        Cursor cursor = null;

        try {
            cursor = db.dtb.rawQuery(sql, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                returnValue = cursor.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Enums.closeCursor(cursor);
        }
        return returnValue;
    }


    public static boolean getBoolean(String sql) {
        Sqlite db = new Sqlite();
        db.connect();
        boolean returnValue = getBoolean(db, sql);
        db.disconnect();
        return returnValue;
    }

    /**
     * True only when the first column of the first row reads as exactly 1: values such as 2 or -1
     * give false, as does an empty result.
     */
    public static boolean getBoolean(Sqlite db, String sql) {
        boolean returnValue = false;
        Cursor cursor = null;

        try {
            cursor = db.dtb.rawQuery(sql, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                if (cursor.getInt(0) == 1) returnValue = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Enums.closeCursor(cursor);
        }
        return returnValue;
    }


    public static int getInt(String sql) {
        Sqlite db = new Sqlite();
        db.connect();
        int returnValue = getInt(db, sql);
        db.disconnect();
        return returnValue;
    }

    /**
     * Returns 0 when there is no row or the query fails.
     */
    public static int getInt(Sqlite db, String sql) {
        int returnValue = 0;
        Cursor cursor = null;

        try {
            cursor = db.dtb.rawQuery(sql, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                returnValue = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Enums.closeCursor(cursor);
        }
        return returnValue;
    }

    public static BigDecimal getBigDecimal(String sql) {
        Sqlite db = new Sqlite();
        db.connect();
        BigDecimal returnValue = getBigDecimal(db, sql);
        db.disconnect();
        return returnValue;
    }

    public static BigDecimal getBigDecimal(Sqlite db, String sql) {
        BigDecimal returnValue = BigDecimal.ZERO;
        Cursor cursor = null;

        try {
            cursor = db.dtb.rawQuery(sql, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // The cell is read as a double and converted with BigDecimal.valueOf, which goes
                // through the double's decimal string, so a stored 2.50 comes back as 2.5.
                returnValue = BigDecimal.valueOf(cursor.getDouble(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Enums.closeCursor(cursor);
        }
        return returnValue;
    }

    public static boolean isFind(String sql) {
        Sqlite db = new Sqlite();
        db.connect();
        boolean returnValue = isFind(db, sql);
        db.disconnect();
        return returnValue;
    }

    /**
     * True when the query returns at least one row. Unlike the other helpers, errors here are
     * dropped without printing and simply yield false.
     */
    public static boolean isFind(Sqlite db, String sql) {
        boolean returnValue = false;
        Cursor cursor = null;

        try {
            cursor = db.dtb.rawQuery(sql, null);
            if (cursor.getCount() > 0) returnValue = true;
        } catch (Exception e) {
        } finally {
            Enums.closeCursor(cursor);
        }
        return returnValue;
    }

    // region ozel metot

    public static String getMobilAyar(int ayarID) {
        Sqlite db = new Sqlite();
        db.connect();
        String returnValue = getMobilAyar(db, ayarID);
        db.disconnect();
        return returnValue;
    }

    public static String getMobilAyar(Sqlite db, int ayarID) {
        String returnValue = "0";
        Cursor cursor = null;
        try {
            // Looks up DEGER by ID in MOBIL_AYARLAR. A missing setting, or a failed query, reads
            // as "0".
            cursor = db.dtb.rawQuery("SELECT DEGER FROM MOBIL_AYARLAR WHERE ID=" + ayarID, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                returnValue = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Enums.closeCursor(cursor);
        }
        return returnValue;
    }
    //endregion
}
