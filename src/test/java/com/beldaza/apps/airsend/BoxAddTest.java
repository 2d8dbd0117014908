/*
 * Drives the box-adding screens under Robolectric and checks what reaches the controller and the
 * shared preferences. Each test opens BoxAddDetailsActivity through open, with an add view's class
 * name as the "boxType" extra. It fills widgets with type, taps add, then reads the new box back
 * through ctrl.getBox and its properties, or through stored for values kept only in the preference
 * file. The capture tests first make the device hear a frame, then call capture, which waits for
 * the background listen before anything is asserted.
 */
package com.beldaza.apps.airsend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.beldaza.apps.airsend.box.ASSensors;
import com.beldaza.apps.airsend.box.MultiButtonRemote;
import com.beldaza.apps.airsend.box.OffOnRemote;
import com.beldaza.apps.airsend.box.ShutterRemote;
import com.beldaza.apps.airsend.controller.AndroidController;
import com.beldaza.apps.airsend.testsupport.AppTest;
import com.beldaza.apps.airsend.view.mobile.box.add.ASSensorsAddView;
import com.beldaza.apps.airsend.view.mobile.box.add.RemoteCaptureAddView;
import com.beldaza.apps.airsend.view.mobile.box.add.RemoteIdAddView;
import com.beldaza.apps.airsend.view.mobile.box.add.SwitchAddView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/** Adding boxes through BoxAddActivity and BoxAddDetailsActivity. */
public class BoxAddTest extends AppTest {

    /**
     * Passes the add view's fully qualified class name, the same extra the list screen sends, and
     * runs setup so the screen is created, started and resumed. The controller is returned rather
     * than the activity so a test can replay lifecycle steps, as the sensors test does with pause
     * and resume.
     */
    private ActivityController<BoxAddDetailsActivity> open(Class<?> addView) {
        Intent intent = new Intent(context, BoxAddDetailsActivity.class)
                .putExtra("boxType", addView.getName());
        return Robolectric.buildActivity(BoxAddDetailsActivity.class, intent).setup();
    }

    /**
     * Works for any TextView subclass, EditText included; the cast throws if the id names another
     * kind of view.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Setting text fires the view's text watchers as typing would, which is how the switch test
     * drives the rotary fields.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** What the store holds under the box's key (the keys that getProperties does not show). */
    private String stored(String box, String key) {
        Map<String, ?> all = context.getSharedPreferences(AndroidController.sharedPreferencesName,
                Context.MODE_PRIVATE).getAll();
        // Every entry of the app's private preference file is scanned. A key matches when it ends
        // with a backslash, the box name, a backslash and the key, so "Gate" and "device" match a
        // key ending in \Gate\device. If several keys match, whichever the map yields first wins.
        for (Map.Entry<String, ?> e : all.entrySet())
            if (e.getKey().endsWith("\\" + box + "\\" + key))
                return String.valueOf(e.getValue());
        // Null means no such key was written, which the remote-id test asserts for "rcode".
        return null;
    }

    /** Taps capture; PacketRead listens ~3 s, then the button is back with a message, or the naming step shows. */
    private static void capture(Activity a) {
        a.findViewById(R.id.capture).performClick();
        // Runs the click's queued main-thread work, so the screen is in its listening state before
        // polling starts.
        shadowOf(Looper.getMainLooper()).idle();
        // Done means either the capture button is visible again together with the message (a
        // failed listen), or it is hidden and add is visible (the naming step). 8000 ms leaves
        // room beyond the roughly three-second listen.
        waitFor("capture result", 8000, () -> a.findViewById(R.id.capture).getVisibility() == View.VISIBLE
                ? a.findViewById(R.id.msg).getVisibility() == View.VISIBLE
                : a.findViewById(R.id.add).getVisibility() == View.VISIBLE);
    }

    @Test
    public void listRowOpensTheDetailsOfItsAddView() {
        BoxAddActivity list = Robolectric.buildActivity(BoxAddActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.listBoxAvailable);
        // The list offers five kinds of box; the row at index 1 is the switch kind, labelled with
        // hez_desc.
        assertEquals(5, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals(list.getString(R.string.hez_desc),
                ((TextView) row.findViewById(R.id.nameView)).getText().toString());
        row.performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(BoxAddDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(SwitchAddView.class.getName(), next.getStringExtra("boxType"));
        // a box added there closes the list too
        shadowOf(list).receiveResult(next, Activity.RESULT_OK, null);
        assertTrue(list.isFinishing());
    }

    @Test
    public void captureAddsTheHeardRemote() {
        addDevice("Home", PASSWORD);
        BoxAddDetailsActivity a = open(RemoteCaptureAddView.class).get();
        // Nothing has been heard yet, so the listen ends with capture_no_data and the capture
        // button comes back.
        capture(a);
        assertEquals(a.getString(R.string.capture_no_data), text(a, R.id.msg));

        // The first three values come back below as the box's pid, addr and opt. The rolling-code
        // test shows the fourth kept as rcodeCaptured.
        device.hear(0x0320, 4660, 1, 0);
        busyWorker(1000);
        // A second capture on the same screen works after a failed one, and shows the protocol
        // name and the heard address.
        capture(a);
        assertEquals("EV1527 : 4660", text(a, R.id.captureInfos));
        // Position 0 of the remote type list is preselected, and adding with it gives an
        // OffOnRemote.
        assertEquals(0, ((Spinner) a.findViewById(R.id.remoteTypeList)).getSelectedItemPosition());
        type(a, R.id.name, "Gate");
        a.findViewById(R.id.add).performClick();
        assertTrue(a.isFinishing());
        assertTrue(ctrl.getBox("Gate") instanceof OffOnRemote);
        ContentValues v = ctrl.getBox("Gate").getProperties();
        assertEquals(0x0320, (int) v.getAsInteger("pid"));
        assertEquals(4660L, (long) v.getAsLong("addr"));
        assertEquals(1, (int) v.getAsInteger("opt"));
        assertEquals("Home", stored("Gate", "device"));
    }

    @Test
    public void captureOfARollingCodeRemoteGetsANewAddress() {
        addDevice("Home", PASSWORD);
        BoxAddDetailsActivity a = open(RemoteCaptureAddView.class).get();
        // The saved box gets its own address rather than the heard 0x123456.
        device.hear(0x3660, 0x123456, 5, 7);
        capture(a);
        // The info line shows a warning about copying in place of the address.
        assertEquals("RFY : " + a.getString(R.string.capture_no_control_copy), text(a, R.id.captureInfos));
        type(a, R.id.name, "Blind");
        a.findViewById(R.id.add).performClick();
        assertTrue(ctrl.getBox("Blind") instanceof ShutterRemote);
        ContentValues v = ctrl.getBox("Blind").getProperties();
        assertEquals(0x3660, (int) v.getAsInteger("pid"));
        long addr = v.getAsLong("addr");
        // The new address must satisfy 0 < addr < 16777216, that is 24 bits, and differ from the
        // captured one, which also lies in that range and so needs its own check.
        assertTrue(addr > 0 && addr < 1 << 24 && addr != 0x123456);
        assertEquals(5, (int) v.getAsInteger("opt"));
        // opt keeps the heard 5, while the counter is 2 and does not take the heard 7.
        assertEquals(2, (int) v.getAsInteger("counter"));
        // The heard address and the heard fourth value are kept in the store under addressCaptured
        // and rcodeCaptured.
        assertEquals("" + 0x123456, stored("Blind", "addressCaptured"));
        assertEquals("7", stored("Blind", "rcodeCaptured"));
    }

    @Test
    public void switchesGiveThePt2262Address() {
        addDevice("Home", PASSWORD);
        // Lamp is taken beforehand so that the first add below fails on the name.
        ctrl.addBox("Lamp", OffOnRemote.class.getName());
        BoxAddDetailsActivity a = open(SwitchAddView.class).get();
        // switches 1 and A on: bits 9 and 4, inverted and shifted by two
        ((ToggleButton) a.findViewById(R.id.tglbtn1)).setChecked(true);
        ((ToggleButton) a.findViewById(R.id.tglbtnA)).setChecked(true);
        // Bits 9 and 4 give 512 + 16 = 528; inverted within ten bits that is 1023 - 528 = 495, and
        // shifted left by two, 495 × 4 = 1980.
        assertEquals("1980", text(a, R.id.uniqueId));
        assertEquals("A", text(a, R.id.fieldRS1));
        assertEquals("2", text(a, R.id.fieldRS2));
        // the rotaries set the switches and the id: B and 3 are switches 2 and B, bits 8 and 3
        type(a, R.id.fieldRS1, "B");
        type(a, R.id.fieldRS2, "3");
        // Bits 8 and 3 give 256 + 8 = 264, then 1023 - 264 = 759, and 759 × 4 = 3036.
        assertEquals("3036", text(a, R.id.uniqueId));
        assertTrue(((ToggleButton) a.findViewById(R.id.tglbtn2)).isChecked());
        assertTrue(((ToggleButton) a.findViewById(R.id.tglbtnB)).isChecked());
        // Setting the rotaries replaces the earlier switches: switch 1 is cleared rather than
        // kept.
        assertFalse(((ToggleButton) a.findViewById(R.id.tglbtn1)).isChecked());

        type(a, R.id.name, "Lamp");
        a.findViewById(R.id.add).performClick();
        // the screen is built again with the error, the name and the id kept
        assertEquals(a.getString(R.string.errorNameExists), text(a, R.id.msg));
        assertEquals("Lamp", text(a, R.id.name));
        assertEquals("3036", text(a, R.id.uniqueId));
        type(a, R.id.name, "Porch");
        a.findViewById(R.id.add).performClick();
        assertTrue(a.isFinishing());
        assertTrue(ctrl.getBox("Porch") instanceof OffOnRemote);
        ContentValues v = ctrl.getBox("Porch").getProperties();
        // The switch kind saves with pid 0x0328, unlike the 0x0320 of the other remotes here, and
        // its address is the displayed id.
        assertEquals(0x0328, (int) v.getAsInteger("pid"));
        assertEquals(3036L, (long) v.getAsLong("addr"));
    }

    @Test
    public void protocolAndIdGiveTheDefaultRemote() {
        addDevice("Home", PASSWORD);
        BoxAddDetailsActivity a = open(RemoteIdAddView.class).get();
        // This id belongs to the protocol preselected in protosList, before any choice.
        String rfyAddress = text(a, R.id.uniqueId);
        ((Spinner) a.findViewById(R.id.protosList)).setSelection(2); // EV1527
        // The selection listener runs through the main looper, so the looper is idled before the
        // new id is read.
        shadowOf(Looper.getMainLooper()).idle();
        String id = text(a, R.id.uniqueId);
        assertNotEquals(rfyAddress, id);
        // The id generated for the chosen protocol differs from the previous one and satisfies 0 <
        // id < 1048576, that is 20 bits.
        assertTrue(Long.parseLong(id) > 0 && Long.parseLong(id) < 1 << 20);
        // Choosing the protocol also preselects position 2 of remoteList.
        assertEquals(2, ((Spinner) a.findViewById(R.id.remoteList)).getSelectedItemPosition());
        // an add error brings the form back with the protocol and id chosen
        a.findViewById(R.id.add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.errorNameInvalid), text(a, R.id.msg));
        assertEquals(2, ((Spinner) a.findViewById(R.id.protosList)).getSelectedItemPosition());
        assertEquals(id, text(a, R.id.uniqueId));
        ((Spinner) a.findViewById(R.id.remoteList)).setSelection(2);
        type(a, R.id.name, "Bell");
        // An empty id is refused with errorIdInvalid even though the name is now valid, and the
        // screen stays open.
        type(a, R.id.uniqueId, "");
        a.findViewById(R.id.add).performClick();
        assertEquals(a.getString(R.string.errorIdInvalid), text(a, R.id.msg));
        assertFalse(a.isFinishing());
        type(a, R.id.uniqueId, id);
        a.findViewById(R.id.add).performClick();
        assertTrue(a.isFinishing());
        assertTrue(ctrl.getBox("Bell") instanceof MultiButtonRemote);
        ContentValues v = ctrl.getBox("Bell").getProperties();
        assertEquals(0x0320, (int) v.getAsInteger("pid"));
        assertEquals(Long.parseLong(id), (long) v.getAsLong("addr"));
        // A remote added by protocol and id writes no rcode key.
        assertNull(stored("Bell", "rcode"));
    }

    @Test
    public void sensorsBoxNeedsADevice() {
        // The controller is kept so that the screen can be paused and resumed once a device
        // exists.
        ActivityController<BoxAddDetailsActivity> c = open(ASSensorsAddView.class);
        BoxAddDetailsActivity a = c.get();
        type(a, R.id.name, "Weather");
        a.findViewById(R.id.add).performClick();
        // With no device, the sensors box is refused and no box is created. The null check covers
        // a controller that returns null rather than an empty array.
        assertEquals(a.getString(R.string.errorNoASDevice), text(a, R.id.msg));
        assertEquals(0, ctrl.getBoxListName() == null ? 0 : ctrl.getBoxListName().length);

        addDevice("Home", PASSWORD);
        // Replays the screen's lifecycle after the device was added, before the second attempt.
        c.pause().resume();
        type(a, R.id.name, "Weather");
        a.findViewById(R.id.add).performClick();
        assertTrue(a.isFinishing());
        assertTrue(ctrl.getBox("Weather") instanceof ASSensors);
        // The new sensors box is tied to Home, the only device.
        assertEquals("Home", stored("Weather", "device"));
    }
}
