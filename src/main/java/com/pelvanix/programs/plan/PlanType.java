/*
 * Enumerates four plan kinds: ALL, FLOWS, VMS and OTHERS.
 */
package com.pelvanix.programs.plan;

public enum PlanType {
    ALL,
    FLOWS,
    VMS, OTHERS
}
