/*
 * A Box for an off/on remote. Action indices 2 to 5 each queue one PacketWrite task, with the
 * command and repeat count derived from the index.
 */
package com.beldaza.apps.airsend.box;

import android.content.ContentValues;

import com.beldaza.apps.airsend.controller.BaseController;
import com.beldaza.apps.airsend.tasks.PacketWrite;
import com.beldaza.apps.airsend.tools.Task;

public class OffOnRemote extends Box
{
    public OffOnRemote(BaseController ctrl, int uid)
    {
        super(ctrl, uid);
    }

    @Override
    public String[] getActions() {
        return new String[] {
                "autoupdate",
                "update",
                "off",
                "on"
        };
    }

    @Override
    public String[] getValues() {
        return new String[] {
                "device",
                "protocol",
                "address"
        };
    }

    @Override
    public boolean action(int index) {
        boolean ret = false;
        if (index >= 2 && index <= 5) {
            try {
                ContentValues values = getProperties();
                // Trace: 2 ("off") gives command 0 and repeat 0, 3 ("on") gives command 1 and
                // repeat 0, 4 gives command 0 and repeat 4, and 5 gives command 1 and repeat 4.
                // Indices outside 2 to 5 return false without sending.
                int repeat = index > 3 ? 4 : 0;
                int command = (index - 2) % 2;
                Task task = new PacketWrite(ctrl, values, index, repeat, command);
                if (task != null) {
                    ctrl.getTaskController().add(task);
                    ret = true;
                }
            } catch (Exception e) {
                // Exceptions are printed and the call returns false.
                e.printStackTrace();
            }
        }
        return ret;
    }

    @Override
    public String value(int index) {
        String ret = null;
        ContentValues values = getProperties();

        // Index 1 gives the protocol id and 2 the address, as decimal text. Any other index, or a
        // missing key, gives null.
        if (index == 1) {
            if (values.containsKey("pid"))
                ret = "" + values.getAsInteger("pid");
        } else if (index == 2) {
            if (values.containsKey("addr"))
                ret = "" + values.getAsLong("addr");
        }
        return ret;
    }
}
