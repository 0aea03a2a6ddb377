package com.branoza.paketci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

import stub.Phone;

/** The local settings database (PAKETCI.db) and what reads it. */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {

    @Test
    public void connectionStringIsBuiltFromTheFirstSettingsRow() throws Exception {
        Phone.database();
        assertEquals("jdbc:jtds:sqlserver://;databaseName=;user=;password=", new Sabitler().getConnectionString());

        Phone.database("sunucu:1433", "RESTORAN", "sa", "gizli", "F1");
        SqliteData.execSQL("INSERT INTO AYARLAR (SERVER) VALUES ('ikinci')");
        assertEquals("jdbc:jtds:sqlserver://sunucu:1433;databaseName=RESTORAN;user=sa;password=gizli", new Sabitler().getConnectionString());
    }

    @Test
    public void execSQLReturnsFalseAndLogsTheFailingSql() throws Exception {
        Phone.database();
        assertTrue(SqliteData.execSQL("INSERT INTO MOBIL_AYARLAR VALUES (1, '5')"));
        assertFalse(SqliteData.execSQL("INSERT INTO YOK VALUES (1)"));
        assertTrue(ShadowLog.getLogsForTag("ErrorLog").get(0).msg.endsWith(" - SQL: INSERT INTO YOK VALUES (1)"));
    }

    @Test
    public void helpersAnswerAsTheirCommentsSayOnNoRowAndOnError() throws Exception {
        Phone.database();
        SqliteData.execSQL("INSERT INTO MOBIL_AYARLAR VALUES (1, '5'), (2, 'x'), (3, '0.1')");

        assertEquals("5", SqliteData.getMobilAyar(1));
        assertEquals("0", SqliteData.getMobilAyar(9));
        assertEquals("", SqliteData.getString("SELECT DEGER FROM MOBIL_AYARLAR WHERE ID=9"));
        assertEquals("", SqliteData.getString("SELECT DEGER FROM YOK"));
        assertEquals(Long.valueOf(0), SqliteData.getLong("SELECT ID FROM MOBIL_AYARLAR WHERE ID=9"));
        assertEquals(0, SqliteData.getInt("SELECT ID FROM YOK"));
        assertTrue(SqliteData.getBoolean("SELECT ID FROM MOBIL_AYARLAR WHERE ID=1"));
        assertFalse(SqliteData.getBoolean("SELECT ID FROM MOBIL_AYARLAR WHERE ID=2"));
        assertTrue(SqliteData.isFind("SELECT * FROM MOBIL_AYARLAR"));
        assertFalse(SqliteData.isFind("SELECT * FROM YOK"));
        assertEquals(new BigDecimal("0.1"), SqliteData.getBigDecimal("SELECT DEGER FROM MOBIL_AYARLAR WHERE ID=3"));

        assertTrue(SqliteData.getRow("SELECT * FROM MOBIL_AYARLAR WHERE ID=9").isEmpty());
        assertEquals(Map.of(0, "2", 1, "x"), SqliteData.getRow("SELECT * FROM MOBIL_AYARLAR WHERE ID=2"));
        // A value that is no number ends the list.
        assertEquals(Collections.singletonList(5L), SqliteData.ArrayListDoldurLong("SELECT DEGER FROM MOBIL_AYARLAR ORDER BY ID"));
        assertEquals(3, SqliteData.ArrayListDoldurString("SELECT DEGER FROM MOBIL_AYARLAR").size());
        assertEquals(Map.of(1L, "5", 2L, "x", 3L, "0.1"), SqliteData.getMapLongString("SELECT ID, DEGER FROM MOBIL_AYARLAR"));
    }

    @Test
    public void updateCodeReturnsTheProcedureText() {
        String text = new UpdateCode().getAsStokListesi();
        assertTrue(text.startsWith("ALTER PROCEDURE [dbo].[AS_STOK_LISTESI](@ID Bigint=0) AS BEGIN "));
        assertTrue(text.endsWith(" END"));
    }
}
