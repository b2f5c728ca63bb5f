package com.pelvanix.programs.store.vmware.vcenter.mapper;

/**
 * Exception raised while mapping virtual NICs.
 */
public class VnicMapException extends Exception {
	/**
	 * This is a checked exception, so callers must catch or declare it.
	 */
	public VnicMapException(String message) {
	 super(message);
	}
}
