/*
 * Builds one shared Jackson ObjectMapper that maps NSX-T JSON into the vendor model classes,
 * ignoring properties those classes do not declare and naming fields through
 * NSXCustomNameStrategy. A BeanDeserializerModifier puts a wrapping deserializer in front of seven
 * model types, and each wrapper receives the default bean deserializer Jackson built; every other
 * type keeps the default. Callers obtain the instance through getNSXTCustomMapper and parse with
 * readValue, so all configuration happens once in the private constructor.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.vmware.nsx.model.ComputeManager;
import com.vmware.nsx.model.FirewallRule;
import com.vmware.nsx.model.LogicalPort;
import com.vmware.nsx.model.LogicalRouter;
import com.vmware.nsx.model.NSGroup;
import com.vmware.nsx.model.NSService;
import com.vmware.nsx.model.TransportNode;
import com.pelvanix.programs.store.vmware.nsx.utils.NSXCustomNameStrategy;

import java.io.IOException;

public class NSXTCustomObjectMapper {
    /**
     * Created eagerly at class load, so the mapper is fully configured before any caller can reach
     * it.
     */
    private static final NSXTCustomObjectMapper singleton_instance = new NSXTCustomObjectMapper();
    private ObjectMapper mapper = null;

    private NSXTCustomObjectMapper() {
        mapper = new ObjectMapper();
        mapper.setPropertyNamingStrategy(new NSXCustomNameStrategy());
        // Lets payloads carry fields the model classes lack without the parse failing.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        /* Adding custom deserializers for selected Nsxt model classes */
        SimpleModule module = new SimpleModule();
        module.setDeserializerModifier(new BeanDeserializerModifier() {
            @Override
            public JsonDeserializer<?> modifyDeserializer(DeserializationConfig config, BeanDescription beanDesc,
                                                          JsonDeserializer<?> deserializer) {
                // Matching uses class identity, so only these exact classes are wrapped; a
                // subclass of one of them would keep its plain deserializer.
                if (beanDesc.getBeanClass() == LogicalPort.class) {
                    return new CustomLPDeserializer(deserializer);
                }
                if (beanDesc.getBeanClass() == ComputeManager.class) {
                    return new CustomComputeManagerDeserializer(deserializer);
                }
                if (beanDesc.getBeanClass() == FirewallRule.class) {
                    return new CustomFWRuleDeserializer(deserializer);
                }
                if (beanDesc.getBeanClass() == NSGroup.class) {
                    return new CustomNSGDeserializer(deserializer);
                }
                if (beanDesc.getBeanClass() == NSService.class) {
                    return new CustomNSServiceDeserializer(deserializer);
                }
                if (beanDesc.getBeanClass() == TransportNode.class) {
                    return new TransportNodeDeserializer(deserializer);
                }
                if (beanDesc.getBeanClass() == LogicalRouter.class) {
                    return new CustomLogicalRouterDeserializer(deserializer);
                }

                return deserializer;
            }
        });
        // Registration must come after the modifier is set, because Jackson reads the module's
        // settings at the moment it is registered.
        mapper.registerModule(module);
    }

    public static NSXTCustomObjectMapper getNSXTCustomMapper() {
        return singleton_instance;
    }

    /**
     * Delegates to the shared mapper; malformed or mismatched JSON surfaces to the caller as an
     * IOException.
     */
    public <T> T readValue(String content, Class<T> valueType) throws IOException {
        return mapper.readValue(content, valueType);
    }
}
