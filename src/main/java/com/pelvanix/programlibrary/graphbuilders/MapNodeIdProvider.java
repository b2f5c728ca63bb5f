/*
 * Gives each distinct domain id a sequential string id ("0", "1", ...) and returns the same id on
 * every later call for it.
 */
package com.pelvanix.programlibrary.graphbuilders;

import com.pelvanix.model.graph.INodeIdProvider;

import java.util.HashMap;
import java.util.Map;

public class MapNodeIdProvider implements INodeIdProvider {
	private final Map<String, String> map = new HashMap<>();
	private int i = 0;

	@Override
	public String getNodeId(String domainId) {
		// Locking on this keeps the counter and the map consistent, so two threads can never get
		// the same number.
		synchronized (this) {
			if (!map.containsKey(domainId)) {
				map.put(domainId, String.format("%d", i++));
			}
			return map.get(domainId);
		}
	}
}
