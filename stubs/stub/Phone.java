package stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Looper;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the phone under Robolectric, the app's host: a back camera fed frames that show a
 * QR code, and the app's local database (PAKETCI.db at its fixed path) made from the shipped schema.
 */
public final class Phone {

    /** Gives the device a back camera; the reader view needs it before the screen is built. */
    public static void camera() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    /** Makes PAKETCI.db anew from src/main/assets/PAKETCI.sql, with one AYARLAR row when ayarlar are given. */
    public static void database(Object... ayarlar) throws Exception {
        File file = new File("/data/data/com.branoza.paketci/databases/PAKETCI.db");
        file.getParentFile().mkdirs();
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String sql : new String(Files.readAllBytes(Paths.get("src/main/assets/PAKETCI.sql"))).split(";"))
            if (!sql.trim().isEmpty()) db.execSQL(sql);
        if (ayarlar.length > 0)
            db.execSQL("INSERT INTO AYARLAR (SERVER, DBNAME, USERNAME, PASSWORD, FIRMAKODU) VALUES (?, ?, ?, ?, ?)", ayarlar);
        db.close();
    }

    /** Opens the reader's camera: Robolectric's surface never calls back, and gives no preview size. */
    public static void surface(QRCodeReaderView reader) throws Exception {
        reader.surfaceCreated(reader.getHolder());
        field(reader, "mPreviewWidth").setInt(reader, 640);
        field(reader, "mPreviewHeight").setInt(reader, 480);
    }

    /** Shows text as a QR code to the reader's camera, and waits until the frame is decoded. */
    public static void scan(QRCodeReaderView reader, String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 640, 480);
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int y = 0; y < 480; y++)
            for (int x = 0; x < 640; x++)
                frame[y * 640 + x] = (byte) (code.get(x, y) ? 0 : 255);
        reader.onPreviewFrame(frame, null);
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) field(reader, "decodeFrameTask").get(reader);
        for (int i = 0; i < 250 && task.getStatus() != AsyncTask.Status.FINISHED; i++) idle();
    }

    /** Lets background threads work a little, then runs what they handed to the main looper. */
    public static void idle() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Field field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
