/*
 * Drives the screen that registers a device. fill types the name, address and password, validate
 * submits them, and the outcome is read from the controller, the activity result or the latest
 * toast. A valid device also gets a sensors box under the same name. The QR scan path fills the
 * same fields from a scanner result.
 */
package com.beldaza.apps.airsend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.beldaza.apps.airsend.box.ASSensors;
import com.beldaza.apps.airsend.box.Box;
import com.beldaza.apps.airsend.testsupport.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class DeviceAddActivityTest extends AppTest {

    /**
     * Creates and resumes a fresh add screen; it needs no extras.
     */
    private DeviceAddActivity open() {
        return Robolectric.buildActivity(DeviceAddActivity.class).setup().get();
    }

    private void fill(Activity a, String name, String ip, String password) {
        ((EditText) a.findViewById(R.id.name)).setText(name);
        ((EditText) a.findViewById(R.id.lbLocalIP)).setText(ip);
        ((EditText) a.findViewById(R.id.lbPassword)).setText(password);
    }

    /**
     * Reads an EditText as a string; used after a scan fills the fields.
     */
    private String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    @Test
    public void addsDeviceWithItsSensorsBox() {
        DeviceAddActivity a = open();
        fill(a, "Home", "127.0.0.1", PASSWORD);
        a.findViewById(R.id.validate).performClick();

        assertTrue(a.isFinishing());
        // The caller learns the new device's name from the result intent.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Home", shadowOf(a).getResultIntent().getStringExtra("name"));
        assertEquals("127.0.0.1", ctrl.getDevice("Home").getIp());
        // Adding a device creates an ASSensors box under the device's name.
        Box sensors = ctrl.getBox("Home");
        assertTrue(sensors instanceof ASSensors);
        // The controller is resumed before the box is asked to read. The reading does not arrive
        // at once, hence the wait.
        ctrl.resume("test");
        sensors.action(1);
        waitFor("temperature", 5000, () -> "21.0°C".equals(sensors.value(1)));
    }

    @Test
    public void refusesTakenOrEmptyNameAndBadIp() {
        addDevice("Home", PASSWORD);
        DeviceAddActivity a = open();
        fill(a, "Home", "127.0.0.2", PASSWORD);
        a.findViewById(R.id.validate).performClick();
        // Each refusal is a toast, checked in turn: name taken, empty name, then an address with
        // an octet above 255.
        assertEquals(a.getString(R.string.errorNameExists), ShadowToast.getTextOfLatestToast());
        fill(a, "", "127.0.0.2", PASSWORD);
        a.findViewById(R.id.validate).performClick();
        assertEquals(a.getString(R.string.errorNameInvalid), ShadowToast.getTextOfLatestToast());
        fill(a, "Other", "127.0.0.256", PASSWORD);
        a.findViewById(R.id.validate).performClick();
        assertEquals(a.getString(R.string.errorIPInvalid), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // None of the refused attempts added a device or its sensors box.
        assertEquals(1, ctrl.getDeviceListName().length);
        assertNull(ctrl.getBox("Other"));

        // An IPv6 address (typed with a space) is bracketed into the locator and stored bare.
        fill(a, "Six", "fe80::1 ", PASSWORD);
        a.findViewById(R.id.validate).performClick();
        assertTrue(a.isFinishing());
        assertEquals("fe80::1", ctrl.getDevice("Six").getIp());
    }

    @Test
    public void scannedQrCodeFillsTheFields() {
        DeviceAddActivity a = open();
        a.findViewById(R.id.scan).performClick();
        // Tapping scan starts the scanner for a result rather than as a plain activity.
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "http://example.com/hello"));
        // A QR text without the expected form is refused with errorScan.
        assertEquals(a.getString(R.string.errorScan), ShadowToast.getTextOfLatestToast());
        Intent data = new Intent().putExtra("SCAN_RESULT", "sp://PW@127.0.0.1?timeout=9000&gw=y");
        // The accepted text carries the password before the @ and the address after it. The name
        // is not in it; the screen generates one.
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, data);

        assertEquals("AirSend_000001", text(a, R.id.name));
        assertEquals("127.0.0.1", text(a, R.id.lbLocalIP));
        assertEquals("PW", text(a, R.id.lbPassword));
        // okScan confirms the fill, and validate then stores the scanned password with the device.
        assertEquals(a.getString(R.string.okScan), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.validate).performClick();
        assertEquals("PW", ctrl.getDevice("AirSend_000001").getPassword());
    }
}
