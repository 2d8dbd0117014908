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

import com.beldaza.apps.airsend.box.Box;
import com.beldaza.apps.airsend.testsupport.AppTest;
import com.beldaza.services.AirSendPlus;

import org.junit.Test;


public class StorageTest extends AppTest {

    private int state(String name) {
        return (int) (ctrl.getBoxStates(new String[][]{{name}})[0] & 0xf);
    }

    @Test
    public void addDeviceTakesIPv4AndBracketedIPv6Only() {
        assertEquals(0, ctrl.addDevice("Four", "sp://p@192.168.1.20?timeout=9000&gw=y"));
        assertEquals(0, ctrl.addDevice("Six", "sp://p@[fe80::1]?timeout=9000&gw=y"));
        assertEquals(-3, ctrl.addDevice("Bad", "sp://p@null?timeout=9000&gw=y"));
        assertEquals("192.168.1.20", ctrl.getDevice("Four").getIp());
        assertEquals("fe80::1", ctrl.getDevice("Six").getIp());
        assertNull(ctrl.getDevice("Bad"));
    }

    @Test
    public void toProtocolIdUsesTableThenFallback() {
        assertEquals(0x3660, Box.toProtocolId("RFY"));
        assertEquals(4880, Box.toProtocolId("GT7"));
        assertEquals(0, Box.toProtocolId("NOPE"));
    }

    @Test
    public void devicesAndBoxesSurviveRestartAndRename() {
        addDevice("Home", PASSWORD);
        addBox("Lamp", "OffOnRemote", "device", "Home", "protoId", "" + 0x0320, "address", "4660");
        addBox("Fan", "OffOnRemote", "device", "Home", "protoId", "" + 0x0320, "address", "4660");
        assertEquals(0, ctrl.editBox("Lamp", "Light", null));

        AndroidController restarted = new AndroidController(context);
        assertArrayEquals(new String[]{"Home", "127.0.0.1"}, restarted.getDeviceList()[0]);
        assertEquals(PASSWORD, restarted.getDevice("Home").getPassword());
        assertNull(restarted.getBox("Lamp"));
        ContentValues light = restarted.getBox("Light").getProperties();
        assertEquals(0x0320, (int) light.getAsInteger("pid"));
        assertEquals(4660L, (long) light.getAsLong("addr"));
        assertEquals("Home", light.getAsString("device"));

        assertEquals(-1, restarted.editBox("Light", "Fan", null));
        assertEquals(-2, restarted.editBox("Light", "", null));
        assertNotNull(restarted.getBox("Light"));
        restarted.getTaskController().pause();
    }

    @Test
    public void removeDeviceClosesItsInterfaceAndDropsItsClient() throws Exception {
        addDevice("Home", "wrong");
        addBox("Home", "ASSensors", "device", "Home");
        addBox("Lamp", "OffOnRemote", "device", "Home", "protoId", "" + 0x0320, "address", "4660");
        Box lamp = ctrl.getBox("Lamp");
        ctrl.resume("test");
        lamp.action(3);
        waitFor("password error", 5000, () -> state("Lamp") == 12);
        AirSendPlus asp = ctrl.getAirSendPlus("Home");
        assertSame(asp, ctrl.getAirSendPlus("Home"));

        assertTrue(ctrl.removeDevice("Home"));
        assertNull(ctrl.getDevice("Home"));
        assertEquals(0, ctrl.getDeviceList().length);
        assertNull(ctrl.getAirSendPlus("Home"));
        // a box of the removed device ends in error, not with its old values as read
        ctrl.getBox("Home").action(1);
        waitFor("unknown device error", 5000, () -> state("Home") == 15);
        addDevice("Home", PASSWORD);
        assertNotSame(asp, ctrl.getAirSendPlus("Home"));
        lamp.action(3);
        waitFor("sent with the new password", 5000, () -> state("Lamp") == 3);
        assertFalse(device.transmitted().isEmpty());
    }
}
