package com.beldaza.apps.airsend;

import static org.junit.Assert.assertEquals;

import com.beldaza.apps.airsend.box.Box;
import com.beldaza.apps.airsend.tasks.PacketStore;
import com.beldaza.apps.airsend.testsupport.AppTest;
import com.beldaza.rf.Packet;

import org.junit.Test;

import java.util.HashMap;

/** Job 15: shared counters brought back from the device. */
public class SharedCounterTest extends AppTest {

    private Box addShutter(String name, int address, String rcode, String counterType) {
        HashMap<String, String> p = new HashMap<>();
        p.put("device", "Home");
        p.put("protoId", "" + Packet.Protocol_RFY);
        p.put("address", "" + address);
        p.put("rcode", rcode);
        if (counterType != null) p.put("counterType", counterType);
        assertEquals(0, ctrl.addBox(name, "com.beldaza.apps.airsend.box.ShutterRemote", p));
        return ctrl.getBox(name);
    }

    private String get(String box, String key) {
        return ctrl.getBox(box).getProperties().getAsString(key);
    }

    @Test
    public void refreshBringsTheDeviceCounterBack() {
        addDevice("Home", PASSWORD);
        Box blind = addShutter("Blind", 4660, "5", null);
        addShutter("Gate", 99, "3", "2"); // once shared, no longer in the device's store
        ctrl.resume("test");
        ctrl.getTaskController().add(new PacketStore(ctrl, blind.getProperties()));
        waitFor("shared", 5000, () -> "2".equals(get("Blind", "counterType")));

        // the device owns the counter now: it sends 5 and 6, and keeps 7
        blind.action(4);
        blind.action(4);
        waitFor("two downs", 5000, () -> device.transmitted().size() == 2);
        assertEquals(6, device.transmitted().get(1).counter());
        assertEquals("5", get("Blind", "counter"));

        ctrl.refreshAll();
        waitFor("counter back", 5000, () -> "7".equals(get("Blind", "counter")));
        assertEquals("2", get("Blind", "counterType"));
        assertEquals("3", get("Gate", "counterType"));
        assertEquals("3", get("Gate", "counter"));
    }
}
