package jp.co.miralia.android.mgbarcodesample_dolphin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String DCS = "com.intermec.datacollectionservice";
    private static final String AIDC = "com.honeywell.aidc.";
    private static final String BARCODE_DATA = "com.honeywell.sample.action.BARCODE_DATA";

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.listView);
    }

    private Intent lastSent() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent intent = sent.get(sent.size() - 1);
        assertEquals(DCS, intent.getPackage());
        return intent;
    }

    private int rows() {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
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
}
