/*
 * Runs the raw change processing unchanged but emits security-group properties change events
 * through the getChangeEvent hook.
 */
package com.pelvanix.events.change;

import com.pelvanix.model.core.events.EntityPropertiesChangeEvent;
import com.pelvanix.model.core.events.SecurityGroupPropertiesChangeEvent;

public class SecurityGroupChangeEventProcessor extends RawChangeEventProcessor {
    @Override
    protected EntityPropertiesChangeEvent getChangeEvent() {
        return new SecurityGroupPropertiesChangeEvent();
    }
}
