/*
 * Closes a cursor only when one is given and it is still open.
 */
package com.branoza.paketci;

import android.database.Cursor;

public final class Enums {

    public static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) cursor.close();
    }
}
