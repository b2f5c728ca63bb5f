// Part of the stand-in for the network manager SDK's binding layer (com.vmware.vapi.bindings), which no
// registry serves: how model objects are turned into their wire form and back.
package com.vmware.vapi.bindings;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;

/**
 * The mapper between model objects and their wire form: set fields only, under snake_case names.
 */
final class WireForm {

    static final ObjectMapper MAPPER = new ObjectMapper()
            .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private WireForm() {
    }
}
