/*
 * Runs on the task worker with the AirSend interface that TaskController set. It polls read() for
 * up to captureTime ms and collects the frames in a CaptureStore. The listener works in both
 * directions: isActive can stop the capture early and setProgress gets the elapsed percentage. At
 * the end setResult gets whatever the store holds, together with the code.
 */
package com.beldaza.apps.airsend.tasks;

import com.beldaza.apps.airsend.tools.CaptureStore;
import com.beldaza.apps.airsend.tools.Task;
import com.beldaza.devices.AirSend;
import com.beldaza.devices.SimpleIPException;
import com.beldaza.rf.Frame;
import com.beldaza.rf.Packet;

/**
 * Captures the RF packets that a device hears during a few seconds, while the listener is active.
 * Result codes: 0 packets found, 1 nothing received, 2 no packet found in what was received,
 * 3 link error, else 15 - SimpleIPException code.
 */
public class PacketRead extends Task
{
    private static final int captureTime = 3000;
    private final Listener listener;

    public PacketRead(String name, int action, Object iface, Listener listener)
    {
        super(name, action, iface);
        this.listener = listener;
    }

    @Override
    public void run()
    {
        CaptureStore store = new CaptureStore();
        int code;
        try
        {
            if (!(getIface() instanceof AirSend) || !((AirSend) getIface()).open())
            {
                code = 3;
            }
            else
            {
                boolean received = false;
                long start = System.currentTimeMillis();
                long elapsed;
                while ((elapsed = System.currentTimeMillis() - start) < captureTime && listener.isActive())
                {
                    // Progress is the elapsed time in percent: 1500 ms of 3000 gives 50. It stays
                    // at 99 or below, because the loop ends before elapsed reaches 3000.
                    listener.setProgress((int) (elapsed * 100 / captureTime));
                    Frame frame = new Frame();
                    if (((AirSend) getIface()).read(frame, false))
                    {
                        received = true;
                        store.add(frame);
                    }
                    else
                    {
                        // A failed read waits 100 ms before polling again; a successful one polls
                        // again at once.
                        Thread.sleep(100);
                    }
                }
                // Gives 0 if the store kept a packet, 2 if frames arrived but none was kept, and 1
                // if no frame arrived.
                code = store.size() > 0 ? 0 : received ? 2 : 1;
            }
        }
        catch (SimpleIPException e)
        {
            // For example, code 2 gives 13, the same mapping TaskController uses.
            code = 15 - e.getCode();
        }
        catch (Exception e)
        {
            code = 3;
        }
        listener.setResult(store.getPackets(), code);
    }

    @Override
    public void end()
    {
    }

    public interface Listener
    {
        boolean isActive();
        void setProgress(int value);
        void setResult(Packet[] packets, int errorCode);
    }
}
