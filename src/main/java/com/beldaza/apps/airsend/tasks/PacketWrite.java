/*
 * Runs with the AirSend interface that TaskController set from the box's device name. It reads the
 * box properties again from the controller, falling back to the values it was given when that
 * returns null. It then builds a Packet from pid, addr, the requested command and a counter, and
 * passes it to write together with repeat. Only after the write is the counter advanced and saved,
 * and a distant box also sends the new value to AirSend+.
 */
package com.beldaza.apps.airsend.tasks;

import android.content.ContentValues;

import com.beldaza.apps.airsend.controller.BaseController;
import com.beldaza.apps.airsend.tools.Task;
import com.beldaza.devices.AirSend;
import com.beldaza.rf.Frame;
import com.beldaza.rf.Packet;

import java.io.IOException;

/**
 * Sends one command of a box through its device. A counter owned by the APP (counterType other
 * than 2) is advanced after the send; a shared one (2) lives in the device.
 */
public class PacketWrite extends Task
{
    private final BaseController ctrl;
    private final ContentValues box;
    private final int repeat;
    private final int command;

    public PacketWrite(BaseController ctrl, ContentValues box, int action, int repeat, int command)
    {
        super(box.getAsString("name"), action, box.getAsString("device"));
        this.ctrl = ctrl;
        this.box = box;
        this.repeat = repeat;
        this.command = command;
    }

    @Override
    public void run() throws IOException
    {
        if (!(getIface() instanceof AirSend) || !((AirSend) getIface()).open())
        {
            throw new IOException("Device open failed");
        }
        // The counter is read again now, so queued sends each take the next one.
        ContentValues values = ctrl.getBoxProperties(box);
        // Falls back to the values captured when the task was created.
        if (values == null)
        {
            values = box;
        }
        int pid = values.getAsInteger("pid");
        long addr = values.getAsLong("addr");
        int counter = 0;
        // mac takes precedence over counter. With neither key, the packet carries 0.
        if (values.containsKey("mac"))
        {
            counter = values.getAsInteger("mac");
        }
        else if (values.containsKey("counter"))
        {
            counter = values.getAsInteger("counter");
        }
        ((AirSend) getIface()).write(new Frame(new Packet(pid, addr, command, counter)), repeat);

        Integer counterType = values.getAsInteger("counterType");
        // Example: counter 42 with counterType null sends 42 and then stores 43. With counterType
        // 2 nothing is stored.
        if (values.containsKey("counter") && (counterType == null || counterType != 2))
        {
            ContentValues update = new ContentValues();
            update.put("id", values.getAsInteger("id"));
            update.put("counter", counter + 1);
            ctrl.setBoxProperties(update);
            if (values.containsKey("distant"))
            {
                // This runs only after the local save. A failed write throws before either step
                // runs.
                ctrl.synchronizeAirSendPlusServer(values.getAsString("device"), pid, addr, counter + 1);
            }
        }
    }

    @Override
    public void end()
    {
    }
}
