/*
 * Checks the task worker's rules with Rec tasks, which record their name, sleep 20 ms and throw
 * when the name begins with fail. The rules are one task at a time in priority order, the queued
 * state 1 reported to listeners before the worker can take the task, and pause dropping queued
 * tasks. Task names double as box names, so their states are read back through getBoxStates.
 */
package com.beldaza.apps.airsend.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.beldaza.apps.airsend.testsupport.AppTest;
import com.beldaza.apps.airsend.tools.Task;

import org.junit.Test;

import java.io.IOException;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskRulesTest extends AppTest {
    /**
     * Written by Rec tasks on the worker thread and read on the test thread, hence the Vector, the
     * AtomicInteger and the volatile flag.
     */
    private final List<String> ran = new Vector<>();
    private final AtomicInteger running = new AtomicInteger();
    private volatile boolean overlapped;

    private class Rec extends Task {
        volatile boolean ended;

        Rec(String name, int priority) {
            super(name, 0, null, priority);
        }

        @Override
        public void run() throws IOException {
            // running counts the Rec tasks inside run, so a value above 1 means two overlapped,
            // and the flag stays set once raised.
            overlapped |= running.incrementAndGet() > 1;
            ran.add(name);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
            running.decrementAndGet();
            if (name.startsWith("fail"))
                throw new IOException(name);
        }

        @Override
        public void end() {
            ended = true;
        }
    }

    private int state(String name) {
        return (int) (ctrl.getBoxStates(new String[][]{{name}})[0] & 0xf);
    }

    @Test
    public void runsOneAtATimeHighestPriorityFirst() {
        TaskController tasks = ctrl.getTaskController();
        // All four are queued before resume, so the worker picks by priority, and equal priorities
        // keep their adding order: high, high2, fail, low.
        tasks.add(new Rec("low", 0));
        tasks.add(new Rec("high", 2));
        tasks.add(new Rec("fail", 1));
        Rec last = new Rec("high2", 2);
        tasks.add(last);
        ctrl.resume("test");
        waitFor("all tasks", 5000, () -> ran.size() == 4 && state("low") == 3);
        assertEquals(List.of("high", "high2", "fail", "low"), ran);
        assertFalse(overlapped);
        // An IOException from run leaves the task's box in state 15, and end is still called on a
        // task after it has run.
        assertEquals(15, state("fail"));
        assertTrue(last.ended);
    }

    @Test
    public void queuedIsToldBeforeTheWorkerCanTakeTheTask() {
        final List<Boolean> ranWhenQueued = new Vector<>();
        ctrl.addListener(new AndroidController.Listener() {
            public void onUpdateBoxList(String[][] list, long[] states) {}
            public void onStateChange(String boxName, long state) {
                // On the queued state the listener sleeps 200 ms; had the worker been able to take
                // the task meanwhile, ran would already hold its name.
                if ((state & 0xf) == 1) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                    ranWhenQueued.add(ran.contains(boxName));
                }
            }
            public void onTaskClearAll() {}
        });
        ctrl.resume("test");
        ctrl.getTaskController().add(new Rec("one", 0));
        waitFor("task", 5000, () -> state("one") == 3);
        assertEquals(List.of(false), ranWhenQueued);
    }

    @Test
    public void pauseDropsQueuedTasks() {
        final int[] cleared = {0};
        AndroidController.Listener listener = new AndroidController.Listener() {
            public void onUpdateBoxList(String[][] list, long[] states) {}
            public void onStateChange(String boxName, long state) {}
            public void onTaskClearAll() { cleared[0]++; }
        };
        ctrl.addListener(listener);
        Rec queued = new Rec("queued", 0);
        ctrl.getTaskController().add(queued);
        // Without resume the task waits in state 1; pause ends it, calls onTaskClearAll once and
        // resets its state to 0.
        assertEquals(1, state("queued"));
        ctrl.pause("test");
        assertTrue(queued.ended);
        assertEquals(1, cleared[0]);
        assertEquals(0, state("queued"));

        ctrl.resume("test");
        ctrl.getTaskController().add(new Rec("after", 0));
        waitFor("task after resume", 5000, () -> state("after") == 3);
        assertEquals(List.of("after"), ran);

        // the last listener gone, the tasks still run while a service keeps them resumed
        ctrl.removeListener(listener);
        ctrl.getTaskController().add(new Rec("no listener", 0));
        waitFor("task without listener", 5000, () -> state("no listener") == 3);
    }
}
