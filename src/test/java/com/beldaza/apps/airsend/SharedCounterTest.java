/*
 * Checks that a shutter box whose rolling counter the device has taken over gets that counter back
 * on refresh. A PacketStore task marks the box as shared, the box then sends through the device,
 * and refreshAll reads the device's next value into the box's properties. A box already marked
 * shared that the device no longer holds ends with counterType and counter both 3.
 */
package com.beldaza.apps.airsend;

import static org.junit.Assert.assertEquals;

import com.beldaza.apps.airsend.box.Box;
import com.beldaza.apps.airsend.tasks.PacketStore;
import com.beldaza.apps.airsend.testsupport.AppTest;
import com.beldaza.rf.Packet;

import org.junit.Test;

/** Shared counters brought back from the device. */
public class SharedCounterTest extends AppTest {

    private String get(String box, String key) {
        return ctrl.getBox(box).getProperties().getAsString(key);
    }

    @Test
    public void refreshBringsTheDeviceCounterBack() {
        addDevice("Home", PASSWORD);
        // an address beyond the int range
        addBox("Blind", "ShutterRemote", "device", "Home", "protoId", "" + Packet.Protocol_RFY, "address", "5000000000",
                "rcode", "5");
        Box blind = ctrl.getBox("Blind");
        addBox("Gate", "ShutterRemote", "device", "Home", "protoId", "" + Packet.Protocol_RFY, "address", "99",
                "rcode", "3", "counterType", "2"); // once shared, no longer in the device's store
        ctrl.resume("test");
        ctrl.getTaskController().add(new PacketStore(ctrl, blind.getProperties()));
        // PacketStore runs only after resume, and the wait ends once it has marked the box as
        // shared (counterType 2).
        waitFor("shared", 5000, () -> "2".equals(get("Blind", "counterType")));

        // the device owns the counter now: it sends 5 and 6, and keeps 7
        blind.action(4);
        blind.action(4);
        waitFor("two downs", 5000, () -> device.transmitted().size() == 2);
        // The second send carries 6, but the box's own stored counter stays at 5, because the
        // device now advances it.
        assertEquals(6, device.transmitted().get(1).counter());
        assertEquals("5", get("Blind", "counter"));

        ctrl.refreshAll();
        // refreshAll brings in the device's kept counter 7, the one after the last sent value 6.
        waitFor("counter back", 5000, () -> "7".equals(get("Blind", "counter")));
        assertEquals("2", get("Blind", "counterType"));
        assertEquals("3", get("Gate", "counterType"));
        assertEquals("3", get("Gate", "counter"));
    }
}
