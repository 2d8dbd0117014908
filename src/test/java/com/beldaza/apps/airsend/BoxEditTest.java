/*
 * Exercises the edit screen of an existing box, opened through edit with the box name as the
 * "name" extra and saved through the save menu item. The tests check that refused saves keep the
 * screen open with a message, and that deleting asks for confirmation. They also check that the
 * programming button and the shared option of a rolling-code remote reach the device even when the
 * worker is busy at the time of the click.
 */
package com.beldaza.apps.airsend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldaza.apps.airsend.testsupport.AppTest;
import com.beldaza.rf.Packet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Set;

import device.DeviceStandIn.Rf;

/** The edit screen of a box. */
public class BoxEditTest extends AppTest {

    /**
     * Builds, creates and resumes the edit screen for the named box and returns the activity.
     */
    private BoxEditDetailsActivity edit(String name) {
        return Robolectric.buildActivity(BoxEditDetailsActivity.class,
                new Intent(context, BoxEditDetailsActivity.class).putExtra("name", name)).setup().get();
    }

    /**
     * Saving is a menu action, so it is played by clicking the menu item through the shadow rather
     * than tapping a view.
     */
    private void save(BoxEditDetailsActivity a) {
        shadowOf(a).clickMenuItem(R.id.action_save);
    }

    @Test
    public void renameAndMove() {
        addDevice("Home", PASSWORD);
        addDevice("Office", PASSWORD);
        // Both boxes share device, protocol and address, so renaming Blind to Door can fail only
        // on the name.
        addBox("Blind", "ShutterRemote", "device", "Home", "protoId", "" + Packet.Protocol_RFY, "address", "4660");
        addBox("Door", "ShutterRemote", "device", "Home", "protoId", "" + Packet.Protocol_RFY, "address", "4660");
        BoxEditDetailsActivity a = edit("Blind");
        TextView name = a.findViewById(R.id.name), msg = a.findViewById(R.id.msg);
        name.setText("Door");
        save(a);
        assertEquals(a.getString(R.string.errorNameExists), msg.getText().toString());
        name.setText("");
        save(a);
        // An empty name is refused with a different message.
        assertEquals(a.getString(R.string.errorNameInvalid), msg.getText().toString());
        assertFalse(a.isFinishing());

        name.setText("Kitchen");
        ((Spinner) a.findViewById(R.id.devicesList)).setSelection(1);
        // Position 1 of the device list is Office, as the assertion below shows, so this save both
        // renames and moves the box.
        save(a);
        assertTrue(a.isFinishing());
        // Set.of throws on duplicate elements, so this also fails if the list holds a name twice.
        assertEquals(Set.of("Door", "Kitchen"), Set.of(ctrl.getBoxListName()));
        assertEquals("Office", ctrl.getBox("Kitchen").getProperties().getAsString("device"));
    }

    @Test
    public void deleteAfterConfirming() {
        addDevice("Home", PASSWORD);
        addBox("Blind", "ShutterRemote", "device", "Home", "protoId", "" + Packet.Protocol_RFY, "address", "4660");
        BoxEditDetailsActivity a = edit("Blind");
        shadowOf(a).clickMenuItem(R.id.action_delete);
        // Cancel leaves the box in place.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ctrl.getBoxList().length);
        shadowOf(a).clickMenuItem(R.id.action_delete);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.deleteAlert), shadowOf(dialog).getMessage().toString());
        // Confirming removes the box and closes the screen, once the main looper has run the
        // queued work.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ctrl.getBoxList().length);
        assertTrue(a.isFinishing());
    }

    @Test
    public void programThenShareTheCounter() {
        addDevice("Home", PASSWORD);
        addBox("Blind", "ShutterRemote", "device", "Home", "protoId", "" + Packet.Protocol_RFY, "address", "4660",
                "rcode", "5");
        BoxEditDetailsActivity a = edit("Blind");
        // The counter field shows the box's stored rcode.
        assertEquals("5", ((TextView) a.findViewById(R.id.protocolCounter)).getText().toString());

        View prog = a.findViewById(R.id.remoteProg);
        // sent once the worker is free: the click neither blocks nor gives up on it
        busyWorker(1000);
        prog.performClick();
        waitFor("prog", 5000, () -> device.transmitted().size() == 1);
        // The programming frame carries the box's protocol and address, the PROG command and the
        // current counter, 5.
        assertEquals(new Rf(Packet.Protocol_RFY, 4660, Packet.Command_PROG, 5, 0), device.transmitted().get(0));
        // The button stays disabled after the frame is sent.
        assertFalse(prog.isEnabled());

        CheckBox shared = a.findViewById(R.id.shared);
        assertEquals(View.VISIBLE, shared.getVisibility());
        shared.setChecked(true);
        ((TextView) a.findViewById(R.id.name)).setText("Shutter");
        busyWorker(1000);
        // Saving with shared checked renames the box and, once the worker is free, sets
        // counterType to 2.
        save(a);
        waitFor("counter type 2", 5000,
                () -> Integer.valueOf(2).equals(ctrl.getBox("Shutter").getProperties().getAsInteger("counterType")));
        // The device's store then holds one entry, with command 0 and counter 6, one above the 5
        // used for programming.
        assertEquals(List.of(new Rf(Packet.Protocol_RFY, 4660, 0, 6, 0)), device.store());

        // shared for good: the box reopens checked, and the user cannot take it back
        shared = edit("Shutter").findViewById(R.id.shared);
        assertTrue(shared.isChecked());
        assertFalse(shared.isEnabled());
    }
}
