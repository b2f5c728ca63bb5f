/*
 * Holds a fixed lookup from EtherType values to readable protocol names, filled once in a static
 * block and read through two static methods. No method adds or removes entries, so the table is
 * complete once the class loads.
 */
package com.pelvanix.programs.store.vmware.nsx.utils;

import java.util.HashMap;
import java.util.Map;

public class EtherProtocolMap {
/**
 * Keys are Long, so callers must pass a Long such as 0x0800L; an int argument does not compile
 * against these methods because an int cannot box to Long.
 */
private static Map<Long, String> etherProtocolMap = new HashMap<>();
	
	static {
		etherProtocolMap.put((long) 0x0800,"IPv4");
		etherProtocolMap.put((long) 0x0806,"ARP");
		etherProtocolMap.put((long) 0x0842,"Wake-on-LAN");
		etherProtocolMap.put((long) 0x22F0,"Audio Video Transport Protocol");
		etherProtocolMap.put((long) 0x22F3,"TRILL");
		etherProtocolMap.put((long) 0x6003,"DECnet");
		etherProtocolMap.put((long) 0x8035,"RARP");
		etherProtocolMap.put((long) 0x809B,"AppleTalk (Ethertalk)");
		etherProtocolMap.put((long) 0x80F3,"AppleTalk (AARP)");
		etherProtocolMap.put((long) 0x8100,"VLAN-tagged frame");
		// The two IPX entries carry their value in the name so they stay distinct when displayed.
		etherProtocolMap.put((long) 0x8137,"IPX - 0x8137");
		etherProtocolMap.put((long) 0x8138,"IPX - 0x8138");
		etherProtocolMap.put((long) 0x8204,"QNX Qnet");
		etherProtocolMap.put((long) 0x86DD,"IPv6");
		etherProtocolMap.put((long) 0x8808,"Ethernet flow control");
		etherProtocolMap.put((long) 0x8809,"Slow Protocols");
		etherProtocolMap.put((long) 0x8819,"CobraNet");
		etherProtocolMap.put((long) 0x8847,"MPLS unicast");
		etherProtocolMap.put((long) 0x8848,"MPLS multicast");
		etherProtocolMap.put((long) 0x8863,"PPPoE Discovery Stage");
		etherProtocolMap.put((long) 0x8864,"PPPoE Session Stage");
		etherProtocolMap.put((long) 0x887B,"HomePlug 1.0 MME");
		etherProtocolMap.put((long) 0x888E,"EAP over LAN");
		etherProtocolMap.put((long) 0x8892,"PROFINET");
		etherProtocolMap.put((long) 0x889A,"HyperSCSI");
		etherProtocolMap.put((long) 0x88A2,"ATA over Ethernet");
		etherProtocolMap.put((long) 0x88A4,"EtherCAT");
		etherProtocolMap.put((long) 0x88A8,"Provider Bridging & Shortest Path Bridging");
		etherProtocolMap.put((long) 0x88AB,"Ethernet Powerlink");
		etherProtocolMap.put((long) 0x88CC,"LLDP");
		etherProtocolMap.put((long) 0x88CD,"SERCOS III");
		etherProtocolMap.put((long) 0x88E1,"HomePlug AV MME");
		etherProtocolMap.put((long) 0x88E3,"Media Redundancy Protocol");
		etherProtocolMap.put((long) 0x88E5,"MAC security");
		etherProtocolMap.put((long) 0x88F7,"PTP over Ethernet");
		etherProtocolMap.put((long) 0x8902,"Connectivity Fault Management");
		etherProtocolMap.put((long) 0x8906,"FCoE");
		etherProtocolMap.put((long) 0x8914,"FCoE Initialization Protocol");
		etherProtocolMap.put((long) 0x8915,"RoCE");
		etherProtocolMap.put((long) 0x892F,"HSR");
		etherProtocolMap.put((long) 0x9000,"Ethernet Configuration Testing Protocol");
		etherProtocolMap.put((long) 0xCAFE,"Veritas Low Latency Transport");
		
	}
	
	/**
	 * Returns null for any value not in the table, for example get(0x0801L); a null argument also
	 * returns null.
	 */
	public static String  get(Long protocol) {
		return etherProtocolMap.get(protocol);
	}
	/**
	 * Lets callers tell an unknown value apart before calling get; returns false for null.
	 */
	public static boolean containsKey(Long protocol) {
		return etherProtocolMap.containsKey(protocol);
	}
}
