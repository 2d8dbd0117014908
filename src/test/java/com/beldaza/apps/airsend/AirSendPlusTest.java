/*
 * Robolectric tests of the AirSend+ features against asp, a shared store of units reached at
 * 127.0.0.1. asp is cleared before each test, so no unit carries over. unit() puts units in and
 * standInUnit() reads them back as one string, so a single assertion checks type, pid, addr, opt
 * and counter. The tests cover listing and adding units on the add screen, attaching and detaching
 * a box's unit on the edit screen, counters synchronised in both directions, and registering a
 * captured remote. The screens work in the background, so each check waits with waitFor and a
 * timeout.
 */
package com.beldaza.apps.airsend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beldaza.apps.airsend.box.Box;
import com.beldaza.apps.airsend.box.ShutterRemote;
import com.beldaza.apps.airsend.testsupport.AppTest;
import com.beldaza.apps.airsend.view.mobile.box.add.AspAddView;
import com.beldaza.apps.airsend.view.mobile.box.add.RemoteCaptureAddView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

import airsendplus.AirSendPlusStandIn;

public class AirSendPlusTest extends AppTest {
    private static final String IP = "127.0.0.1";
    private AirSendPlusStandIn asp;

    @Before
    public void setUpAirSendPlus() throws Exception {
        asp = AirSendPlusStandIn.shared();
        asp.clear();
        // Every test starts with a device named Home, stored with PASSWORD.
        addDevice("Home", PASSWORD);
    }

    private void unit(String name, int type, int pid, long addr, Integer counter) {
        // Map.of rejects null values, so counter is put in afterwards, which allows null.
        Map<String, Object> u = new HashMap<>(Map.of("name", name, "type", type, "pid", pid, "addr", addr));
        u.put("counter", counter);
        asp.addUnit(IP, u);
    }

    private static boolean shown(Activity a, int id) {
        View v = a.findViewById(id);
        return v != null && v.isShown();
    }

    /** Taps the row of the list that shows this text. */
    private static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows that are currently laid out are searched, and each row is cast to
            // TextView. A row out of view is not found and the test fails.
            if (text.equals(((TextView) list.getChildAt(i)).getText().toString())) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The stand-in's unit of that name as "type pid addr opt counter", or null. */
    private String standInUnit(String name) {
        // Missing keys print as null. For example, a unit with opt 1 and no counter gives "4097
        // 800 4660 1 null".
        for (Map<String, Object> u : asp.units(IP))
            if (name.equals(u.get("name")))
                return u.get("type") + " " + u.get("pid") + " " + u.get("addr") + " " + u.get("opt") + " " + u.get("counter");
        return null;
    }

    private BoxAddDetailsActivity addScreen(Class<?> view) {
        // The boxType extra is the full class name of the view that the add screen shows.
        Intent intent = new Intent(context, BoxAddDetailsActivity.class).putExtra("boxType", view.getName());
        return Robolectric.buildActivity(BoxAddDetailsActivity.class, intent).setup().get();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void addsTheCheckedUnitsAsBoxes() {
        // 0x0320 is passed as the decimal text 800, which is the form the box fields take.
        addBox("Lamp", "OffOnRemote", "device", "Home", "protoId", "" + 0x0320, "address", "4660", "command", "1");
        unit("Lamp", 0x1001, 0x0320, 4660, null);
        unit("Nameless", 0x1001, 0x0320, 3, null);
        Map<String, Object> noName = new HashMap<>(Map.of("pid", 0x0320, "addr", 3));
        noName.put("name", null);
        asp.addUnit(IP, noName); // the unit loses its name: not listed
        unit("Blind", 0x1002, 0x3660, 99, 7);
        unit("Gate", 0x1001, 0x0320, 5, null);
        unit("Meter", 0x2000, 0x0320, 6, null);
        BoxAddDetailsActivity add = addScreen(AspAddView.class);
        waitFor("activate", 3000, () -> shown(add, R.id.aspActivateBtn));
        add.findViewById(R.id.aspActivateBtn).performClick();
        // Three rows are expected: Blind, Gate and Meter. Lamp is already a box and appears in
        // aspExistListView, and the unit at addr 3 no longer has a name.
        waitFor("units", 5000, () -> shown(add, R.id.aspList) && ((ListView) add.findViewById(R.id.aspListView)).getChildCount() == 3);
        ListView existing = add.findViewById(R.id.aspExistListView);
        assertEquals("1 Lamp", existing.getCount() + " " + existing.getItemAtPosition(0));

        ListView units = add.findViewById(R.id.aspListView);
        // as tall as its rows (text measured for real): no blank gap below them
        assertEquals(units.getChildAt(2).getBottom() + units.getPaddingBottom(), units.getHeight());
        // Only Blind and Meter are tapped; Gate stays unchecked.
        tapRow(units, "Blind");
        tapRow(units, "Meter");
        add.findViewById(R.id.aspAddBtn).performClick();
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertTrue(ctrl.getBox("Blind") instanceof ShutterRemote);
        ContentValues blind = ctrl.getBox("Blind").getProperties();
        // 0x3660 is 13920. The unit's counter 7 is copied and distant is set to true.
        assertEquals("Home 13920 99 7 true", blind.getAsString("device") + " " + blind.get("pid") + " "
                + blind.get("addr") + " " + blind.get("counter") + " " + blind.get("distant"));
        // unchecked, and of a type that is no remote
        assertNull(ctrl.getBox("Gate"));
        assertNull(ctrl.getBox("Meter"));
    }

    @Test
    public void editScreenActivatesListsAddsAndDetachesUnits() {
        // a name beyond Latin-1, an address beyond the int range: both reach the unit as they are
        addBox("Lamp Ω", "OffOnRemote", "device", "Home", "protoId", "" + 0x0320, "address", "5000000000", "command", "1");
        unit("Other", 0x1001, 0x0320, 1, null);
        Intent intent = new Intent(context, BoxEditDetailsActivity.class).putExtra("name", "Lamp Ω");
        BoxEditDetailsActivity edit = Robolectric.buildActivity(BoxEditDetailsActivity.class, intent).setup().get();
        assertTrue(shown(edit, R.id.aspActivate));
        ((ViewGroup) edit.findViewById(R.id.aspActivate)).getChildAt(1).performClick();
        // The box has no unit yet, so the add control appears.
        waitFor("no unit yet", 5000, () -> shown(edit, R.id.aspAdd));

        ((ViewGroup) edit.findViewById(R.id.aspAdd)).getChildAt(0).performClick();
        ListView units = edit.findViewById(R.id.aspListView);
        waitFor("unit listed", 5000, () -> shown(edit, R.id.aspList) && units.getChildCount() == 1);
        assertEquals("Lamp Ω", ((TextView) units.getChildAt(0)).getText().toString());
        // Type 0x1001 reads as 4097 and pid 0x0320 as 800. The address stays 5000000000, opt is 1
        // and there is no counter.
        assertEquals("4097 800 5000000000 1 null", standInUnit("Lamp Ω"));

        tapRow(units, "Lamp Ω");
        // Confirming the dialog detaches the unit, which leaves only the unit Other, hence size 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("detached", 5000, () -> shown(edit, R.id.aspAdd));
        assertNull(standInUnit("Lamp Ω"));
        assertEquals(1, asp.units(IP).size());
    }

    @Test
    public void rollingCountersComeFromAndGoBackToAirSendPlus() {
        // rcode sets a box's starting counter. Gate and Far own theirs, Shared keeps its own with
        // counterType 2, and Far's address does not fit in an int.
        addBox("Gate", "OffOnRemote", "device", "Home", "protoId", "" + 0x3660, "address", "77", "command", "1",
                "rcode", "5");
        Box gate = ctrl.getBox("Gate");
        addBox("Shared", "OffOnRemote", "device", "Home", "protoId", "" + 0x3660, "address", "78", "command", "1",
                "rcode", "9", "counterType", "2");
        addBox("Far", "OffOnRemote", "device", "Home", "protoId", "" + 0x3660, "address", "5000000000", "command", "1",
                "rcode", "5");
        unit("G", 0x1001, 0x3660, 77, 42);
        unit("S", 0x1001, 0x3660, 78, 50);
        unit("F", 0x1001, 0x3660, 5000000000L, 60);
        ctrl.activateAirSendPlus();
        ctrl.synchronizeAirSendPlus();
        // Boxes are matched to units by pid and addr, not by name. Gate's 5 becomes 42 and Far's 5
        // becomes 60.
        assertTrue(ctrl.synchronizeAirSendPlusWait());
        assertEquals("42 true", gate.getProperties().get("counter") + " " + gate.getProperties().get("distant"));
        assertEquals(60, ctrl.getBox("Far").getProperties().get("counter"));
        // a counter shared with the AirSend stays its own
        assertEquals("9 null", ctrl.getBox("Shared").getProperties().get("counter") + " "
                + ctrl.getBox("Shared").getProperties().get("distant"));

        // Actions run as queued tasks, which only start once the controller is resumed.
        ctrl.resume("test");
        gate.action(3);
        // The send carries 42. The app then stores 43 and, because Gate is distant, also sends 43
        // to unit G.
        waitFor("counter sent back", 5000, () -> "4097 13920 77 null 43".equals(standInUnit("G")));
        assertEquals(42, device.transmitted().get(0).counter());
        assertEquals(43, gate.getProperties().get("counter"));
    }

    @Test
    public void capturedRemoteIsRegisteredWhenAsked() {
        ctrl.activateAirSendPlus();
        // The device will report a heard packet with pid 0x0320 and address 4660.
        device.hear(0x0320, 4660, 1, 0);
        BoxAddDetailsActivity add = addScreen(RemoteCaptureAddView.class);
        add.findViewById(R.id.capture).performClick();
        // PacketRead listens for 3000 ms, hence the longer timeout.
        waitFor("captured", 8000, () -> shown(add, R.id.add) && shown(add, R.id.aspAddCheck));
        ((EditText) add.findViewById(R.id.name)).setText("Gate");
        ((CheckBox) add.findViewById(R.id.aspAddCheck)).setChecked(true);
        add.findViewById(R.id.add).performClick();
        // The unit is registered after add has been tapped, so the test waits for it.
        waitFor("unit registered", 5000, () -> standInUnit("Gate") != null);
        assertEquals("4097 800 4660 1 null", standInUnit("Gate"));
    }
}
