/*
 * Builds the form for adding an AirSend sensors box. It inflates the layout, fills the device
 * spinner from the activity's device list, pre-fills the name and an optional message, and wires
 * the add button. On click, the chosen device name goes into a parameter map with a fixed device
 * type. The activity's onBoxAddClick then receives the typed name along with the sensors box class
 * name and this view's class name.
 */
package com.beldaza.apps.airsend.view.mobile.box.add;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldaza.apps.airsend.BoxAddDetailsActivity;
import com.beldaza.apps.airsend.R;
import com.beldaza.apps.airsend.box.ASSensors;

import java.util.HashMap;

public class ASSensorsAddView {
	/**
	 * Class names handed to onBoxAddClick to identify the box type to create and the add view that
	 * made it.
	 */
	private final static String type = ASSensors.class.getName();
	private final static String typeView = ASSensorsAddView.class.getName();
	
	public static View get(final String msg, final String name, final HashMap<String, String> params, final BoxAddDetailsActivity controller) {
		try {
		    LayoutInflater layoutInflater = LayoutInflater.from(controller.getBaseContext());
	        View v = layoutInflater.inflate(R.layout.box_add_assensors, null);
	        final TextView nameText = (TextView)v.findViewById(R.id.name);
	        final TextView msgText = (TextView)v.findViewById(R.id.msg);
	        final Spinner deviceSelect = (Spinner)v.findViewById(R.id.devicesList);
	        final Button addBtn = (Button)v.findViewById(R.id.add);
	        
    		// When the list is null the spinner gets no adapter, so getSelectedItem returns null
    		// and the add button shows the no-device error instead.
    		final String devices[] = controller.getDeviceListName();
    		if (devices != null) {
    			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(controller.getBaseContext(), android.R.layout.simple_spinner_item, devices);
    			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    			deviceSelect.setAdapter(spinnerArrayAdapter);
    		}
	        if (name != null) {
	            nameText.setText(name);
	        }
	        
	        if (msg != null) {
	            msgText.setText(msg);
	            msgText.setVisibility(View.VISIBLE);
	        } else {
	            // Without a message the text view is hidden, and the click handler reuses it for
	            // errors.
	            msgText.setVisibility(View.GONE);
	        }
	        addBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                	Object device = deviceSelect.getSelectedItem();
                	if (device == null) {
                		msgText.setText(controller.getString(R.string.errorNoASDevice));
	    	            msgText.setVisibility(View.VISIBLE);
                	} else if (controller != null) {
    	                HashMap<String, String> p = new HashMap<String, String>();
    	                p.put("device",  device.toString());
    	          	  	p.put("deviceType", "com.beldaza.devices.AirSend");
    	                controller.onBoxAddClick(nameText.getText().toString(), type, typeView, p, true);
                	}
                }
	        });
	        
	        return v;
		} catch (Exception e) {
			// Any failure while building the form yields null instead of a view.
			e.printStackTrace();
			return null;
		}
	}
}
