package com.beldaza.apps.airsend.view.mobile.box;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.beldaza.apps.airsend.MainActivity;
import com.beldaza.apps.airsend.R;
import com.beldaza.apps.airsend.testsupport.AppTest;
import com.beldaza.rf.Packet;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import device.DeviceStandIn.Rf;

/** The remotes' rows on the main screen, pressed as the user does. */
public class RemoteViewsTest extends AppTest {
    private static final int ADDR = 4660;

    /** Stores one box on device "Home" and returns its row on the main screen. */
    private View row(String type, int protoId, String rcode, String command) {
        addDevice("Home", PASSWORD);
        addBox("Box", type, "device", "Home", "protoId", "" + protoId, "address", "" + ADDR, "rcode", rcode,
                "command", command);
        // setup runs the activity through its lifecycle; the single stored box is at adapter
        // position 0.
        ListView list = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.boxList);
        return list.getAdapter().getView(0, null, list);
    }

    /** Touches the button for ms (TouchAction times the press on the wall clock), then waits for the done state. */
    private void press(View row, View button, long ms) throws InterruptedException {
        // The count before the press lets the wait see a transmission made by this press.
        int sent = device.transmitted().size();
        long t = SystemClock.uptimeMillis();
        // The event times are uptime based, but the press length comes from the sleep between down
        // and up, since TouchAction measures it on the wall clock.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Thread.sleep(ms);
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor("transmission", 5000, () -> device.transmitted().size() > sent);
        TextView updated = row.findViewById(R.id.updated);
        // The button is enabled again and the update age shown once the task has finished.
        waitFor("done state", 5000, () -> button.isEnabled() && updated.getVisibility() == View.VISIBLE);
        assertEquals("<1m", updated.getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.errorMsg).getVisibility());
    }

    private static int drawn(View button) {
        // The shadow gives the resource id the drawable was made from, which tells the selected
        // image from the plain one.
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void offOnShortAndLongPress() throws Exception {
        View row = row("OffOnRemote", Packet.Protocol_EV1527, null, null);
        View off = row.findViewById(R.id.btnOff), on = row.findViewById(R.id.btnOn);
        press(row, off, 0);
        assertEquals(R.drawable.lightbulb_off_selected, drawn(off));
        press(row, on, 900);
        assertEquals(R.drawable.lightbulb_on_selected, drawn(on));
        // Pressing on turns the off button back to its plain image.
        assertEquals(R.drawable.lightbulb_off, drawn(off));
        assertEquals(List.of(new Rf(Packet.Protocol_EV1527, ADDR, Packet.Command_OFF, 0, 0),
                new Rf(Packet.Protocol_EV1527, ADDR, Packet.Command_ON, 0, 4)), device.transmitted());
    }

    @Test
    public void shutterButtonsAdvanceTheRollingCounter() throws Exception {
        // rcode 7 is the first rolling counter, so the four presses send 7, 8, 9 and 10, and the
        // box stores 11 as the next one.
        View row = row("ShutterRemote", Packet.Protocol_RFY, "7", null);
        // The row's expanded part is opened before its further buttons are pressed.
        row.findViewById(R.id.expand).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.expandView).getVisibility());
        press(row, row.findViewById(R.id.btnProg), 0);
        press(row, row.findViewById(R.id.btnDown), 900);
        assertEquals(R.drawable.home_minus_selected, drawn(row.findViewById(R.id.btnDown)));
        press(row, row.findViewById(R.id.btnUp), 0);
        press(row, row.findViewById(R.id.btnStop), 900);
        assertEquals(List.of(new Rf(Packet.Protocol_RFY, ADDR, Packet.Command_PROG, 7, 0),
                new Rf(Packet.Protocol_RFY, ADDR, Packet.Command_DOWN, 8, 4),
                new Rf(Packet.Protocol_RFY, ADDR, Packet.Command_UP, 9, 0),
                new Rf(Packet.Protocol_RFY, ADDR, Packet.Command_STOP, 10, 4)), device.transmitted());
        assertEquals(11, (int) ctrl.getBox("Box").getProperties().getAsInteger("counter"));
    }

    @Test
    public void multiButtonSendsTheBoxCommand() throws Exception {
        // The stored command 17 is sent unchanged by both presses, the short and long ones
        // differing only in the last field.
        View row = row("MultiButtonRemote", Packet.Protocol_EV1527, null, "17");
        // The first button of the first panel.
        View button = ((ViewGroup) row.findViewById(R.id.btnpanel0)).getChildAt(0);
        press(row, button, 0);
        press(row, button, 900);
        assertEquals(List.of(new Rf(Packet.Protocol_EV1527, ADDR, 17, 0, 0),
                new Rf(Packet.Protocol_EV1527, ADDR, 17, 0, 4)), device.transmitted());
    }
}
