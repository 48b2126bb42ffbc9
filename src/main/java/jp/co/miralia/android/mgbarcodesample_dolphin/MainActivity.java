/*
 * Shows barcodes read by the device's data collection service as numbered, timestamped rows in a
 * list, and appends each one to a log file. onResume registers the receiver and claims the
 * scanner, and onPause undoes both, so the pair must stay balanced. The claim asks the service to
 * deliver results as ACTION_BARCODE_DATA broadcasts, which the receiver filters on. The volume
 * keys start or stop a scan. The count field and the data list are shared by the receiver and by
 * the swipe-to-reset gesture on the title image.
 */
package jp.co.miralia.android.mgbarcodesample_dolphin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MainActivity extends AppCompatActivity {
    /**
     * Number of rows currently in the list; it supplies each new row's number and the scroll
     * position, and goes back to 0 whenever the list is cleared.
     */
    private int count;
    private ArrayList<HashMap<String, String>> data;
    private ImageView imageView;

    private ListView list;
    /**
     * Raw touch-down position on the title image; only nX is read when the finger lifts.
     */
    private int nX, nY;

    /**
     * Used both as the receiver's filter and as the action the service is told to send results
     * with, so the two always match.
     */
    private static final String ACTION_BARCODE_DATA     = "com.honeywell.sample.action.BARCODE_DATA";
    private static final String ACTION_CLAIM_SCANNER    = "com.honeywell.aidc.action.ACTION_CLAIM_SCANNER";
    private static final String ACTION_RELEASE_SCANNER  = "com.honeywell.aidc.action.ACTION_RELEASE_SCANNER";
    private static final String ACTION_CONTROL_SCANNER  = "com.honeywell.aidc.action.ACTION_CONTROL_SCANNER";

    private static final String EXTRA_SCANNER           = "com.honeywell.aidc.extra.EXTRA_SCANNER";
    private static final String EXTRA_PROFILE           = "com.honeywell.aidc.extra.EXTRA_PROFILE";
    private static final String EXTRA_PROPERTIES        = "com.honeywell.aidc.extra.EXTRA_PROPERTIES";
    private static final String EXTRA_SCAN              = "com.honeywell.aidc.extra.EXTRA_SCAN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        imageView = findViewById(R.id.title);
        list    = findViewById(R.id.listView);
        count  = 0;
        data   = new ArrayList<HashMap<String, String>>();
        imageView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch (View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    // Returning true on ACTION_DOWN is what lets this listener receive the
                    // matching ACTION_UP.
                    nX = (int) event.getRawX();
                    nY = (int) (event.getRawY() - location[1]);
                    return true;
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    int nDX = ((int)event.getRawX()) - nX;
                    // Only a rightward swipe of more than 50 pixels resets: going down at x 100
                    // and up at x 180 gives 80 and clears the list, while a tap or a leftward
                    // swipe does nothing.
                    if (nDX > 50) {
                        // Reset Data
                        data.clear();
                        count = 0;
                        // Binds a fresh adapter to the now empty list so the cleared rows
                        // disappear; the log file is left untouched.
                        SimpleAdapter adapter = new SimpleAdapter(
                                MainActivity.this, data, R.layout.list_data,
                                new String[] {"no", "data", "date"},
                                new int[] {R.id.txtNo, R.id.txtData, R.id.txtDate});
                        list.setAdapter(adapter);
                        list.setSelection(count);
                        Toast.makeText(MainActivity.this,"データをリセットしました", Toast.LENGTH_LONG).show();
                    }
                }
                return false;
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent (KeyEvent event){
        // Set only for volume-key presses, so those presses are consumed and do not change the
        // volume; every other event, including key releases, goes to the default handling.
        boolean bUpDown = false;
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_VOLUME_UP: {
                        bUpDown = true;
                        // Volume up sends scan=true to start the trigger, and volume down sends
                        // scan=false to stop it.
                        controlScanner(true); // Trigger
                        break;
                    }
                    case KeyEvent.KEYCODE_VOLUME_DOWN: {
                        bUpDown = true;
                        controlScanner(false); // Trigger
                        break;
                    }
                }
                break;
            case KeyEvent.ACTION_UP:
                break;
        }
        return bUpDown || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scans arrive only while the activity is resumed; results sent while it is paused are not
        // received.
        registerReceiver (barcodeDataReceiver, new IntentFilter(ACTION_BARCODE_DATA));
        claimScanner();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver (barcodeDataReceiver);
        releaseScanner();
    }
    private BroadcastReceiver barcodeDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (ACTION_BARCODE_DATA.equals(intent.getAction())) {
                // A missing version reads as 0, and such broadcasts are ignored.
                int version = intent.getIntExtra("version", 0) ;
                if (version >= 1) {
                    String lstrBarcodeData = intent.getStringExtra("data");
                    // An empty result adds no row, so count is not incremented.
                    if (!lstrBarcodeData.equals("")) {
                        count++;
                        Date date = new Date();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        String txtDate = sdf.format(date);
                        HashMap<String, String> map = new HashMap<String, String>();
                        // On the third scan, count becomes 3, the row shows "3", and
                        // setSelection(2) scrolls to that new last row at index 2.
                        map.put("no"  , ""+ count);
                        map.put("data", lstrBarcodeData);
                        map.put("date", txtDate);
                        data.add(map);
                        // A new adapter is built over the whole list for each scan instead of
                        // notifying the existing one.
                        SimpleAdapter adapter = new SimpleAdapter(
                                context, data, R.layout.list_data,
                                new String[] {"no", "data", "date"},
                                new int[] {R.id.txtNo, R.id.txtData, R.id.txtDate});
                        list.setAdapter(adapter);
                        list.setSelection(count - 1);
                        saveLog(lstrBarcodeData);
                    }
                }
            }
        }
    };
    private void claimScanner() {
        Intent lobjIntent;
        Bundle lobjBundle = new Bundle();
        // These properties switch on intent delivery and name the action the results are broadcast
        // with.
        lobjBundle.putBoolean("DPR_DATA_INTENT", true);
        lobjBundle.putString("DPR_DATA_INTENT_ACTION", ACTION_BARCODE_DATA);
        lobjIntent = new Intent(ACTION_CLAIM_SCANNER).setPackage("com.intermec.datacollectionservice");
        // Selects the imager and the service-side profile to run with while this app holds the
        // claim.
        lobjIntent.putExtra(EXTRA_SCANNER, "dcs.scanner.imager");
        lobjIntent.putExtra(EXTRA_PROFILE, "MyProfile1");
        lobjIntent.putExtra(EXTRA_PROPERTIES, lobjBundle);
        sendBroadcast(lobjIntent);

    }

    private void releaseScanner() {
        Intent lobjIntent;
        lobjIntent = new Intent(ACTION_RELEASE_SCANNER).setPackage("com.intermec.datacollectionservice");
        sendBroadcast(lobjIntent);
    }
    private void controlScanner(boolean scan) {
        Intent lobjIntent;
        lobjIntent = new Intent(ACTION_CONTROL_SCANNER).setPackage("com.intermec.datacollectionservice");
        lobjIntent.putExtra(EXTRA_SCAN, scan);
        sendBroadcast(lobjIntent);
    }

    private void saveLog(String data) {
        // Writes to the app-specific external DCIM directory, opened in append mode so earlier
        // entries remain. Only the raw barcode text is written, without row number or date. An I/O
        // failure is printed and does not affect the row already shown.
        File root = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DCIM);
        File file = new File(root, "Barcodescan_Log.txt");
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(data + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
