/*
 * Unchecked exception whose message reports the rule-mapped vnic count given when it is created.
 */
package com.pelvanix.programs.security;

public class TranslationThresholdCountReachedException extends RuntimeException {

	private static final String errorMsg = "Avoiding further translation run as rule mapped vnic count is %s";

	public TranslationThresholdCountReachedException(int count) {
		super(String.format(errorMsg, count));
	}
}
