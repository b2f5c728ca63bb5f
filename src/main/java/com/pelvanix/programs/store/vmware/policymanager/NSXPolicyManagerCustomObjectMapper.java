/*
 * Holds one shared Jackson ObjectMapper configured for NSX Policy JSON and exposes only readValue
 * on it. The private constructor applies the NSX custom property naming and turns off failure on
 * unknown properties. It also registers a module that wraps the default deserializer for Service.
 * Callers get the instance through getNSXPolicyManagerCustomObjectMapper.
 */
package com.pelvanix.programs.store.vmware.policymanager;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.vmware.nsx_policy.model.Service;
import com.pelvanix.programs.store.vmware.nsx.utils.NSXCustomNameStrategy;

import java.io.IOException;

public class NSXPolicyManagerCustomObjectMapper {


    /**
     * Created eagerly at class initialization, so every caller shares one mapper and its
     * configuration.
     */
    private static final NSXPolicyManagerCustomObjectMapper singleton_instance = new NSXPolicyManagerCustomObjectMapper();

    private ObjectMapper mapper = null;

    private NSXPolicyManagerCustomObjectMapper() {

        this.mapper = new ObjectMapper();
        mapper.setPropertyNamingStrategy(new NSXCustomNameStrategy());
        // Explicitly ignore unknown JSON properties
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        SimpleModule module = new SimpleModule();
        module.setDeserializerModifier(new BeanDeserializerModifier() {
            public JsonDeserializer<?> modifyDeserializer(DeserializationConfig config, BeanDescription beanDesc,
                                                          JsonDeserializer<?> deserializer) {
                // Only Service gets the custom wrapper, which is handed the default deserializer;
                // every other bean type keeps its own.
                if (beanDesc.getBeanClass() == Service.class) {
                    return new CustomPolicyManagerServiceDeserializer(deserializer);
                }
                return deserializer;
            }
        });

        // The modifier is set before this call because registering applies the module's settings
        // at that point.
        mapper.registerModule(module);


    }


    public static NSXPolicyManagerCustomObjectMapper getNSXPolicyManagerCustomObjectMapper() {
        return singleton_instance;
    }

    /**
     * Jackson parse and mapping failures surface to the caller as IOException.
     */
    public <T> T readValue(String content, Class<T> valueType) throws IOException {
        return this.mapper.readValue(content, valueType);

    }

}
