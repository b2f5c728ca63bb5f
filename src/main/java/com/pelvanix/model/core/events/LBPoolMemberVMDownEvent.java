/*
 * Problem event on BaseProblem that holds a single reference in vmRef, which stays null until
 * setVmRef stores one.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * Event: LB pool member VM down event.
 */
public class LBPoolMemberVMDownEvent extends BaseProblem {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.LBPoolMemberVMDownEvent";

    private Reference vmRef;

    public Reference getVmRef() {
        return vmRef;
    }

    public void setVmRef(Reference vmRef) {
        this.vmRef = vmRef;
    }
}
