package com.beldaza.apps.airsend;

import static org.junit.Assert.assertEquals;

import com.beldaza.apps.airsend.box.Box;
import com.beldaza.apps.airsend.testsupport.AppTest;

import org.junit.Test;

import java.util.HashMap;

import device.DeviceStandIn;

public class TaskControllerTest extends AppTest {

    private Box addOffOn(String name, String device) {
        HashMap<String, String> p = new HashMap<>();
        p.put("device", device);
        p.put("protoId", "" + 0x0320);
        p.put("address", "4660");
        assertEquals(0, ctrl.addBox(name, "com.beldaza.apps.airsend.box.OffOnRemote", p));
        return ctrl.getBox(name);
    }

    @Test
    public void onReachesTheDevice() {
        addDevice("Home", PASSWORD);
        Box lamp = addOffOn("Lamp", "Home");
        ctrl.resume("test");
        lamp.action(3);
        waitFor("transmission", 5000, () -> !device.transmitted().isEmpty());
        DeviceStandIn.Rf rf = device.transmitted().get(0);
        assertEquals(0x0320, rf.pid());
        assertEquals(4660, rf.addr());
        assertEquals(1, rf.command());
        waitFor("done state", 5000, () -> (ctrl.getBoxStates(new String[][]{{"Lamp"}})[0] & 0xf) == 3);
    }

    @Test
    public void wrongPasswordEndsInPasswordError() {
        addDevice("Home", "wrong");
        Box lamp = addOffOn("Lamp", "Home");
        ctrl.resume("test");
        lamp.action(2);
        waitFor("password error", 5000, () -> (ctrl.getBoxStates(new String[][]{{"Lamp"}})[0] & 0xf) == 12);
        assertEquals(0, device.transmitted().size());
    }
}
