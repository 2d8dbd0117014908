/*
 * Covers what the controller stores and forgets. This includes the device URLs that addDevice
 * accepts, the protocol name lookup, devices and boxes read back by a second AndroidController
 * over the same preferences, and Node renaming. It also covers clearing saved SimpleIPConfig
 * fields and what removing a device does to its AirSendPlus client and its boxes. state keeps the
 * low four bits of a box's packed state: 12 shows a password error, 15 a failure, and 3 a finished
 * action.
 */
package com.beldaza.apps.airsend.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.beldaza.apps.airsend.box.Box;
import com.beldaza.apps.airsend.box.ShutterRemote;
import com.beldaza.apps.airsend.testsupport.AppTest;
import com.beldaza.content.SimpleIPLocator;
import com.beldaza.services.AirSendPlus;
import com.beldaza.storage.Node;
import com.beldaza.storage.SimpleIPConfig;
import com.beldaza.storage.android.UserPrefs;

import org.junit.Test;


public class StorageTest extends AppTest {

    private int state(String name) {
        // getBoxStates takes rows whose first entry is the box name; only the status nibble of the
        // single result is kept.
        return (int) (ctrl.getBoxStates(new String[][]{{name}})[0] & 0xf);
    }

    @Test
    public void addDeviceTakesIPv4AndBracketedIPv6Only() {
        assertEquals(0, ctrl.addDevice("Four", "sp://p@192.168.1.20?timeout=9000&gw=y"));
        assertEquals(0, ctrl.addDevice("Six", "sp://p@[fe80::1]?timeout=9000&gw=y"));
        // The host literal null is refused with -3, and nothing is stored under that name.
        assertEquals(-3, ctrl.addDevice("Bad", "sp://p@null?timeout=9000&gw=y"));
        assertEquals("192.168.1.20", ctrl.getDevice("Four").getIp());
        // The brackets around an IPv6 host are not part of the stored address.
        assertEquals("fe80::1", ctrl.getDevice("Six").getIp());
        assertNull(ctrl.getDevice("Bad"));
    }

    @Test
    public void toProtocolIdUsesTableThenFallback() {
        assertEquals(0x3660, Box.toProtocolId("RFY"));
        // A name found by neither the table nor the fallback gives 0.
        assertEquals(4880, Box.toProtocolId("GT7"));
        assertEquals(0, Box.toProtocolId("NOPE"));
    }

    @Test
    public void devicesAndBoxesSurviveRestartAndRename() {
        addDevice("Home", PASSWORD);
        addBox("Lamp", "OffOnRemote", "device", "Home", "protoId", "" + 0x0320, "address", "4660");
        addBox("Fan", "OffOnRemote", "device", "Home", "protoId", "" + 0x0320, "address", "4660");
        // Renaming with null properties returns 0, and the box keeps its pid, address and device,
        // as the restart checks show.
        assertEquals(0, ctrl.editBox("Lamp", "Light", null));

        // A second controller on the same context reads everything back from the preferences that
        // setUpApp cleared.
        AndroidController restarted = new AndroidController(context);
        assertArrayEquals(new String[]{"Home", "127.0.0.1"}, restarted.getDeviceList()[0]);
        assertEquals(PASSWORD, restarted.getDevice("Home").getPassword());
        assertNull(restarted.getBox("Lamp"));
        ContentValues light = restarted.getBox("Light").getProperties();
        assertEquals(0x0320, (int) light.getAsInteger("pid"));
        assertEquals(4660L, (long) light.getAsLong("addr"));
        assertEquals("Home", light.getAsString("device"));

        // -1 for a name already taken and -2 for an empty one; either way the box keeps its name.
        assertEquals(-1, restarted.editBox("Light", "Fan", null));
        assertEquals(-2, restarted.editBox("Light", "", null));
        assertNotNull(restarted.getBox("Light"));
        // Pausing this second controller's worker stops it from running on, since tearDownApp
        // pauses only ctrl's.
        restarted.getTaskController().pause();

        // a renamed box leaves nothing under its old name for the box added next under it
        assertNotNull(ctrl.getBox("Fan"));
        assertEquals(0, ctrl.editBox("Fan", "Heater", null));
        // Adding a box under the freed name gives the new ShutterRemote class, not the renamed
        // OffOnRemote.
        addBox("Fan", "ShutterRemote", "device", "Home", "protoId", "" + 0x3660, "address", "1");
        assertTrue(ctrl.getBox("Fan") instanceof ShutterRemote);
    }

    @Test
    public void renamedNodeKeepsItsChildrenAndSavedFieldsCanBeCleared() {
        Node root = new Node(new UserPrefs(context.getSharedPreferences("nodes", Context.MODE_PRIVATE)), "Root");
        Node a = root.addChild("a");
        root.addChild("b");
        a.addChild("c").saveString("key", "value");
        // Renaming onto a sibling's name returns null and changes nothing; a successful rename
        // returns the node under its new name with its subtree and saved values.
        assertNull(a.rename("b"));
        Node d = a.rename("d");
        assertArrayEquals(new String[]{"d", "b"}, root.getChildNames());
        assertArrayEquals(new String[]{"c"}, d.getChildNames());
        assertEquals("value", d.getChild("c").getString("key"));

        SimpleIPLocator conf = new SimpleIPLocator("sp://old@127.0.0.1?timeout=9000&gw=y");
        conf.setRemoteHost("relay");
        SimpleIPConfig.save(conf, root, "dev");
        // Saving again with the password and remote host set to null removes those stored fields
        // rather than keeping the old ones, as the read-back shows.
        conf.setPassword((String) null);
        conf.setRemoteHost(null);
        SimpleIPConfig.save(conf, root, "dev");
        SimpleIPLocator read = SimpleIPConfig.createFromNode(root, "dev");
        assertEquals("127.0.0.1", read.getIp());
        assertNull(read.getPassword());
        assertNull(read.getRemoteHost());
    }

    @Test
    public void removeDeviceClosesItsInterfaceAndDropsItsClient() throws Exception {
        // With the wrong password the device refuses, so Lamp's action ends in status 12.
        addDevice("Home", "wrong");
        addBox("Home", "ASSensors", "device", "Home");
        addBox("Lamp", "OffOnRemote", "device", "Home", "protoId", "" + 0x0320, "address", "4660");
        Box lamp = ctrl.getBox("Lamp");
        ctrl.resume("test");
        lamp.action(3);
        waitFor("password error", 5000, () -> state("Lamp") == 12);
        AirSendPlus asp = ctrl.getAirSendPlus("Home");
        // The client is made once per device and returned again on later calls.
        assertSame(asp, ctrl.getAirSendPlus("Home"));

        assertTrue(ctrl.removeDevice("Home"));
        assertNull(ctrl.getDevice("Home"));
        assertEquals(0, ctrl.getDeviceList().length);
        assertNull(ctrl.getAirSendPlus("Home"));
        // a box of the removed device ends in error, not with its old values as read
        ctrl.getBox("Home").action(1);
        // The sensors box of the removed device ends in 15 rather than showing values.
        waitFor("unknown device error", 5000, () -> state("Home") == 15);
        addDevice("Home", PASSWORD);
        // Adding the device again creates a new client using the new password, so Lamp's action
        // now ends in 3.
        assertNotSame(asp, ctrl.getAirSendPlus("Home"));
        lamp.action(3);
        waitFor("sent with the new password", 5000, () -> state("Lamp") == 3);
        assertFalse(device.transmitted().isEmpty());
    }
}
