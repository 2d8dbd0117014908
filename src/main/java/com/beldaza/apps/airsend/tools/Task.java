/*
 * Abstract base for a named unit of work identified by an integer action, bound to an interface
 * object whose expected class defaults to AirSend. Subclasses supply run and end.
 */
package com.beldaza.apps.airsend.tools;

import com.beldaza.devices.AirSend;

import java.io.IOException;

public abstract class Task {
	protected final String name;
	protected final int action;
	private Object iface = null;
	private Class<?> ifaceType = AirSend.class;
	protected final int priority;
	
	public Task(String name, int action, Object iface) {
		this.name = name;
		this.action = action;
		this.iface = iface;
		this.priority = 0;
	}
	
	public Task(String name, int action, Object iface, int priority) {
		this.name = name;
		this.action = action;
		this.iface = iface;
		// A negative priority is clamped, so -3 becomes 0.
		this.priority = (priority < 0) ? 0 : priority;
	}
	
	public Task(String name, int action, Object iface, Class<?> ifaceType) {
		this.name = name;
		this.action = action;
		this.iface = iface;
		// Only this constructor replaces the default expected interface class.
		this.ifaceType = ifaceType;
		this.priority = 0;
	}
	
	public String getName() {
		return name;
	}
	public int getAction() {
		return action;
	}
	public void setIface(Object iface) {
		this.iface = iface;
	}
	/**
	 * Returns null when the interface is unset or is not a String.
	 */
	public String getIfaceName() {
		if(iface != null && iface instanceof String)
			return (String)iface;
		else
			return null;
	}
	public Object getIface() {
		return iface;
	}
	public Class<?> getIfaceType() {
		return ifaceType;
	}
	public int getPriority() {
		return priority;
	}
	
	public abstract void end();
	public abstract void run() throws IOException;
}
