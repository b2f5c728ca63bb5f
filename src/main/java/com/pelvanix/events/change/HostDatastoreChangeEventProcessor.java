/*
 * Specialises membership change processing so the event it creates is a HostDatastoreChangeEvent;
 * everything else is inherited.
 */
package com.pelvanix.events.change;

import com.pelvanix.model.core.events.HostDatastoreChangeEvent;
import com.pelvanix.model.core.events.MembershipChangeEvent;

public class HostDatastoreChangeEventProcessor extends MembershipChangeEventProcessor {
    @Override
    protected MembershipChangeEvent createMembershipEvent() {
        return new HostDatastoreChangeEvent();
    }
}
