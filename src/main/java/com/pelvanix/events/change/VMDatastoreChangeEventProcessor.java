/*
 * Overrides the membership-event factory so the inherited MembershipChangeEventProcessor logic
 * gets a new VMDatastoreChangeEvent on each call.
 */
package com.pelvanix.events.change;

import com.pelvanix.model.core.events.MembershipChangeEvent;
import com.pelvanix.model.core.events.VMDatastoreChangeEvent;

public class VMDatastoreChangeEventProcessor extends MembershipChangeEventProcessor {

    @Override
    protected MembershipChangeEvent createMembershipEvent() {
        return new VMDatastoreChangeEvent();
    }

}
