/*
 * Robolectric tests drive MainActivity through its lifecycle, simulated barcode broadcasts, key
 * presses and touch swipes, then check the list adapter, the broadcasts the activity sent, toasts
 * and a log file. setUp builds a fresh resumed activity for each test, so every test starts with
 * an empty list and a claim broadcast already recorded. scan sends a data broadcast and then
 * drains the main looper so the receiver has run before any assertion. lastSent reads the newest
 * recorded broadcast and requires it to be addressed to the service package.
 */
package jp.co.miralia.android.mgbarcodesample_dolphin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Package that lastSent requires every recorded scanner-control broadcast to target.
     */
    private static final String DCS = "com.intermec.datacollectionservice";
    /**
     * Prefix joined with suffixes below to build the action and extra names the tests compare
     * against.
     */
    private static final String AIDC = "com.honeywell.aidc.";
    /**
     * Action the activity asks the service to use for scan results; scan() broadcasts it directly
     * to simulate a read.
     */
    private static final String BARCODE_DATA = "com.honeywell.sample.action.BARCODE_DATA";

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setup() runs create, start and resume, so the claim broadcast exists before any test
        // body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.listView);
    }

    private void scan(int version, String data) {
        app.sendBroadcast(new Intent(BARCODE_DATA).putExtra("version", version).putExtra("data", data));
        // Broadcast delivery is queued on the main looper; without idling, rows would be counted
        // before the receiver ran.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastSent() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws if nothing was sent, so call it only after an action that broadcasts.
        Intent intent = sent.get(sent.size() - 1);
        assertEquals(DCS, intent.getPackage());
        return intent;
    }

    private String cell(int row, int id) {
        // Passing no convertView inflates a fresh row, so cells can be read without the ListView
        // having laid out any children.
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private int rows() {
        // A null adapter means nothing has been scanned yet and counts as zero rows.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private void swipe(float dx) {
        View title = activity.findViewById(R.id.title);
        long t = SystemClock.uptimeMillis();
        title.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Only the horizontal distance dx separates down from up; the swipe test shows 50 does not
        // reset and 51 does.
        title.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10 + dx, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensEmptyAndClaimsScannerOnResume() {
        assertNotNull(activity.getSupportActionBar());
        assertTrue(activity.findViewById(R.id.title).isShown());
        assertEquals(0, rows());

        Intent claim = lastSent();
        assertEquals(AIDC + "action.ACTION_CLAIM_SCANNER", claim.getAction());
        assertEquals("dcs.scanner.imager", claim.getStringExtra(AIDC + "extra.EXTRA_SCANNER"));
        assertEquals("MyProfile1", claim.getStringExtra(AIDC + "extra.EXTRA_PROFILE"));
        Bundle properties = claim.getBundleExtra(AIDC + "extra.EXTRA_PROPERTIES");
        assertTrue(properties.getBoolean("DPR_DATA_INTENT"));
        assertEquals(BARCODE_DATA, properties.getString("DPR_DATA_INTENT_ACTION"));
    }

    @Test
    public void pauseReleasesScannerAndStopsListening() {
        controller.pause();
        assertEquals(AIDC + "action.ACTION_RELEASE_SCANNER", lastSent().getAction());
        // Pausing must unregister the receiver, so this scan is not listed.
        scan(1, "AFTER");
        assertEquals(0, rows());
    }

    @Test
    public void scansAreListedNumberedDatedAndEachIsLogged() throws Exception {
        scan(1, "4901234567894");
        scan(1, "ABC-123");
        // Empty data and, on the next line, version 0 are both dropped: not listed and not logged.
        scan(1, "");
        scan(0, "IGNORED");

        assertEquals(2, rows());
        // Selection follows the newest row, here index 1.
        assertEquals(1, list.getSelectedItemPosition());
        assertEquals("1", cell(0, R.id.txtNo));
        assertEquals("4901234567894", cell(0, R.id.txtData));
        assertEquals("2", cell(1, R.id.txtNo));
        assertEquals("ABC-123", cell(1, R.id.txtData));
        assertTrue(cell(1, R.id.txtDate).matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}"));

        File log = new File(app.getExternalFilesDir(Environment.DIRECTORY_DCIM), "Barcodescan_Log.txt");
        // The log gets one newline-terminated line per accepted scan, in arrival order.
        assertEquals("4901234567894\nABC-123\n", new String(Files.readAllBytes(log.toPath()), "UTF-8"));
    }

    @Test
    public void volumeKeysTriggerScannerAndAreConsumed() {
        String extraScan = AIDC + "extra.EXTRA_SCAN";
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(AIDC + "action.ACTION_CONTROL_SCANNER", lastSent().getAction());
        assertTrue(lastSent().getBooleanExtra(extraScan, false));

        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(AIDC + "action.ACTION_CONTROL_SCANNER", lastSent().getAction());
        // Volume down sends the same control action with the scan flag false; the default true
        // proves the extra is present.
        assertFalse(lastSent().getBooleanExtra(extraScan, true));

        int sent = shadowOf(app).getBroadcastIntents().size();
        // Other keys are not consumed and send no broadcast.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void swipeRightOverTitleClearsListAndCount() {
        scan(1, "A");
        scan(1, "B");
        swipe(50);
        assertEquals(2, rows());

        swipe(51);
        assertEquals(0, rows());
        assertEquals("データをリセットしました", ShadowToast.getTextOfLatestToast());
        scan(1, "C");
        // After a reset the row numbering restarts at 1.
        assertEquals("1", cell(0, R.id.txtNo));
    }
}
