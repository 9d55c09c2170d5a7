/*
 * One Robolectric test that builds MainActivity through resume and checks what is visible at
 * start: two tabs with their titles, page 0 selected, and the recorder page's status text and mic
 * control on screen.
 */
package com.ixvoza.bluetoothvoiceRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsBothTabsAndTheRecorder() {
        // Granted before the activity is built so the recorder page's RECORD_AUDIO check passes on
        // its first run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Recorder", tabs.getTabAt(0).getText());
        assertEquals("Recordings", tabs.getTabAt(1).getText());
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        TextView status = activity.findViewById(R.id.txt_bluetooth_status);
        assertTrue(status.isShown());
        // The Bluetooth adapter is not enabled in this test, so the status starts with the OFF
        // text.
        assertTrue(status.getText().toString().startsWith("Bluetooth is OFF"));
        assertTrue(activity.findViewById(R.id.lotti_mic).getVisibility() == View.VISIBLE);
    }
}
