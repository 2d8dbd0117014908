package com.beldaza.storage;

import com.beldaza.content.SimpleIPLocator;

public class SimpleIPConfig {

	/**Get connection information in your storage
	 * 
	 * @param configName - the unique field name of your config
	 * @return the simple ip configuration
	 */
	public static SimpleIPLocator createFromNode(Node rootNode, String configName) {
		SimpleIPLocator ret = null;
		
		// A null root or null name gives null.
		if(rootNode == null || configName == null) return ret;
		
		Node config = rootNode.getChild(configName);
		if(config != null)
		{
			ret = new SimpleIPLocator();
			
			// Missing ints read as -1 with UserPrefs. Lock is on only for exactly 1, and gateway
			// for any positive value.
			ret.setProtocol(config.getInt("proto"));
			ret.setIp(config.getString("ip"));
			ret.setPassword(config.getString("password"));
			ret.setLock(config.getInt("lock") == 1);
			ret.setGateway(config.getInt("gatewayproto") > 0);
			ret.setRemoteHost(config.getString("rhost"));
			
			int rp = config.getInt("rport");
			// A non-positive port is not applied.
			if(rp > 0) ret.setRemotePort(rp);
			int timeout = config.getInt("timeout");
			// A missing timeout (-1) falls back to 3000.
			if(timeout < 0) timeout = 3000;
			ret.setTimeout(timeout);
		}
		
		return ret;
	}
	
	/**Save connection information in your storage
	 * 
	 * @param configName - the unique field name of your config
	 * @param conf - the config object that you need to save
	 */
	public static boolean save(SimpleIPLocator conf, Node rootNode, String configName)
	{
		boolean ret = true;

		if(rootNode == null) return false;
		
		// Any positive value reads back as gateway enabled.
		final int gatewayStatusOk = 0x8447;
		
		// An existing child is reused, so saving again overwrites its fields.
		Node base = rootNode.addChild(configName);
		if(base != null) {
			base.saveInt("proto", conf.getProtocol());
			// UserPrefs skips null strings, so each one is cleared first: a null field leaves no
			// older stored value behind.
			base.clear("ip");
			base.saveString("ip", conf.getIp());
			base.clear("password");
			base.saveString("password", conf.getPassword());
			base.saveInt("lock", conf.getLock()?1:0);
			base.saveInt("gatewayproto", conf.getGateway()?gatewayStatusOk:0);
			base.saveInt("timeout", conf.getTimeout());
			base.clear("rhost");
			base.saveString("rhost", conf.getRemoteHost());
			base.saveInt("rport", conf.getRemotePort());
		}
		else ret = false;
		
		return ret;
	}
}
