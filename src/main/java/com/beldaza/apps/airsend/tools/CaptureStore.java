/*
 * Collects captured radio packets and, on request, reduces them to one representative packet per
 * protocol id and source address pair. Packets arrive singly or from a frame, and any with
 * protocol id 0 are dropped. getPackets counts each pair, orders the pairs by falling count with
 * protocol 25456 after all others, and for each pair picks a packet carrying that pair's most
 * frequent command. The stored list is read but never changed by getPackets, so it can be called
 * repeatedly.
 */
package com.beldaza.apps.airsend.tools;

import com.beldaza.rf.Frame;
import com.beldaza.rf.Packet;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CaptureStore {
	private Vector<Packet> packets = new Vector<Packet>();
	
	/**
	 * Returns true when at least one packet of the frame was stored; a null frame or one with no
	 * storable packet gives false.
	 */
	public boolean add(Frame frame) {
		boolean ret = false;
		if(frame != null) {
			int pc = frame.getPacketCount();
			for(int i=0; i<pc; i++)
				ret |= add(frame.getPacket(i));
		}
		return ret;
	}
	
	public boolean add(Packet packet) {
		// Duplicates are kept, since their counts drive the choice made in getPackets.
		return packet != null && packet.getProtocolId() != 0 && packets.add(packet);
	}
	
	public int size() {
		return packets.size();
	}
	
	/**
	 * Returns null when nothing is stored; otherwise an array with one packet per distinct
	 * protocol id and source address pair, most frequent pair first.
	 */
	public Packet[] getPackets() {
		Packet[] results = null;
		if(packets.size() > 0) {
			//Get protocol and source address occurrence
			HashMap<PacketUID, Integer> uids = new HashMap<>();
			int i;
			for(i=0; i<packets.size(); i++) {
				// Pairs are matched through PacketUID, whose equality compares protocol id and
				// source address.
				PacketUID puid = new PacketUID(packets.get(i));
				// Removing and re-putting replaces the key with this packet's wrapper, so each
				// group's key ends up holding the last stored packet of that group, which is the
				// default pick below.
				Integer ctr = uids.remove(puid);
				if(ctr != null)
					ctr++;
				else
					ctr = 1;
				uids.put(puid, ctr);
			}
			if(uids.size() > 0) {
				// The array has one slot per distinct pair, and the loop below fills every slot in
				// sorted order.
				results = new Packet[uids.size()];
				List<Map.Entry<PacketUID, Integer>> list = new LinkedList<Map.Entry<PacketUID, Integer>>(uids.entrySet());
				//Sort by occurrence
				Collections.sort(list, new Comparator<Map.Entry<PacketUID, Integer>>() {
					@Override
					public int compare(Map.Entry<PacketUID, Integer> o1, Map.Entry<PacketUID, Integer> o2) {
						//Place protocol 25456 at the end
						boolean last1 = o1.getKey().packet.getProtocolId() == 25456;
						if(last1 != (o2.getKey().packet.getProtocolId() == 25456))
							return last1 ? 1 : -1;
						else
							return o2.getValue().compareTo(o1.getValue());
					}
				});
				//Extract just the first element with the higher occurrence for command code.
				i = 0;
				for(Map.Entry<PacketUID, Integer> entry : list) {
					Packet p = entry.getKey().packet;
					//Get occurrence of each command
					HashMap<Integer, Integer> cmds = new HashMap<>();
					int j;
					for(j=0; j<packets.size(); j++) {
						Packet l = packets.get(j);
						if(l!= null && l.getProtocolId() == p.getProtocolId() && l.getSourceAddress() == p.getSourceAddress()) {
							Integer ctr = cmds.remove(l.getCommand());
							if(ctr != null)
								ctr++;
							else
								ctr = 1;
							cmds.put(l.getCommand(), ctr);
						}
					}
					List<Map.Entry<Integer, Integer>> cmdsList = new LinkedList<Map.Entry<Integer, Integer>>(cmds.entrySet());
					//Sort by occurrence
					Collections.sort(cmdsList, new Comparator<Map.Entry<Integer, Integer>>() {
						@Override
						public int compare(Map.Entry<Integer, Integer> o1, Map.Entry<Integer, Integer> o2) {
							return o2.getValue().compareTo(o1.getValue());
						}
					});
					// The list is never empty, because the group always contains at least its key
					// packet.
					int cmd = cmdsList.get(0).getKey();
					// Example: a group stored as cmd 5, 7, 7 has key packet cmd 5 and most
					// frequent cmd 7, so the first stored packet with cmd 7 is taken instead.
					if(p.getCommand() != cmd) {
						for(j=0; j<packets.size(); j++) {
							Packet l = packets.get(j);
							if(l!= null && l.getProtocolId() == p.getProtocolId() && l.getSourceAddress() == p.getSourceAddress() && l.getCommand() == cmd) {
								p = l;
								break;
							}
						}
					}
					results[i] = p;
					i++;
				}
			}
		}
		return results;
	}
	
	private static class PacketUID {
		private final Packet packet;
		
		PacketUID(Packet p) {
			this.packet = p;
		}
		
		@Override
		public boolean equals(Object o) {
			return this == o || !(o == null || getClass() != o.getClass()) && ((PacketUID) o).packet.getProtocolId() == packet.getProtocolId()
					&& ((PacketUID) o).packet.getSourceAddress() == packet.getSourceAddress();
		}

		@Override
		public int hashCode() {
			int result = 17;
			// Mixes protocol id and source address, the same two fields equals compares, so equal
			// keys hash alike.
			result = 31 * result + packet.getProtocolId();
			result = 31 * result + (int) (packet.getSourceAddress() ^ (packet.getSourceAddress() >>> 32));
			return result;
		}
	}
}
