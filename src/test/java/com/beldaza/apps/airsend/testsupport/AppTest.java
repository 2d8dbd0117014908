package com.beldaza.apps.airsend.testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.beldaza.apps.airsend.MainActivity;
import com.beldaza.apps.airsend.controller.AndroidController;
import com.beldaza.apps.airsend.tools.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import airsendplus.AirSendPlusStandIn;
import device.DeviceStandIn;

/**
 * Base of the app's tests: a fresh store and controller, the device stand-in on its port
 * (password "secret", 294.15 K, 321 lux) and the AirSend+ stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final String PASSWORD = "secret";
    protected Context context;
    protected AndroidController ctrl;
    protected DeviceStandIn device;

    @Before
    public void setUpApp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(AndroidController.sharedPreferencesName, Context.MODE_PRIVATE)
                .edit().clear().commit();
        AndroidController.ctrl = null;
        ctrl = AndroidController.init(context);
        MainActivity.addedDeviceFirstUse = 0;
        device = DeviceStandIn.start(DeviceStandIn.port(), PASSWORD, 294.15, 321);
        // before any AirSendPlus is made: it reads the server URL once
        AirSendPlusStandIn.shared();
    }

    @After
    public void tearDownApp() throws InterruptedException {
        // The app's own threads (new Thread(): MainActivity's refresh, AirSendPlus requests) read
        // AndroidController.ctrl when they run: one left running would act on the next test's.
        long end = System.currentTimeMillis() + 15000;
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("Thread-"))
                t.join(Math.max(1, end - System.currentTimeMillis()));
        ctrl.getTaskController().pause();
        device.stop();
    }

    /** Adds a device at this machine's stand-in, as DeviceAddActivity builds its URL. */
    protected void addDevice(String name, String password) {
        if (ctrl.addDevice(name, "sp://" + password + "@127.0.0.1?timeout=9000&gw=y") != 0)
            fail("addDevice " + name);
    }

    /** Stores a box of class com.beldaza.apps.airsend.box.type with these properties: key, value (null: left out). */
    protected void addBox(String name, String type, String... keysAndValues) {
        HashMap<String, String> p = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            if (keysAndValues[i + 1] != null)
                p.put(keysAndValues[i], keysAndValues[i + 1]);
        assertEquals(0, ctrl.addBox(name, "com.beldaza.apps.airsend.box." + type, p));
    }

    /**
     * Keeps the task worker busy for ms with a task of no box, then leaves no service running: the
     * tasks queued next wait for it, and run only while whoever queued them keeps them resumed.
     */
    protected void busyWorker(long ms) {
        final boolean[] started = {false};
        ctrl.resume("busy");
        ctrl.getTaskController().add(new Task(null, 0, null) {
            @Override
            public void run() throws IOException {
                started[0] = true;
                try {
                    Thread.sleep(ms);
                } catch (InterruptedException e) {
                }
            }

            @Override
            public void end() {
            }
        });
        waitFor("busy worker", 5000, () -> started[0]);
        ctrl.pause("busy");
    }

    /** Runs the main looper until the condition holds, or fails after ms. */
    public static void waitFor(String what, long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
