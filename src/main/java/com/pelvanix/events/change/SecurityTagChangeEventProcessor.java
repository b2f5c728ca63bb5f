/*
 * Runs the raw change processing unchanged but emits security-tag properties change events through
 * the getChangeEvent hook.
 */
package com.pelvanix.events.change;

import com.pelvanix.model.core.events.EntityPropertiesChangeEvent;
import com.pelvanix.model.core.events.SecurityTagPropertiesChangeEvent;

public class SecurityTagChangeEventProcessor extends RawChangeEventProcessor {
    @Override
    protected EntityPropertiesChangeEvent getChangeEvent() {
        return new SecurityTagPropertiesChangeEvent();
    }
}
