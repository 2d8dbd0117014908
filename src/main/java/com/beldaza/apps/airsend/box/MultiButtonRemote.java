/*
 * A Box for a multi-button remote. Each accepted action index queues one PacketWrite task on the
 * controller's task controller. The repeat count comes from the index, and the command comes from
 * the stored "opt" property or defaults to TOGGLE.
 */
package com.beldaza.apps.airsend.box;

import android.content.ContentValues;

import com.beldaza.apps.airsend.controller.BaseController;
import com.beldaza.apps.airsend.tasks.PacketWrite;
import com.beldaza.apps.airsend.tools.Task;
import com.beldaza.rf.Packet;

public class MultiButtonRemote extends Box
{
    public MultiButtonRemote(BaseController ctrl, int uid)
    {
        super(ctrl, uid);
    }

    @Override
    public String[] getActions() {
        return new String[] {
                "autoupdate",
                "update",
                "press"
        };
    }

    @Override
    public String[] getValues() {
        return new String[] {
                "device",
                "protocol",
                "address",
                "buttons"
        };
    }

    @Override
    public boolean action(int index) {
        boolean ret = false;
        // This accepts 32 indices: 2 to 17 send with repeat 0, and 18 to 33 send with repeat 4.
        // Example: index 20 gives repeat 4. The index itself is passed to PacketWrite as well.
        if (index >= 2 && index <= 33) {
            int repeat = index > 17 ? 4 : 0;
            try {
                ContentValues values = getProperties();
                int command = values.containsKey("opt") ? values.getAsInteger("opt") : Packet.Command_TOGGLE;
                Task task = new PacketWrite(ctrl, values, index, repeat, command);
                if (task != null) {
                    ctrl.getTaskController().add(task);
                    ret = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    @Override
    public String value(int index) {
        String ret = null;
        ContentValues values = getProperties();

        // Index 1 gives the protocol id, 2 the address and 3 the button count, each as text. Index
        // 0 and any missing key give null.
        if (index == 1) {
            if (values.containsKey("pid"))
                ret = "" + values.getAsInteger("pid");
        } else if (index == 2) {
            if (values.containsKey("addr"))
                ret = "" + values.getAsLong("addr");
        } else if (index == 3) {
            // There is always only 1 button under the MultiButton config
            ret = "1";
        }
        return ret;
    }
}
