/*
 * A Box for a sensor device that reports temperature and illuminance. action queues at most one
 * ASSensorsTask at a time on the controller's task controller. The task's run opens the AirSend
 * interface and writes the readings into this object's fields, and its end clears the task slot so
 * another request can be queued. value formats the latest stored readings as text for display.
 */
package com.beldaza.apps.airsend.box;

import android.content.ContentValues;

import com.beldaza.apps.airsend.controller.BaseController;
import com.beldaza.apps.airsend.tools.Task;
import com.beldaza.devices.AirSend;

import java.io.IOException;

public class ASSensors extends Box
{
    private Task task = null;
    /**
     * -1 means no reading yet and shows "--", -2 shows "Error", and zero or more is a reading. The
     * temperature is held in kelvin and converted when shown.
     */
    private double temperature = -1, illuminance = -1;

    public ASSensors(BaseController ctrl, int uid)
    {
        super(ctrl, uid);
    }

    @Override
    public String[] getActions() {
        return new String[] {
                "autoupdate",
                "update"
        };
    }

    @Override
    public String[] getValues() {
        return new String[] {
                "device",
                "temperature",
                "illuminance"
        };
    }

    @Override
    public boolean action(int index) {
        boolean ret = false;
        // While a task is pending or running, further calls are ignored; the slot only reopens
        // when the task's end() runs.
        if (task == null) {
            ContentValues values = getProperties();
            if (index == 0) {
                task = new ASSensorsTask(getName(), index, values.getAsString("device"));
                ctrl.getTaskController().add(task);
            } else if (index == 1) {
                // Index 1 queues the same read with priority 1, index 0 uses the Task default
                // priority, and any other index queues nothing.
                task = new ASSensorsTask(getName(), index, values.getAsString("device"), 1);
                ctrl.getTaskController().add(task);
            }
        }
        return ret;
    }

    @Override
    public String value(int index) {
        String ret = null;

        // Example: 295.15 K gives (22.0 * 10) rounded / 10 = 22.0, shown as "22.0°C". 300.0 K
        // gives 26.85 * 10 = 268.5, which rounds to 269 and is shown as "26.9°C".
        if (index == 1) {
            String temperatureText = "--";
            if (temperature >= 0) {
                // Kelvin to Celsius, rounded to 1 decimal
                temperatureText = String.format("%.1f°C", Math.round((temperature - 273.15) * 10) / 10.0);
            } else if (temperature == -2) {
                temperatureText = "Error";
            }
            ret = temperatureText;
        } else if (index == 2) {
            String illuminanceText = "--";
            if (illuminance >= 0)
                illuminanceText = String.format("% .0f lux", illuminance);
            else if (illuminance == -2)
                illuminanceText = "Error";
            ret = illuminanceText;
        }
        return ret;
    }

    private class ASSensorsTask extends Task
    {
        public ASSensorsTask(String name, int action, Object device)
        {
            super(name, action, device);
        }
        public ASSensorsTask(String name, int action, Object device, int priority)
        {
            super(name, action, device, priority);
        }

        @Override
        public void run() throws IOException
        {
            // An interface that is not an AirSend leaves both readings unchanged.
            if (getIface() != null) {
                if (getIface() instanceof AirSend) {
                    AirSend dev = (AirSend) getIface();
                    if (dev.open()) {
                        temperature = dev.readTemperature();
                        illuminance = dev.readIlluminance();
                    } else {
                        // When the device fails to open, run throws an IOException and the stored
                        // readings keep their previous values.
                        throw new IOException("Device open failed");
                    }
                }
            }
        }

        @Override
        public void end()
        {
            // Frees the single-task slot that action() checks.
            task = null;
        }
    }
}
