/*
 * Checks that a sensors box row on the main screen first shows a password error with placeholder
 * values, then shows temperature and light once the box accepts the app's password and the row is
 * tapped. Each wait polls the row's views for at most five seconds.
 */
package com.beldaza.apps.airsend.view.mobile.box;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beldaza.apps.airsend.MainActivity;
import com.beldaza.apps.airsend.R;
import com.beldaza.apps.airsend.testsupport.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import device.DeviceStandIn;

/** The sensors row on the main screen. */
public class SensorsViewTest extends AppTest {

    @Test
    public void tapReadsTheSensorsAfterAPasswordError() throws Exception {
        addDevice("Home", "other");
        addBox("Home", "ASSensors", "device", "Home");
        ListView list = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.boxList);
        View row = list.getAdapter().getView(0, null, list);
        TextView error = row.findViewById(R.id.errorMsg), temp = row.findViewById(R.id.temp),
                light = row.findViewById(R.id.light);

        // the main screen reads the box on resume: the device refuses the password
        waitFor("password error", 5000, () -> error.getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.errorPassword), error.getText().toString());
        // While the read fails, the temperature keeps its "--" placeholder.
        assertEquals("--", temp.getText().toString());

        // the box now has the password the app holds; a tap reads it
        device.stop();
        // Starting on the same port stops and replaces the running box. The readings are set here:
        // 294.15 K less 273.15 gives the 21.0°C awaited below, and 321 is the lux.
        device = DeviceStandIn.start(DeviceStandIn.port(), "other", 294.15, 321);
        long t = SystemClock.uptimeMillis();
        // Only a down event is dispatched, at the row's origin, with equal down and event times.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitFor("values", 5000, () -> temp.getText().toString().equals("21.0°C"));
        assertEquals("321 lux", light.getText().toString().trim());
        assertEquals(View.GONE, error.getVisibility());
    }
}
