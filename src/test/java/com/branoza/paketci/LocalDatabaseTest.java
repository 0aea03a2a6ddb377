/*
 * Robolectric tests of the local settings database and the code that reads it. Each test first
 * rebuilds PAKETCI.db through Phone.database, which deletes the file and runs the shipped schema.
 * Given settings, it also adds one AYARLAR row; given none, it leaves the table empty. Sabitler
 * and the SqliteData helpers then read that file. Failures are checked through the ErrorLog
 * entries that ShadowLog captures. The last test runs the body of the UpdateCode procedure text on
 * an in-memory H2 database.
 */
package com.branoza.paketci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;

import stub.Phone;

/** The local settings database (PAKETCI.db) and what reads it. */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {

    @Test
    public void connectionStringIsBuiltFromTheFirstSettingsRow() throws Exception {
        // With no AYARLAR row the connection string is still built, with server, database name,
        // user and password all empty.
        Phone.database();
        assertEquals("jdbc:jtds:sqlserver://;databaseName=;user=;password=", new Sabitler().getConnectionString());

        // The first row's settings fill the string. The second row, inserted after it, holds only
        // SERVER, so the expected text still names sunucu:1433 and the firm code F1 takes no part.
        Phone.database("sunucu:1433", "RESTORAN", "sa", "gizli", "F1");
        SqliteData.execSQL("INSERT INTO AYARLAR (SERVER) VALUES ('ikinci')");
        assertEquals("jdbc:jtds:sqlserver://sunucu:1433;databaseName=RESTORAN;user=sa;password=gizli", new Sabitler().getConnectionString());
    }

    @Test
    public void execSQLReturnsFalseAndLogsTheFailingSql() throws Exception {
        Phone.database();
        // MOBIL_AYARLAR exists in the shipped schema, so this insert succeeds; there is no table
        // YOK, so the next one fails.
        assertTrue(SqliteData.execSQL("INSERT INTO MOBIL_AYARLAR VALUES (1, '5')"));
        assertFalse(SqliteData.execSQL("INSERT INTO YOK VALUES (1)"));
        // The failing SQL is appended after " - SQL: ", the same form Datalayer.saveRow writes;
        // get(0) relies on this being the test's first ErrorLog entry.
        assertTrue(ShadowLog.getLogsForTag("ErrorLog").get(0).msg.endsWith(" - SQL: INSERT INTO YOK VALUES (1)"));
    }

    @Test
    public void helpersAnswerAsTheirCommentsSayOnNoRowAndOnError() throws Exception {
        Phone.database();
        // A number, a non-number and a decimal, so each helper meets a good value, a bad value and
        // a missing row.
        SqliteData.execSQL("INSERT INTO MOBIL_AYARLAR VALUES (1, '5'), (2, 'x'), (3, '0.1')");

        assertEquals("5", SqliteData.getMobilAyar(1));
        // A missing setting ID reads as "0", not as empty text.
        assertEquals("0", SqliteData.getMobilAyar(9));
        // getString gives empty text both for no row and for a failing query.
        assertEquals("", SqliteData.getString("SELECT DEGER FROM MOBIL_AYARLAR WHERE ID=9"));
        assertEquals("", SqliteData.getString("SELECT DEGER FROM YOK"));
        // getLong and getInt both answer 0, on no row and on error alike.
        assertEquals(Long.valueOf(0), SqliteData.getLong("SELECT ID FROM MOBIL_AYARLAR WHERE ID=9"));
        assertEquals(0, SqliteData.getInt("SELECT ID FROM YOK"));
        assertTrue(SqliteData.getBoolean("SELECT ID FROM MOBIL_AYARLAR WHERE ID=1"));
        assertFalse(SqliteData.getBoolean("SELECT ID FROM MOBIL_AYARLAR WHERE ID=2"));
        assertTrue(SqliteData.isFind("SELECT * FROM MOBIL_AYARLAR"));
        assertFalse(SqliteData.isFind("SELECT * FROM YOK"));
        // BigDecimal.equals compares scale too, so the text 0.1 must come back with scale 1.
        assertEquals(new BigDecimal("0.1"), SqliteData.getBigDecimal("SELECT DEGER FROM MOBIL_AYARLAR WHERE ID=3"));

        // getRow maps column index to text, so row 2 gives 0 to "2" and 1 to "x"; no row gives an
        // empty map.
        assertTrue(SqliteData.getRow("SELECT * FROM MOBIL_AYARLAR WHERE ID=9").isEmpty());
        assertEquals(Map.of(0, "2", 1, "x"), SqliteData.getRow("SELECT * FROM MOBIL_AYARLAR WHERE ID=2"));
        // A value that is no number ends the list.
        assertEquals(Collections.singletonList(5L), SqliteData.ArrayListDoldurLong("SELECT DEGER FROM MOBIL_AYARLAR ORDER BY ID"));
        // ArrayListDoldurString keeps all three values, the non-number x included.
        assertEquals(3, SqliteData.ArrayListDoldurString("SELECT DEGER FROM MOBIL_AYARLAR").size());
        // Each row is keyed by its first column as a Long, with the second column kept as text.
        assertEquals(Map.of(1L, "5", 2L, "x", 3L, "0.1"), SqliteData.getMapLongString("SELECT ID, DEGER FROM MOBIL_AYARLAR"));
    }

    @Test
    public void updateCodeReturnsTheProcedureText() throws Exception {
        String text = new UpdateCode().getAsStokListesi();
        assertTrue(text.startsWith("ALTER PROCEDURE [dbo].[AS_STOK_LISTESI](@ID Bigint=0) AS BEGIN "));
        assertTrue(text.endsWith(" END"));

        // Its body on H2 in MSSQLServer mode, with the division written out: stock 2 was only sold.
        String body = text.substring(text.indexOf("With"), text.lastIndexOf(" END")).replace("dbo.Bol(D.FIYAT,D.CARPAN)", "D.FIYAT/D.CARPAN");
        StringBuilder prices = new StringBuilder();
        // An unnamed H2 in-memory database belongs to this one connection alone and is gone when
        // it closes.
        try (Connection h2 = DriverManager.getConnection("jdbc:h2:mem:;MODE=MSSQLServer"); Statement statement = h2.createStatement()) {
            // SET @ID 0 gives the body's @ID parameter its default, since the body runs outside a
            // procedure. Stock 1 has a FIS_TURU 1 row at price 20 with CARPAN 2 and a FIS_TURU 2
            // row at 90. Stock 2 has only a FIS_TURU 2 row.
            statement.execute("SET @ID 0; CREATE TABLE SEQUNCES_DEGISIKLIK (ID INT, SEQUNCES INT); CREATE TABLE FIS_TURU (ID INT, TIP INT);"
                    + "CREATE TABLE STOK (ID INT, SON_ALIS_FIYAT INT, ISKONTO_ALIS VARCHAR(9));"
                    + "CREATE TABLE FIS_DETAY (ID INT, STOK INT, FIS_TURU INT, FIYAT INT, CARPAN INT, ISKONTO VARCHAR(9), FIS_TARIHI DATE);"
                    + "INSERT INTO FIS_TURU VALUES (1, 1), (2, 2); INSERT INTO STOK VALUES (1, 3, ''), (2, 5, '');"
                    + "INSERT INTO FIS_DETAY VALUES (1, 1, 1, 20, 2, '', '2026-01-01'), (2, 1, 2, 90, 1, '', '2026-01-02'), (3, 2, 2, 40, 1, '', '2026-01-02')");
            // Runs the body, from its first With up to the last END, as a plain query.
            ResultSet row = statement.executeQuery(body);
            while (row.next()) prices.append(row.getInt("ID")).append(':').append(row.getInt("SON_ALIS_FIYAT2")).append(' ');
        }
        // Stock 1 gets 20 / 2 = 10 from its FIS_TURU 1 row, and the 90 is not used; stock 2 falls
        // back to STOK's SON_ALIS_FIYAT, 5.
        assertEquals("1:10 2:5 ", prices.toString());
    }
}
