/*
 * Checks the main screen: the first-run redirect to the device screen, the box list built from
 * stored boxes, edit mode, and the up arrow of two child screens. row searches only the list's
 * laid-out children, so tests poll with waitFor until the list has drawn them. When layout is not
 * needed, they build a row directly through the adapter's getView.
 */
package com.beldaza.apps.airsend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beldaza.apps.airsend.testsupport.AppTest;
import com.beldaza.apps.airsend.view.mobile.BoxArrayAdapter;
import com.beldaza.apps.airsend.view.mobile.box.add.ASSensorsAddView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTest {

    /** The row that shows the box of that name, once the list has laid it out. */
    private static View row(ListView list, String name) {
        // Only children currently attached to the ListView are searched, so a list not yet laid
        // out, or a box scrolled out of view, gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.name);
            // Child views without a name field are skipped.
            if (t != null && name.equals(t.getText().toString()))
                return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void freshInstallOpensTheDeviceScreenOnce() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no device stored, the first start redirects to the add-device screen.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceAddActivity.class.getName(), started.getComponent().getClassName());
        // The redirect is played through by building that screen from the started intent.
        Robolectric.buildActivity(DeviceAddActivity.class, started).setup();
        // the device screen was seen: a second start, still without a device, stays on the list
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());
        // with a device stored, a fresh counter doesn't send there either
        MainActivity.addedDeviceFirstUse = 0;
        addDevice("Home", PASSWORD);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void listsStoredBoxesWithTheirStates() {
        addDevice("Home", PASSWORD);
        // The sensors box takes the device's name, as the device screen creates it.
        addBox("Home", "ASSensors", "device", "Home");
        addBox("Lamp", "OffOnRemote", "device", "Home", "protoId", "" + 0x0320, "address", "4660");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.boxList);
        // The row exists only after layout, and the temperature only after the sensors are read,
        // so both are polled.
        waitFor("sensors read", 8000, () -> row(list, "Home") != null
                && "21.0°C".equals(((TextView) row(list, "Home").findViewById(R.id.temp)).getText().toString()));
        // The light text starts with a space before the value and unit.
        assertEquals(" 321 lux", ((TextView) row(list, "Home").findViewById(R.id.light)).getText().toString());
        assertNotNull(row(list, "Lamp"));
    }

    @Test
    public void rowsFollowTheStoredBoxes() {
        addDevice("Home", PASSWORD);
        addBox("Lamp", "OffOnRemote", "device", "Home", "protoId", "" + 0x0320, "address", "4660");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = main.get().findViewById(R.id.boxList);
        // An OffOnRemote row is built with an on button.
        assertNotNull(list.getAdapter().getView(0, null, list).findViewById(R.id.btnOn));
        // away from the list, removed, then added again under its name as another kind of box
        main.pause();
        assertTrue(ctrl.removeBox("Lamp"));
        addBox("Lamp", "ShutterRemote", "device", "Home", "protoId", "" + 0x3660, "address", "1");
        // Resuming reloads the list from the store, so the same name now builds a shutter row with
        // an up button.
        main.resume();
        assertNotNull(list.getAdapter().getView(0, null, list).findViewById(R.id.btnUp));
        // a row whose box is not there is shown empty
        ((BoxArrayAdapter) list.getAdapter()).setBoxList(new String[][]{{"Gone", "?"}}, null);
        // getView must still return a view for a name that matches no stored box.
        assertNotNull(list.getAdapter().getView(0, null, list));
    }

    @Test
    public void editModeDisablesBoxesAndOpensTheEditScreen() {
        addDevice("Home", PASSWORD);
        addBox("Lamp", "OffOnRemote", "device", "Home", "protoId", "" + 0x0320, "address", "4660");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.boxList);
        waitFor("row", 5000, () -> row(list, "Lamp") != null);
        // Outside edit mode, the row's edit icon is hidden.
        assertEquals(View.GONE, row(list, "Lamp").findViewById(R.id.editBox).getVisibility());

        shadowOf(main).clickMenuItem(R.id.action_edit);
        // Rows are redrawn after the menu click, so the disabled state is polled; the on and off
        // buttons are both disabled.
        waitFor("edit mode", 5000, () -> !row(list, "Lamp").findViewById(R.id.btnOn).isEnabled());
        View edit = row(list, "Lamp").findViewById(R.id.editBox);
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertFalse(row(list, "Lamp").findViewById(R.id.btnOff).isEnabled());
        edit.performClick();
        // The edit icon starts the edit screen with the box name as the "name" extra.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(BoxEditDetailsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Lamp", started.getStringExtra("name"));

        // The same menu item turns edit mode off again, which enables the buttons and hides the
        // icon.
        shadowOf(main).clickMenuItem(R.id.action_edit);
        waitFor("edit mode left", 5000, () -> row(list, "Lamp").findViewById(R.id.btnOn).isEnabled());
        assertEquals(View.GONE, row(list, "Lamp").findViewById(R.id.editBox).getVisibility());
    }

    @Test
    public void upArrowLeadsToTheParentScreen() {
        // handled, towards the declared parent; the system then finishes the screen (not played here)
        DeviceAddActivity device = Robolectric.buildActivity(DeviceAddActivity.class).setup().get();
        // clickMenuItem returns true when the screen handled the home item.
        assertTrue(shadowOf(device).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), device.getSupportParentActivityIntent().getComponent().getClassName());
        BoxAddDetailsActivity details = Robolectric.buildActivity(BoxAddDetailsActivity.class,
                new Intent().putExtra("boxType", ASSensorsAddView.class.getName())).setup().get();
        // The parent of the details screen is the box list, not the main screen.
        assertTrue(shadowOf(details).clickMenuItem(android.R.id.home));
        assertEquals(BoxAddActivity.class.getName(), details.getSupportParentActivityIntent().getComponent().getClassName());
    }
}
