/*
 * Abstract base for mappers that turn a JSON intent payload into a list of events. Subclasses
 * implement map and share the JSON key constants and the GUID helpers. A GUID is built by sorting
 * the caller's key list in place, wrapping each key in brackets and appending a dash and the
 * intent type.
 */
package com.pelvanix.programs.veriflow.intents;

import com.pelvanix.model.core.events.IEvent;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class BaseVeriflowIntentMapper {
	protected final Logger logger = LoggerFactory.getLogger(this.getClass().getName());
	public static final String FLOWS = "flows";
	public static final String INTERFACE_ID = "interface_id";
	public static final String META_INFO = "meta_info";
	public static final String PRIMITIVE = "primitive";
	public static final String REASON = "reason";
	public static final String SOURCE_DEVICE_ID = "source_device_id";
	public static final String SOURCE_INTERFACE_ID = "source_interface_id";
	public static final String SUB_RESULTS = "sub_results";
	public static final String TARGET_DEVICE_ID = "target_device_id";
	public static final String TARGET_INTERFACE_ID = "target_interface_id";
	public static final String TITLE = "title";
	public static final String FUNCTIONAL_HASH = "functional_hash";
    public static final String PATHS = "paths";
    public static final String SPEC_GROUPS = "spec_groups";
	public static final String DATA = "Data";
	/**
	 * Upper bound on how many sorted keys generateGuidTrimmed keeps.
	 */
	final int guidLen = 5;
	
	abstract public List<IEvent> map();
	
	/**
	 * Does not sort, so callers must order the keys first; for example keys a and b with type X
	 * give "[a][b]-X".
	 */
	private String guidGenerator(List<String> objectMKs, String veriflowIntentType) 
	{
		StringBuilder sb = new StringBuilder();
		for (String mk : objectMKs) {
			sb.append("[" + mk + "]");
		}
		sb.append("-" + veriflowIntentType);
		
		return sb.toString();
	}
	
	public String generateGuid(List<String> objectMKs, String veriflowIntentType) {
		// Sorting in place means the same set of keys in any order yields the same GUID, and it
		// requires a mutable list.
		Collections.sort(objectMKs);
		return guidGenerator(objectMKs, veriflowIntentType);
	}
	
	public String generateGuidTrimmed(List<String> objectMKs, String veriflowIntentType) {
		Collections.sort(objectMKs);
		// With seven keys only the first five after sorting are kept, as a subList view of the
		// caller's list; five or fewer are used whole.
		objectMKs = objectMKs.size() > guidLen ? objectMKs.subList(0, guidLen) : objectMKs;
		return guidGenerator(objectMKs, veriflowIntentType);
	}
}
