/*
 * Lets a courier scan package QR codes with the camera, collect their ids and write status changes
 * for them. Each accepted scan beeps, is appended to items and refreshes the count label. A short
 * tap on the save button marks every collected id YOLDA and assigns it to the current courier,
 * while a long tap asks for confirmation and then marks the courier's packages delivered. After
 * either update succeeds the list is emptied and, when a FIRMAKODU setting exists, one background
 * task per id posts the new status to a remote service through a static Volley queue that all
 * tasks share.
 */
package com.branoza.paketci;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements QRCodeReaderView.OnQRCodeReadListener {


    /**
     * Status codes used by the save paths: YOLDA goes into the short-tap update and is also sent
     * remotely, PAKETCI_TESLIMATI_GERCEKLESTIRDI goes into the long-tap update, and TESLIM_EDILDI
     * is only sent remotely after that update.
     */
    private final int YOLDA = 4;
    private final int TESLIM_EDILDI = 5;
    private final int PAKETCI_TESLIMATI_GERCEKLESTIRDI = 7;

    private QRCodeReaderView qrCodeReaderView;
    /**
     * Both are static, so one tone generator and one request queue outlive this activity instance
     * and are shared by every instance; each is created lazily on first use.
     */
    private static ToneGenerator tgen;
    private static RequestQueue requestQueue;

    /**
     * Scanned ids in scan order, without duplicates. It is emptied only after a save succeeds, so
     * after a failed save the same ids can be saved again.
     */
    private final ArrayList<String> items = new ArrayList<>();
    private TextView resultTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setSubtitle(Genel.GARSON_AD);

        // GPS is checked only when emexPaketKodu is non-empty. The dialog cannot be cancelled, so
        // OK is the only way out and it finishes the activity; the setup below still runs while
        // the dialog is showing.
        if (!Genel.emexPaketKodu.equals("")) {
            if (!checkGpsStatus(this)) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage(getString(R.string.gpsKapali));
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton(getString(R.string.tamam), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        finish();
                    }
                });

                alertDialogBuilder.create().show();
            }
        }

        // The permission request does not block, so kameraAyarlari runs before the user answers;
        // onResume calls startCamera again later.
        checkPersmisson();

        items.clear();
        kameraAyarlari();

        // Fires an explicit broadcast at CallReceiver each time the activity is created.
        servisBaslat();

        final Button kaydetButon = findViewById(R.id.kaydetButon);
        kaydetButon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                kaydetClick(v);
            }
        });

        // Returning true consumes the long press, so the short-tap save does not also run after
        // it.
        kaydetButon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                kaydetLongClick(v);
                return true;
            }
        });
    }

    /**
     * A missing location service is treated the same as GPS being switched off.
     */
    private boolean checkGpsStatus(Context context) {
        LocationManager locationManager;
        if ((locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE)) != null)
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        else
            return false;
    }

    private void servisBaslat() {
        Intent svc = new Intent(getBaseContext(),
                CallReceiver.class);
        sendBroadcast(svc);
    }

    private void kameraAyarlari() {
        // The label starts from items.size(), which is 0 here because the list was just cleared.
        resultTextView = findViewById(R.id.resultTextView);
        String strResult = getString(R.string.okutulanPaketSayisi) + " : " + items.size();
        resultTextView.setText(strResult);

        qrCodeReaderView = findViewById(R.id.qrdecoderview);
        qrCodeReaderView.setOnQRCodeReadListener(this);

        // Use this function to enable/disable decoding
        qrCodeReaderView.setQRDecodingEnabled(true);

        // Use this function to change the autofocus interval
        qrCodeReaderView.setAutofocusInterval(2000L);

        // Use this function to enable/disable Torch
        qrCodeReaderView.setTorchEnabled(true);

        qrCodeReaderView.forceAutoFocus();

        qrCodeReaderView.startCamera();

        // Use this function to set back camera preview
        qrCodeReaderView.setBackCamera();
        qrCodeReaderView.setSoundEffectsEnabled(true);
    }

    /**
     * The contains check makes repeated reads of the same code silent and uncounted. For example,
     * reading "123" three times adds one entry and beeps once, and "A12" is never added.
     */
    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        // Only numeric package ids are accepted, since they are placed into SQL statements
        if (!items.contains(text) && text.matches("\\d+")) {
            sesver();
            items.add(text);
            String strResult = getString(R.string.okutulanPaketSayisi) + " : " + items.size();
            resultTextView.setText(strResult);
        }
    }

    private void sesver() {
        try {
            // One tone generator is made on the first scan and reused. The stream type depends on
            // the API level. Tone creation can throw, and the error is only logged so that scanning
            // continues.
            if (tgen == null)
                tgen = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new ToneGenerator(-1, 200) : new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 200);
            // Plays the alert tone for 1000 ms on the shared generator.
            tgen.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with stopCamera in onPause, so the camera runs only while the activity is in the
        // foreground.
        qrCodeReaderView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        qrCodeReaderView.stopCamera();
    }

    /**
     * SDK above LOLLIPOP_MR1 means API 23 or newer, where permissions are granted at run time;
     * older versions skip the request entirely.
     */
    private void checkPersmisson() {
        // check Android 6 permission
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (!checkIfAlreadyhavePermission()) {
                requestForSpecificPermission();
            }
        }
    }

    private boolean checkIfAlreadyhavePermission() {
        // Only CAMERA is checked, so if the camera is already granted the location permissions are
        // not requested here.
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private void requestForSpecificPermission() {
        // Request code 101 is matched in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 101);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is examined, which is CAMERA as the first entry of the request
        // array. An empty result array also counts as denied.
        if (requestCode == 101 && (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED))
            Toast.makeText(this, "Permission denied to read your camera", Toast.LENGTH_SHORT).show();
    }

    public void kaydetClick(View v) {
        // Nothing happens when no package has been scanned.
        if (items.size() > 0) {
            StringBuilder myNums = new StringBuilder();
            for (String num : items) {
                myNums.append(num).append(",");
            }
            // Drops the trailing comma: items ["12","40","7"] become "12,40,7". The size check
            // above guarantees there is at least one comma to drop.
            myNums = new StringBuilder(myNums.substring(0, myNums.length() - 1));

            // Every scanned id is written into one IN list, so all packages are marked in a single
            // statement, given status YOLDA and assigned to the current courier.
            String qry = "UPDATE POS_GECICI SET CIKIS_TARIHI=GETDATE(), POS_PAKET_DURUMU=" + YOLDA + ", PAKETCI=" + Genel.GARSON_ID + " WHERE ID IN(" + myNums + ")";

            // If saveRow reports failure, items and the label stay as they were and no remote
            // status is sent.
            boolean sonuc = new Datalayer().saveRow(qry);
            if (sonuc) {
                items.clear();
                String strResult = getString(R.string.okutulanPaketSayisi) + " : " + items.size();
                resultTextView.setText(strResult);
                // The same comma-joined string is passed on and split again per id.
                emexPaketStatusDegistir(myNums.toString(), YOLDA);
            }
        }
    }

    /**
     * Does nothing on an empty list. The dialog cannot be dismissed by touching outside, so the
     * user must pick Yes or No, and No does nothing.
     */
    public void kaydetLongClick(View v) {
        if (items.size() > 0) {
            AlertDialog.Builder ad = new AlertDialog.Builder(MainActivity.this);
            ad.setCancelable(false);
            ad.setTitle(getString(R.string.teslimBilgisiGonder));
            ad.setMessage(getString(R.string.teslimBilgisiGonderilsinMi) + "?");
            ad.setNegativeButton(getString(R.string.hayir), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                }
            });

            ad.setPositiveButton(getString(R.string.evet), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The list is joined when Yes is pressed, not when the dialog opens.
                    StringBuilder myNums = new StringBuilder();
                    for (String num : items) {
                        myNums.append(num).append(",");
                    }
                    myNums = new StringBuilder(myNums.substring(0, myNums.length() - 1));

                    // The PAKETCI condition limits the delivered status to packages assigned to
                    // the current courier. Ids belonging to another courier are left unchanged.
                    String qry = "UPDATE POS_GECICI SET POS_PAKET_DURUMU=" + PAKETCI_TESLIMATI_GERCEKLESTIRDI + " WHERE PAKETCI=" + Genel.GARSON_ID + " AND ID IN(" + myNums + ")";
                    boolean sonuc = new Datalayer().saveRow(qry);
                    if (sonuc) {
                        // The list is cleared on success whatever number of rows the statement
                        // actually changed.
                        items.clear();
                        resultTextView.setText(String.format(Locale.getDefault(), "%s : %d", getString(R.string.okutulanPaketSayisi), items.size()));
                        // The remote side receives TESLIM_EDILDI, while the row is set to
                        // PAKETCI_TESLIMATI_GERCEKLESTIRDI. These are two separate status codes.
                        emexPaketStatusDegistir(myNums.toString(), TESLIM_EDILDI);
                    }
                }
            });

            ad.show();
        }
    }

    private void emexPaketStatusDegistir(String myNums, int status) {
        // SqliteData.getString returns "" when AYARLAR has no row or the query fails, so in those
        // cases no remote update is sent.
        String emexFirmaKodu = SqliteData.getString("SELECT FIRMAKODU FROM AYARLAR");
        if (!emexFirmaKodu.equals("")) {
            // One task per id: "12,40" starts two tasks, each posting a single package.
            String[] fisIds = myNums.split(",");
            for (String fisId : fisIds) {
                new paketStatusBilgisiGonder(fisId, emexFirmaKodu, status).execute();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back button is intentionally ignored
    }

    /**
     * Sends one package's status to the remote service. Execution only queues a request on the one
     * Volley queue that all tasks share, so the background task always returns null and never
     * learns the outcome.
     */
    private class paketStatusBilgisiGonder extends AsyncTask<String, Void, Boolean> {
        /**
         * Local POS_GECICI row id, used to look up the EMEX_PAKET value when the request body is
         * built.
         */
        private final String fisId;
        /**
         * Inserted as a path segment of the request URL.
         */
        private final String firmaKodu;
        private final int status;

        paketStatusBilgisiGonder(String fisId, String firmaKodu, int status) {
            this.fisId = fisId;
            this.firmaKodu = firmaKodu;
            this.status = status;
        }

        @Override
        protected Boolean doInBackground(final String... args) {
            // The queue is built from the application context, so the static field does not hold
            // on to this activity.
            if (requestQueue == null)
                requestQueue = Volley.newRequestQueue(getApplicationContext());
            String url = "http://www.packhost.example/" + firmaKodu + "/Classes/Data/set_approve_basket_status_mobil.php";

            // Responses and errors are only logged. There is no retry, and the user is never told
            // about a failure.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d("Response", response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("Error.Response", error.toString());
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Volley calls getParams when it builds the request body on its own worker
                    // thread, so this lookup runs there and not in doInBackground. The Id
                    // parameter is this EMEX_PAKET value, not the scanned id.
                    String paketId = new Datalayer().getString("SELECT EMEX_PAKET as ID FROM POS_GECICI WHERE ID=" + fisId);

                    Map<String, String> parametreler = new HashMap<>();
                    parametreler.put("QrCode", Genel.emexPaketKodu);
                    parametreler.put("Id", paketId);
                    parametreler.put("Paketci", String.valueOf(Genel.GARSON_ID));
                    parametreler.put("Status", String.valueOf(status));
                    return parametreler;
                }
            };
            requestQueue.add(stringRequest);

            // The Boolean result is never used.
            return null;
        }
    }
}
