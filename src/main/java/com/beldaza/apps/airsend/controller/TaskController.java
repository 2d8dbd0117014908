/*
 * Feeds queued tasks to one daemon worker thread, which waits on the queue's monitor until the
 * controller is resumed and a task is queued. add, resume and pause change the queue under its
 * lock and wake the worker; pause also ends each dropped task and reports onClearAll. For a task
 * with a device name, the worker fetches the device interface from the cache, or builds it by
 * reflection from the stored locator. It then runs the task, reports each step to the listener and
 * turns any failure into a code.
 */
package com.beldaza.apps.airsend.controller;

import com.beldaza.apps.airsend.tools.Task;
import com.beldaza.content.SimpleIPLocator;
import com.beldaza.devices.SimpleIP;
import com.beldaza.devices.SimpleIPException;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Runs the queued tasks one at a time on a worker thread, higher priority first. Tasks given a
 * device name get the interface of that device, built once and kept until closeInterface; a task
 * whose device is not stored ends as an error.
 */
public class TaskController implements Runnable
{
    private final BaseController ctrl;
    private final LinkedList<Task> queue = new LinkedList<Task>();
    /**
     * Maps a device name to its interface object. It has its own lock, separate from the queue's,
     * so closeInterface never waits on the queue.
     */
    private final HashMap<String, Object> interfaces = new HashMap<String, Object>();
    private Listener listener = null;
    /**
     * Starts as true, so no task runs until resume has been called.
     */
    private boolean paused = true;

    public TaskController(BaseController ctrl)
    {
        this.ctrl = ctrl;
        // The worker is a daemon, so it does not keep the process alive. Each TaskController has
        // exactly one.
        Thread worker = new Thread(this, "TaskController");
        worker.setDaemon(true);
        worker.start();
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public void add(Task task)
    {
        // onAdd is reported before the task enters the queue, so the listener hears of it before
        // the worker can take it.
        if (listener != null)
        {
            listener.onAdd(task.getName(), task.getAction());
        }
        synchronized (queue)
        {
            queue.add(task);
            queue.notifyAll();
        }
    }

    public void resume()
    {
        synchronized (queue)
        {
            paused = false;
            queue.notifyAll();
        }
    }

    /**
     * Stops starting tasks: a running task finishes, the queued ones are dropped (and ended).
     */
    public void pause()
    {
        LinkedList<Task> dropped;
        synchronized (queue)
        {
            paused = true;
            // The queue is copied under the lock and the tasks are ended outside it, so a slow
            // end() cannot block add or next.
            dropped = new LinkedList<Task>(queue);
            queue.clear();
        }
        for (Task task : dropped)
        {
            task.end();
        }
        if (listener != null)
        {
            listener.onClearAll();
        }
    }

    public void closeInterface(String name)
    {
        Object iface;
        synchronized (interfaces)
        {
            // Because the entry is removed, the next task for this device builds a fresh
            // interface. Only a SimpleIP is closed.
            iface = interfaces.remove(name);
        }
        if (iface instanceof SimpleIP)
        {
            ((SimpleIP) iface).close();
        }
    }

    private Object getInterface(String name, Class<?> type) throws Exception
    {
        synchronized (interfaces)
        {
            Object iface = interfaces.get(name);
            if (iface == null)
            {
                SimpleIPLocator locator = ctrl.getDevice(name);
                if (locator == null)
                {
                    throw new IllegalStateException("No stored device " + name);
                }
                // The type needs a public constructor taking a SimpleIPLocator. A reflection
                // failure propagates and ends the task with code 15.
                iface = type.getConstructor(SimpleIPLocator.class).newInstance(locator);
                interfaces.put(name, iface);
            }
            return iface;
        }
    }

    private Task next() throws InterruptedException
    {
        synchronized (queue)
        {
            // The loop checks again after every wake-up, so a spurious wake or a pause between
            // notify and wake puts the worker back to waiting.
            while (paused || queue.isEmpty())
            {
                queue.wait();
            }
            // Linear scan in which the highest getPriority wins; only a strictly greater priority
            // replaces best, so a tie goes to the earliest queued. For example, priorities 1, 3, 3
            // pick the first 3.
            Task best = queue.getFirst();
            for (Task t : queue)
            {
                if (t.getPriority() > best.getPriority())
                {
                    best = t;
                }
            }
            queue.remove(best);
            return best;
        }
    }

    @Override
    public void run()
    {
        while (true)
        {
            Task task;
            try
            {
                task = next();
            }
            catch (InterruptedException e)
            {
                // Interruption is the only way out of the loop, and the worker then stops for
                // good.
                return;
            }
            String name = task.getName();
            int action = task.getAction();
            try
            {
                String device = task.getIfaceName();
                if (device != null)
                {
                    // The interface is set before onRun, so a failed lookup reports onRunException
                    // without any onRun.
                    task.setIface(getInterface(device, task.getIfaceType()));
                }
                if (listener != null)
                {
                    listener.onRun(name, action);
                }
                task.run();
                if (listener != null)
                {
                    listener.onRunFinished(name, action);
                }
            }
            catch (SimpleIPException e)
            {
                if (listener != null)
                {
                    // A SimpleIPException is reported as 15 minus its code, so code 2 gives 13.
                    // Any other throwable gives 15.
                    listener.onRunException(name, action, 15 - e.getCode());
                }
            }
            catch (Throwable e)
            {
                if (listener != null)
                {
                    listener.onRunException(name, action, 15);
                }
            }
            finally
            {
                // end() runs after every task that was taken, whether it succeeded, failed or
                // never got its interface.
                task.end();
            }
        }
    }

    public interface Listener
    {
        void onAdd(String name, int action);
        void onRun(String name, int action);
        void onRunFinished(String name, int action);
        void onRunException(String name, int action, int code);
        void onClearAll();
    }
}
