package com.pelvanix.programs.store.vmware.nsx.utils;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Maps the Java bean properties of the NSX objects to the names of the NSX JSON: lower case with
 * underscores (displayName is "display_name"), and the system properties that NSX writes with a
 * leading underscore (revision is "_revision", createTime is "_create_time").
 */
public class NSXCustomNameStrategy extends PropertyNamingStrategies.NamingBase {

    private static final long serialVersionUID = 1L;

    /** Properties that the NSX JSON holds with a leading underscore, in their snake-case form. */
    private static final Set<String> SYSTEM_PROPERTIES = new HashSet<>(Arrays.asList(
            "revision", "create_time", "create_user", "last_modified_time", "last_modified_user",
            "system_owned", "protection", "links", "self", "schema"));

    @Override
    public String translate(String propertyName) {
        if (propertyName == null || propertyName.isEmpty() || propertyName.startsWith("_")) {
            return propertyName;
        }
        String snake = PropertyNamingStrategies.SNAKE_CASE.nameForField(null, null, propertyName);
        return SYSTEM_PROPERTIES.contains(snake) ? "_" + snake : snake;
    }
}
