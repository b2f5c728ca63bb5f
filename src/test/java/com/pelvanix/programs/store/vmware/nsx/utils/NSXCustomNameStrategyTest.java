/*
 * Checks the property-name translation of NSXCustomNameStrategy: camel-case names become snake
 * case, and the system properties revision, createTime, lastModifiedUser and systemOwned also gain
 * a leading underscore.
 */
package com.pelvanix.programs.store.vmware.nsx.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Property names of the NSX objects as the NSX JSON writes them.
 */
public class NSXCustomNameStrategyTest {

    private final NSXCustomNameStrategy strategy = new NSXCustomNameStrategy();

    @Test
    public void camelCaseBecomesSnakeCase() {
        assertEquals("display_name", strategy.translate("displayName"));
        assertEquals("resource_type", strategy.translate("resourceType"));
        // A single lower-case word has no boundary to split, so it comes back unchanged.
        assertEquals("id", strategy.translate("id"));
    }

    @Test
    public void systemPropertiesTakeALeadingUnderscore() {
        assertEquals("_revision", strategy.translate("revision"));
        assertEquals("_create_time", strategy.translate("createTime"));
        assertEquals("_last_modified_user", strategy.translate("lastModifiedUser"));
        assertEquals("_system_owned", strategy.translate("systemOwned"));
    }
}
