package com.beldaza.apps.airsend;

import static org.junit.Assert.assertEquals;

import com.beldaza.apps.airsend.testsupport.AppTest;
import com.beldaza.apps.airsend.tools.Serialization;
import com.google.android.gms.wearable.MessageEvent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;

public class WearServiceTest extends AppTest {

    /** A message from the watch: path, and the serialized String[] it carries. */
    private static MessageEvent message(final String path, String... data) throws IOException {
        final byte[] bytes = Serialization.toBytes(data);
        return new MessageEvent() {
            @Override public int getRequestId() { return 1; }
            @Override public String getPath() { return path; }
            @Override public byte[] getData() { return bytes; }
            @Override public String getSourceNodeId() { return "watch"; }
        };
    }

    @Test
    public void actionsFromTheWatchReachTheDevice() throws Exception {
        addDevice("Home", PASSWORD);
        addBox("Lamp", "OffOnRemote", "device", "Home", "protoId", "" + 0x0320, "address", "4660");
        WearService wear = Robolectric.buildService(WearService.class).create().get();

        wear.onMessageReceived(message("action", "Lamp", "on"));
        waitFor("on", 5000, () -> device.transmitted().size() == 1);
        assertEquals(1, device.transmitted().get(0).command());
        assertEquals(0x0320, device.transmitted().get(0).pid());

        // after the watch paused, its next action resumes the tasks by itself
        wear.onMessageReceived(message("onPause"));
        wear.onMessageReceived(message("action", "Lamp", "off"));
        waitFor("off", 5000, () -> device.transmitted().size() == 2);
        assertEquals(0, device.transmitted().get(1).command());

        // so does it after the watch went away and came back
        wear.onPeerDisconnected(null);
        wear.onMessageReceived(message("action", "Lamp", "on"));
        waitFor("on again", 5000, () -> device.transmitted().size() == 3);

        // once the service is gone, it no longer keeps the tasks running
        wear.onDestroy();
        ctrl.getBox("Lamp").action(3);
        Thread.sleep(500);
        assertEquals(3, device.transmitted().size());
    }
}
