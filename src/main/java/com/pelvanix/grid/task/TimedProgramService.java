/*
 * Declares an empty public class with no fields and no methods.
 */
package com.pelvanix.grid.task;

public class TimedProgramService {
}
