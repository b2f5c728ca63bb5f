/*
 * Pairs one address entry with the addresses it overlaps; the set is copied on construction and on
 * read, so callers never share the stored set.
 */
package com.pelvanix.ip.subnet;

import com.pelvanix.model.core.IpAddress;

import java.util.HashSet;
import java.util.Set;

public class SubnetOverlap {
	
	private final IpAddress errorEntry;
	private final Set<IpAddress> overlaps = new HashSet<>();
	
	public SubnetOverlap(IpAddress errorEntry, Set<IpAddress> overlaps) {
		this.errorEntry = errorEntry;
		// Passing a null set throws NullPointerException here.
		this.overlaps.addAll(overlaps);
	}

	public IpAddress getErrorEntry() {
		return errorEntry;
	}

	public Set<IpAddress> getOverlaps() {
		return new HashSet<>(this.overlaps);
	}
	
	
	
	

}
