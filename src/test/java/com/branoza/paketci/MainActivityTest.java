/*
 * Robolectric tests that build MainActivity and check what it changes: the counter text, dialogs,
 * toasts, tones, the POS_GECICI rows and the status posts the EMEX server receives. The SQL work
 * goes through jTDS to TdsServer, which runs it on H2. Before each test the package table is
 * rebuilt, the camera and local database are reset, and the courier is set to Ali with id 7.
 * start() must come after that, because the reader view needs the camera when the screen is built.
 * Phone.scan and Phone.idle then let decoding, the main looper and network threads do their work.
 */
package com.branoza.paketci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import stub.EmexServer;
import stub.Phone;
import stub.TdsServer;

/** What the app does, through MainActivity as the app starts it, against the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Static, so the servers made for the first test serve all later ones; DB_CLOSE_DELAY=-1 keeps
     * the H2 database restoran alive between connections.
     */
    private static TdsServer sqlServer;
    private static EmexServer emex;

    /**
     * Kept so tests can pause and resume the running activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private QRCodeReaderView reader;

    @Before
    public void phoneAndServers() throws Exception {
        // Only the first test creates the servers and points the JVM's HTTP proxy at the EMEX
        // server.
        if (sqlServer == null) {
            sqlServer = new TdsServer("restoran");
            emex = new EmexServer();
            emex.useAsProxy();
        }
        // Clears posts left by an earlier test, so checks for emptiness start fresh.
        emex.packages.clear();
        // Package 12 is on its way with this courier (7), 55 with another one (9), 41 waits in the restaurant.
        sql("DROP TABLE IF EXISTS POS_GECICI;"
                + "CREATE TABLE POS_GECICI (ID INT, EMEX_PAKET VARCHAR(20), POS_PAKET_DURUMU INT, PAKETCI INT, CIKIS_TARIHI DATETIME);"
                + "INSERT INTO POS_GECICI VALUES (12, 'E12', 4, 7, NULL), (41, 'E41', 1, 0, NULL), (55, 'E55', 4, 9, NULL)");
        Phone.camera();
        // The settings point at the TDS server's port with an empty firm code, under which no EMEX
        // post is made, as savedStatusesAreSentToEmexWhenAFirmCodeIsSet shows.
        Phone.database("127.0.0.1:" + sqlServer.port(), "RESTORAN", "sa", "gizli", "");
        Genel.GARSON_AD = "Ali";
        // 7 matches PAKETCI of package 12, so 12 counts as this courier's package while 55
        // (courier 9) does not.
        Genel.GARSON_ID = 7;
        Genel.emexPaketKodu = "";
    }

    private void start() throws Exception {
        // setup() runs create, start and resume, so resume work is done on return.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        reader = activity.findViewById(R.id.qrdecoderview);
        // Opens the reader's camera and sets its preview size, which scanning needs.
        Phone.surface(reader);
    }

    private static void sql(String sql) throws Exception {
        // Goes to H2 directly, past the TDS server, to set up or inspect rows.
        try (Connection h2 = DriverManager.getConnection(sqlServer.h2Url); Statement statement = h2.createStatement()) {
            statement.execute(sql);
        }
    }

    /** ID: POS_PAKET_DURUMU/PAKETCI/whether CIKIS_TARIHI is set, for every row. */
    private static String rows() throws Exception {
        StringBuilder rows = new StringBuilder();
        try (Connection h2 = DriverManager.getConnection(sqlServer.h2Url); Statement statement = h2.createStatement();
             ResultSet row = statement.executeQuery("SELECT * FROM POS_GECICI ORDER BY ID")) {
            // For example, "41:4/7/true" means status 4, courier 7, exit time set.
            while (row.next())
                rows.append(row.getInt("ID")).append(':').append(row.getInt("POS_PAKET_DURUMU")).append('/')
                        .append(row.getInt("PAKETCI")).append('/').append(row.getObject("CIKIS_TARIHI") != null).append(' ');
        }
        // trim drops the space after the last row.
        return rows.toString().trim();
    }

    private String counter() {
        return ((TextView) activity.findViewById(R.id.resultTextView)).getText().toString();
    }

    private void scanTwelveAndFiftyFive() throws Exception {
        Phone.scan(reader, "12");
        Phone.scan(reader, "55");
        // Both codes are numeric and new, so each adds one to the counter.
        assertEquals("Okutulan paket sayısı : 2", counter());
    }

    private AlertDialog longClickKaydet() {
        activity.findViewById(R.id.kaydetButon).performLongClick();
        // The newest dialog shown in this test, or null when none was shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void answer(AlertDialog dialog, int button) throws Exception {
        dialog.getButton(button).performClick();
        // Runs what the button's handler posted to the main looper and gives background threads
        // time.
        Phone.idle();
    }

    @Test
    public void startShowsCourierAndEmptyCounterAndFollowsTheCamera() throws Exception {
        start();
        assertEquals("Ali", activity.getSupportActionBar().getSubtitle());
        assertEquals("Okutulan paket sayısı : 0", counter());
        Object camera = Phone.field(reader, "mCameraManager").get(reader);
        Field previewing = Phone.field(camera, "previewing");
        // The camera preview follows the lifecycle: pause stops it, resume starts it again.
        assertTrue(previewing.getBoolean(camera));
        controller.pause();
        assertFalse(previewing.getBoolean(camera));
        controller.resume();
        assertTrue(previewing.getBoolean(camera));

        activity.onBackPressed();
        // Back does not close the screen.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void startBroadcastReachesCallReceiver() throws Exception {
        start();
        // The broadcast sent on start is only delivered once the main looper runs, and
        // CallReceiver logs it once.
        Phone.idle();
        assertEquals(1, ShadowLog.getLogsForTag("CallReceiver").size());
    }

    @Test
    public void gpsOffWithPackageCodeShowsDialogThatClosesTheScreen() throws Exception {
        Genel.emexPaketKodu = "QR1";
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With a package code set and GPS on, no dialog is shown.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // A second activity built with GPS off shows a dialog that back cannot dismiss; its
        // positive button finishes that activity.
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GPS kapalı. Lütfen konumu açın.", shadowOf(dialog).getMessage());
        assertFalse(shadowOf(dialog).isCancelable());
        answer(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingCameraPermissionIsAskedForAndDenialShown() throws Exception {
        start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Request 101 asks for three permissions, with the camera first.
        assertEquals(3, request.requestedPermissions.length);

        // Only the camera result is denied, and that alone brings the denial toast.
        activity.onRequestPermissionsResult(101, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission denied to read your camera", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scannedNumericCodesAreCountedOnce() throws Exception {
        start();
        Phone.scan(reader, "12");
        Phone.scan(reader, "41");
        Phone.scan(reader, "12");
        Phone.scan(reader, "ABC");
        // A repeated 12 and the non-numeric ABC are not counted, so four scans give 2 packages and
        // two tones.
        assertEquals("Okutulan paket sayısı : 2", counter());
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void kaydetPutsScannedPackagesOnTheWayAndKeepsThemWhenTheSaveFails() throws Exception {
        start();
        Phone.scan(reader, "41");
        Phone.scan(reader, "55");
        // Renaming the table makes the save fail, and the scanned packages stay counted for
        // another try.
        sql("ALTER TABLE POS_GECICI RENAME TO ESKI");
        activity.findViewById(R.id.kaydetButon).performClick();
        assertEquals("Okutulan paket sayısı : 2", counter());

        sql("ALTER TABLE ESKI RENAME TO POS_GECICI");
        activity.findViewById(R.id.kaydetButon).performClick();
        assertEquals("Okutulan paket sayısı : 0", counter());
        // The save puts both scanned packages at status 4, courier 7, with an exit time, even 55,
        // which was another courier's. Package 12, not scanned, is untouched.
        assertEquals("12:4/7/false 41:4/7/true 55:4/7/true", rows());
    }

    @Test
    public void datalayerGivesEmptyTextOnNoRowAndOnError() throws Exception {
        assertEquals("E41", new Datalayer().getString("SELECT EMEX_PAKET FROM POS_GECICI WHERE ID=41"));
        assertEquals("", new Datalayer().getString("SELECT EMEX_PAKET FROM POS_GECICI WHERE ID=99"));
        // Through jTDS: the row's text, then empty text for no row and for a missing table.
        assertEquals("", new Datalayer().getString("SELECT EMEX_PAKET FROM YOK"));
    }

    @Test
    public void longClickDeliversThisCouriersPackagesAfterYes() throws Exception {
        start();
        // With nothing scanned a long click shows no dialog.
        assertNull(longClickKaydet());
        scanTwelveAndFiftyFive();
        answer(longClickKaydet(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Okutulan paket sayısı : 2", counter());
        // Answering no keeps the count and leaves every row as it was.
        assertEquals("12:4/7/false 41:1/0/false 55:4/9/false", rows());

        AlertDialog dialog = longClickKaydet();
        assertEquals("Teslim bilgisi gönderilsin mi?", shadowOf(dialog).getMessage());
        answer(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Okutulan paket sayısı : 0", counter());
        // Yes sets status 7 only on 12, this courier's package, leaves 55 with courier 9, and
        // empties the counter.
        assertEquals("12:7/7/false 41:1/0/false 55:4/9/false", rows());
    }

    @Test
    public void savedStatusesAreSentToEmexWhenAFirmCodeIsSet() throws Exception {
        start();
        scanTwelveAndFiftyFive();
        activity.findViewById(R.id.kaydetButon).performClick();
        // Each idle round sleeps about 20 ms, so 25 rounds give posts time to arrive if any were
        // sent.
        for (int i = 0; i < 25; i++) Phone.idle();
        assertTrue(emex.packages.isEmpty());

        // Firm code F1 plus a package code turn posting on, without rebuilding the activity.
        Phone.database("127.0.0.1:" + sqlServer.port(), "RESTORAN", "sa", "gizli", "F1");
        Genel.emexPaketKodu = "QR1";
        scanTwelveAndFiftyFive();
        activity.findViewById(R.id.kaydetButon).performClick();
        // The posts go out on network threads, so this waits up to 250 rounds for both.
        for (int i = 0; i < 250 && emex.packages.size() < 2; i++) Phone.idle();
        // Each post carries Status 4, the package code as QrCode, the row's EMEX_PAKET as Id and
        // the courier id as Paketci.
        assertEquals(Map.of("Status", "4", "QrCode", "QR1", "Id", "E12", "Paketci", "7"), emex.packages.get("E12"));
        assertEquals("4", emex.packages.get("E55").get("Status"));

        scanTwelveAndFiftyFive();
        answer(longClickKaydet(), AlertDialog.BUTTON_POSITIVE);
        // Delivery through long click and yes posts Status 5 for both scanned packages; the loop
        // waits until E55 shows it.
        for (int i = 0; i < 250 && !"5".equals(emex.packages.get("E55").get("Status")); i++) Phone.idle();
        assertEquals("5", emex.packages.get("E12").get("Status"));
        assertEquals("5", emex.packages.get("E55").get("Status"));
        // All requests share one queue and its four network threads.
        assertEquals(4, Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count());
    }
}
