/*
 * Has two modes, chosen by the constructor. A null box reads the device's store, and box
 * properties write one packet. Both constructors pass the device name as the interface name, so
 * TaskController sets the AirSend interface before run. In read mode, each store index from 0 to
 * storeSize-1 that storeGet fills becomes a map of pid, addr and counter, handed to updateShared
 * with the device name.
 */
package com.beldaza.apps.airsend.tasks;

import android.content.ContentValues;

import com.beldaza.apps.airsend.controller.BaseController;
import com.beldaza.apps.airsend.tools.Task;
import com.beldaza.devices.AirSend;
import com.beldaza.rf.Packet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * With a device name: reads the device's packet store into BaseController.updateShared. With box
 * properties: puts the box's packet into its device's store, its counter then shared (type 2).
 */
public class PacketStore extends Task
{
    private final BaseController ctrl;
    private final String device;
    private final ContentValues box;

    public PacketStore(BaseController ctrl, String device)
    {
        // Read mode has a null task name and action 0.
        super(null, 0, device);
        this.ctrl = ctrl;
        this.device = device;
        this.box = null;
    }

    public PacketStore(BaseController ctrl, ContentValues box)
    {
        super(box.getAsString("name"), 0, box.getAsString("device"));
        this.ctrl = ctrl;
        this.device = box.getAsString("device");
        this.box = box;
    }

    @Override
    public void run() throws IOException
    {
        if (!(getIface() instanceof AirSend) || !((AirSend) getIface()).open())
        {
            // A plain IOException, which TaskController reports as code 15.
            throw new IOException("Device open failed");
        }
        AirSend dev = (AirSend) getIface();
        if (box == null)
        {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            int size = dev.storeSize();
            for (int i = 0; i < size; i++)
            {
                Packet packet = new Packet(0, 0, 0);
                // Entries that storeGet does not fill are skipped, so positions in the list need
                // not match store indexes.
                if (dev.storeGet(i, packet))
                {
                    Map<String, Object> entry = new HashMap<String, Object>();
                    entry.put("pid", packet.getProtocolId());
                    entry.put("addr", packet.getSourceAddress());
                    entry.put("counter", packet.getRollingCounter());
                    list.add(entry);
                }
            }
            ctrl.updateShared(device, list);
        }
        else
        {
            Integer counter = box.getAsInteger("counter");
            // Sent with command 0; a box with no counter is stored with 0.
            Packet packet = new Packet(box.getAsInteger("pid"), box.getAsLong("addr"), 0, counter != null ? counter : 0);
            if (dev.storePut(packet))
            {
                ContentValues update = new ContentValues();
                update.put("id", box.getAsInteger("id"));
                // counterType 2 marks the counter as kept in the device, and from then on
                // PacketWrite no longer advances it.
                update.put("counterType", 2);
                ctrl.setBoxProperties(update);
            }
        }
    }

    @Override
    public void end()
    {
    }
}
