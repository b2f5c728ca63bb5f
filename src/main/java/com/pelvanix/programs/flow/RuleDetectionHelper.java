/*
 * Declares an empty package-private class with no members.
 */
package com.pelvanix.programs.flow;

class RuleDetectionHelper {
}
