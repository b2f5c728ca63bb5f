/*
 * Holds a fixed lookup from IP protocol numbers to short protocol names, filled once in a static
 * block and read through two static methods. The table spans keys 0 to 142 but has gaps: 1, 2, 6,
 * 17 and 58 have no entry, and neither does any value above 142. For all of these, get returns
 * null and containsKey returns false.
 */
package com.pelvanix.programs.store.vmware.nsx.utils;

import java.util.HashMap;
import java.util.Map;

public class IpProtocolMap {
	
	
	
	/**
	 * Keys are Long; an int argument will not compile, while a long such as 47L boxes to a Long
	 * equal to the stored key. The map is private and no method writes to it after the static
	 * block.
	 */
	private static Map<Long, String> ipProtocolMap = new HashMap<>();
	static {
		ipProtocolMap.put((long) 0,"HOPOPT");
		ipProtocolMap.put((long) 3,"GGP");
		ipProtocolMap.put((long) 4,"IPv4");
		ipProtocolMap.put((long) 5,"ST");
		ipProtocolMap.put((long) 7,"CBT");
		ipProtocolMap.put((long) 8,"EGP");
		ipProtocolMap.put((long) 9,"IGP");
		ipProtocolMap.put((long) 10,"BBN-RCC-MON");
		ipProtocolMap.put((long) 11,"NVP-II");
		ipProtocolMap.put((long) 12,"PUP");
		ipProtocolMap.put((long) 13,"ARGUS");
		ipProtocolMap.put((long) 14,"EMCON");
		ipProtocolMap.put((long) 15,"XNET");
		ipProtocolMap.put((long) 16,"CHAOS");
		ipProtocolMap.put((long) 18,"MUX");
		ipProtocolMap.put((long) 19,"DCN-MEAS");
		ipProtocolMap.put((long) 20,"HMP");
		ipProtocolMap.put((long) 21,"PRM");
		ipProtocolMap.put((long) 22,"XNS-IDP");
		ipProtocolMap.put((long) 23,"TRUNK-1");
		ipProtocolMap.put((long) 24,"TRUNK-2");
		ipProtocolMap.put((long) 25,"LEAF-1");
		ipProtocolMap.put((long) 26,"LEAF-2");
		ipProtocolMap.put((long) 27,"RDP");
		ipProtocolMap.put((long) 28,"IRTP");
		ipProtocolMap.put((long) 29,"ISO-TP4");
		ipProtocolMap.put((long) 30,"NETBLT");
		ipProtocolMap.put((long) 31,"MFE-NSP");
		ipProtocolMap.put((long) 32,"MERIT-INP");
		ipProtocolMap.put((long) 33,"DCCP");
		ipProtocolMap.put((long) 34,"3PC");
		ipProtocolMap.put((long) 35,"IDPR");
		ipProtocolMap.put((long) 36,"XTP");
		ipProtocolMap.put((long) 37,"DDP");
		ipProtocolMap.put((long) 38,"IDPR-CMTP");
		ipProtocolMap.put((long) 39,"TP++");
		ipProtocolMap.put((long) 40,"IL");
		ipProtocolMap.put((long) 41,"IPv6");
		ipProtocolMap.put((long) 42,"SDRP");
		ipProtocolMap.put((long) 43,"IPv6-Route");
		ipProtocolMap.put((long) 44,"IPv6-Frag");
		ipProtocolMap.put((long) 45,"IDRP");
		ipProtocolMap.put((long) 46,"RSVP");
		ipProtocolMap.put((long) 47,"GRE");
		ipProtocolMap.put((long) 48,"DSR");
		ipProtocolMap.put((long) 49,"BNA");
		ipProtocolMap.put((long) 50,"ESP");
		ipProtocolMap.put((long) 51,"AH");
		ipProtocolMap.put((long) 52,"I-NLSP");
		ipProtocolMap.put((long) 53,"SWIPE");
		ipProtocolMap.put((long) 54,"NARP");
		ipProtocolMap.put((long) 55,"MOBILE");
		ipProtocolMap.put((long) 56,"TLSP");
		ipProtocolMap.put((long) 57,"SKIP");
		ipProtocolMap.put((long) 59,"IPv6-NoNxt");
		ipProtocolMap.put((long) 60,"IPv6-Opts");
		// Keys 61, 63, 68, 99 and 114 hold descriptions beginning with "any" rather than short
		// names, so code that formats or parses names must allow spaces.
		ipProtocolMap.put((long) 61,"any host internal protocol");
		ipProtocolMap.put((long) 62,"CFTP");
		ipProtocolMap.put((long) 63,"any local network");
		ipProtocolMap.put((long) 64,"SAT-EXPAK");
		ipProtocolMap.put((long) 65,"KRYPTOLAN");
		ipProtocolMap.put((long) 66,"RVD");
		ipProtocolMap.put((long) 67,"IPPC");
		ipProtocolMap.put((long) 68,"any distributed file system");
		ipProtocolMap.put((long) 69,"SAT-MON");
		ipProtocolMap.put((long) 70,"VISA");
		ipProtocolMap.put((long) 71,"IPCV");
		ipProtocolMap.put((long) 72,"CPNX");
		ipProtocolMap.put((long) 73,"CPHB");
		ipProtocolMap.put((long) 74,"WSN");
		ipProtocolMap.put((long) 75,"PVP");
		ipProtocolMap.put((long) 76,"BR-SAT-MON");
		ipProtocolMap.put((long) 77,"SUN-ND");
		ipProtocolMap.put((long) 78,"WB-MON");
		ipProtocolMap.put((long) 79,"WB-EXPAK");
		ipProtocolMap.put((long) 80,"ISO-IP");
		ipProtocolMap.put((long) 81,"VMTP");
		ipProtocolMap.put((long) 82,"SECURE-VMTP");
		ipProtocolMap.put((long) 83,"VINES");
		ipProtocolMap.put((long) 84,"IPTM");
		ipProtocolMap.put((long) 85,"NSFNET-IGP");
		ipProtocolMap.put((long) 86,"DGP");
		ipProtocolMap.put((long) 87,"TCF");
		ipProtocolMap.put((long) 88,"EIGRP");
		ipProtocolMap.put((long) 89,"OSPFIGP");
		ipProtocolMap.put((long) 90,"Sprite-RPC");
		ipProtocolMap.put((long) 91,"LARP");
		ipProtocolMap.put((long) 92,"MTP");
		ipProtocolMap.put((long) 93,"AX.25");
		ipProtocolMap.put((long) 94,"IPIP");
		ipProtocolMap.put((long) 95,"MICP");
		ipProtocolMap.put((long) 96,"SCC-SP");
		ipProtocolMap.put((long) 97,"ETHERIP");
		ipProtocolMap.put((long) 98,"ENCAP");
		ipProtocolMap.put((long) 99,"any private encryption scheme");
		ipProtocolMap.put((long) 100,"GMTP");
		ipProtocolMap.put((long) 101,"IFMP");
		ipProtocolMap.put((long) 102,"PNNI");
		ipProtocolMap.put((long) 103,"PIM");
		ipProtocolMap.put((long) 104,"ARIS");
		ipProtocolMap.put((long) 105,"SCPS");
		ipProtocolMap.put((long) 106,"QNX");
		// Names may contain slashes, dots, plus signs and spaces (A/N, AX.25, TP++), so code that
		// uses them as identifiers must escape them.
		ipProtocolMap.put((long) 107,"A/N");
		ipProtocolMap.put((long) 108,"IPComp");
		ipProtocolMap.put((long) 109,"SNP");
		ipProtocolMap.put((long) 110,"Compaq-Peer");
		ipProtocolMap.put((long) 111,"IPX-in-IP");
		ipProtocolMap.put((long) 112,"VRRP");
		ipProtocolMap.put((long) 113,"PGM");
		ipProtocolMap.put((long) 114,"any 0-hop protocol");
		ipProtocolMap.put((long) 115,"L2TP");
		ipProtocolMap.put((long) 116,"DDX");
		ipProtocolMap.put((long) 117,"IATP");
		ipProtocolMap.put((long) 118,"STP");
		ipProtocolMap.put((long) 119,"SRP");
		ipProtocolMap.put((long) 120,"UTI");
		ipProtocolMap.put((long) 121,"SMP");
		ipProtocolMap.put((long) 122,"SM");
		ipProtocolMap.put((long) 123,"PTP");
		ipProtocolMap.put((long) 124,"ISIS over IPv4");
		ipProtocolMap.put((long) 125,"FIRE");
		ipProtocolMap.put((long) 126,"CRTP");
		ipProtocolMap.put((long) 127,"CRUDP");
		ipProtocolMap.put((long) 128,"SSCOPMCE");
		ipProtocolMap.put((long) 129,"IPLT");
		ipProtocolMap.put((long) 130,"SPS");
		ipProtocolMap.put((long) 131,"PIPE");
		ipProtocolMap.put((long) 132,"SCTP");
		ipProtocolMap.put((long) 133,"FC");
		ipProtocolMap.put((long) 134,"RSVP-E2E-IGNORE");
		ipProtocolMap.put((long) 135,"Mobility Header");
		ipProtocolMap.put((long) 136,"UDPLite");
		ipProtocolMap.put((long) 137,"MPLS-in-IP");
		ipProtocolMap.put((long) 138,"manet");
		ipProtocolMap.put((long) 139,"HIP");
		ipProtocolMap.put((long) 140,"Shim6");
		ipProtocolMap.put((long) 141,"WESP");
		// 142 is the highest key; every number from 143 upward maps to nothing.
		ipProtocolMap.put((long) 142,"ROHC");
	}
	 
	/**
	 * Returns the name or null; for example get(47L) gives GRE, while get(6L) and get(null) both
	 * give null.
	 */
	public static String  get(Long protocol) {
		return ipProtocolMap.get(protocol);
	}
	/**
	 * True only for keys placed in the static block, so containsKey(58L) is false even though 57
	 * and 59 are present.
	 */
	public static boolean containsKey(Long protocol) {
		return ipProtocolMap.containsKey(protocol);
	}
	 
	
}
