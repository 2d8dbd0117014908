/*
 * Base for the widgets that show one box, with static helpers that decode a packed long or int
 * state into display text. BOXS maps each box model class to its view class, so callers can build
 * the right view for a box. Subclasses apply state updates and produce their view for a requested
 * type. The helpers read separate bit fields: the bits above bit 16 as a time in seconds, and the
 * low four bits as an error code.
 */
package com.beldaza.apps.airsend.view.box;

import android.content.Context;

import com.beldaza.apps.airsend.R;
import com.beldaza.apps.airsend.box.ASSensors;
import com.beldaza.apps.airsend.box.Box;
import com.beldaza.apps.airsend.box.MultiButtonRemote;
import com.beldaza.apps.airsend.box.OffOnRemote;
import com.beldaza.apps.airsend.box.ShutterRemote;
import com.beldaza.apps.airsend.view.mobile.box.ASSensorsView;
import com.beldaza.apps.airsend.view.mobile.box.MultiButtonRemoteView;
import com.beldaza.apps.airsend.view.mobile.box.OffOnRemoteView;
import com.beldaza.apps.airsend.view.mobile.box.ShutterRemoteView;

import java.util.HashMap;
import java.util.Map;

public abstract class BoxView {
	/**
	 * Filled by the anonymous subclass's instance initializer calling init, so it holds exactly
	 * these four pairs once the class loads.
	 */
	public static final Map<Class, Class> BOXS = new HashMap<Class, Class>() {
		protected void init() {
	        put(ASSensors.class, ASSensorsView.class);
	        put(OffOnRemote.class, OffOnRemoteView.class);
	        put(ShutterRemote.class, ShutterRemoteView.class);
	        put(MultiButtonRemote.class, MultiButtonRemoteView.class);
	    }
	{
		init();
	}};
	
	protected final Box box;
	protected final String name;
	
	public BoxView(Box box) {
		this.box = box;
		this.name = box.getName();
	}
	
	public BoxView(String name) {
		this.name = name;
		this.box = null;
	}
	
	public abstract void setState(long state);
	
	public abstract <T> T getView(Class<T> viewType, Object context);
	
	public String getName() {
		return box.getName();
	}
	
	public void valueResponse(String name, String value) {
	}
	
	public static String getLastUpdate(Context context, long state) {
		String msg = null;
		// Drops the low 16 bits; what remains is compared against epoch seconds.
		long time = (state >> 16) & 0xFFFFFFFFFFFFFFFFL;
		// Values at or below this threshold give null. Otherwise the age in seconds is bucketed,
		// e.g. a time 100 s in the past gives "<5m".
		if(time > 1483275024L) {
			time = (System.currentTimeMillis()/1000-time);
			if(time < 60)
				msg = "<1m";
			else if(time < 300)
				msg = "<5m";
			else if(time < 600)
				msg = "<10m";
			else if(time < 1800)
				msg = "<30m";
			else if(time < 3600)
				msg = "<1h";
			else if(time < 7200)
				msg = "<2h";
			else if(time < 18000)
				msg = "<5h";
			else if(time < 36000)
				msg = "<10h";
			else if(time < 86400)
				msg = "<1d";
			else if(time < 172800)
				msg = "<2d";
			else if(time < 259200)
				msg = "<3d";
			else if(time < 345600)
				msg = "<4d";
			else if(time < 432000)
				msg = "<5d";
			else if(time < 604800)
				msg = "<1w";
			else
				msg = ">1w";
		}
		return msg;
	}
	
	public static String getErrorMessage(Context context, int state) {
		String msg = null;
		// Only the low four bits count. Codes 0 to 4 give null, and 5, 6, 7 and 15 fall to the
		// unknown message; e.g. state 0x2D has code 13, the lost response message.
		int error = (state & 0xF);
		if(error > 4) {
			if(error == 14)
				msg = context.getString(R.string.errorConnectionLost);
			else if(error == 13)
				msg = context.getString(R.string.errorResponseLost);
			else if(error == 12)
				msg = context.getString(R.string.errorPassword);
			else if(error == 11)
				msg = context.getString(R.string.errorDeviceLocked);
			else if(error == 10)
				msg = context.getString(R.string.errorConnectionClosed);
			else if(error == 9)
				msg = context.getString(R.string.errorDatasizeLimit);
			else if(error == 8)
				msg = context.getString(R.string.errorConnectionTimeout);
			else
				msg = context.getString(R.string.errorUnknown);
		}
		return msg;
	}
	
	/**
	 * Type 0 and any negative type map to OffOnRemote, 1 to ShutterRemote, and 2 or more to
	 * MultiButtonRemote.
	 */
	public static String getRemoteTypeName(int type) {
		String typeName;
		if(type == 0)
			typeName = OffOnRemote.class.getName();
		else if(type == 1)
			typeName = ShutterRemote.class.getName();
		else if(type >= 2)
			typeName = MultiButtonRemote.class.getName();
		else
			typeName = OffOnRemote.class.getName();
		return typeName;
	}
}
