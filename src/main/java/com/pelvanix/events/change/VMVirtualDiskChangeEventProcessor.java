/*
 * Overrides the membership-event factory so the inherited MembershipChangeEventProcessor logic
 * gets a new VMVirtualDiskChangeEvent on each call.
 */
package com.pelvanix.events.change;

import com.pelvanix.model.core.events.MembershipChangeEvent;
import com.pelvanix.model.core.events.VMVirtualDiskChangeEvent;

public class VMVirtualDiskChangeEventProcessor extends MembershipChangeEventProcessor{

    @Override
    protected MembershipChangeEvent createMembershipEvent() {
        return new VMVirtualDiskChangeEvent();
    }

}
