package com.beldaza.apps.airsend.tools;

import static org.junit.Assert.assertEquals;

import com.beldaza.rf.Packet;

import org.junit.Test;

/** The capture's rules: what it keeps of the packets heard. */
public class CaptureStoreTest {

    @Test
    public void onePacketPerProtocolAndAddressTheMacLast() {
        CaptureStore store = new CaptureStore();
        // heard more often than the remote, the MAC still comes after it
        for (int i = 0; i < 3; i++)
            store.add(new Packet(25456, 1, 0, 9));
        store.add(new Packet(Packet.Protocol_EV1527, 14, 1, 0));
        Packet[] packets = store.getPackets();
        assertEquals(Packet.Protocol_EV1527, packets[0].getProtocolId());
        assertEquals(25456, packets[1].getProtocolId());

        // two pairs of the same hash are two remotes
        store = new CaptureStore();
        store.add(new Packet(Packet.Protocol_EV1527, 131, 1, 0));
        store.add(new Packet(Packet.Protocol_EV1527_1, 100, 1, 0));
        assertEquals(2, store.getPackets().length);
    }
}
