/*
 * Names the rule's GO sides, simple properties and IP range kinds that masking uses.
 */
package com.pelvanix.events.firewall.mask;

public class MaskingTypes {
	public enum GO {
		SOURCE,
		DESTINATION,
		APPLIED_TO
	}
	
	public enum SimpleProperty {
		DIRECTION,
		PACKET_TYPE,
		APP_GUID,
		FIREWALL_TYPE
	}
	
	public enum IPRange {
	    STATIC_IPS,
	    TRANSLATED_IPS
	}
}
