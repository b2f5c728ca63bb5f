/*
 * Holds one shared Jackson ObjectMapper, built when the enum is initialized, that uses the NSX
 * property naming strategy, ignores unknown JSON properties and swaps in custom deserializers for
 * a fixed set of NSX model classes. The modifier wraps the deserializer Jackson built for each
 * matched class, so each custom deserializer can reshape the JSON tree and then delegate to the
 * original. Callers parse through readValue on the single enum constant, and every match is by
 * exact class.
 */
package com.pelvanix.programs.store.vmware.policymanager.deserializers;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.vmware.nsx_policy.model.Group;
import com.vmware.nsx_policy.model.IPSecVpnService;
import com.vmware.nsx_policy.model.L3Vpn;
import com.vmware.nsx_policy.model.L3VpnContext;
import com.vmware.nsx_policy.model.PolicyBasedIPSecVpnSession;
import com.vmware.nsx_policy.model.Rule;
import com.vmware.nsx_policy.model.Segment;
import com.vmware.nsx_vmc_app.model.VirtualInterface;
import com.pelvanix.programs.store.vmware.nsx.utils.NSXCustomNameStrategy;
import com.pelvanix.programs.store.vmware.policymanager.CustomPolicyFwRuleDeserializer;

import java.io.IOException;

/**
 * A ObjectMapper for policy manager.
 * This class provides a single reusable way to do deserialization of policy manager
 * api responses by registering custom de-serializers for selected model classes
 * with a {@link com.fasterxml.jackson.databind.ObjectMapper}
 */
public enum PolicyManagerCustomObjectMapper {

    /**
     * The only instance. Its mapper and module registration are set up once, in the constructor.
     */
    SINGLETON_INSTANCE;


    private final ObjectMapper mapper;

    PolicyManagerCustomObjectMapper() {
        this.mapper = new ObjectMapper();
        this.mapper.setPropertyNamingStrategy(new NSXCustomNameStrategy());
        this.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        SimpleModule module = new SimpleModule();
        // Jackson calls this when it builds a deserializer for a bean type. The == checks mean
        // subclasses of the listed types keep the deserializer Jackson built.
        module.setDeserializerModifier(new BeanDeserializerModifier() {
            @Override
            public JsonDeserializer<?> modifyDeserializer(DeserializationConfig config,
                              BeanDescription beanDesc,
                              JsonDeserializer<?> deserializer) {
                if (beanDesc.getBeanClass() == L3VpnContext.class) {
                    return new CustomL3VpnContextDeserializer(deserializer);
                }
                if (beanDesc.getBeanClass() == IPSecVpnService.class) {
                    return new IPSecVpnServiceDeserializer(deserializer);
                }
                if (beanDesc.getBeanClass() == L3Vpn.class) {
                    return new PolicyIPSecVpnSessionDeserializer(L3Vpn.class, deserializer);
                }
                if (beanDesc.getBeanClass() == PolicyBasedIPSecVpnSession.class) {
                    // This class maps to the OnPrem deserializer, which pulls out the "rules"
                    // array and re-parses it with its own mapper.
                    return new PolicyIPSecVpnSessionDeserializerOnPrem(PolicyBasedIPSecVpnSession.class, deserializer);
                }

                if (beanDesc.getBeanClass() == Group.class) {
                    return new PolicyGroupsDeserializer(Group.class, deserializer);
                }

                if (beanDesc.getBeanClass() == VirtualInterface.class) {
                    return new VmcAWSVifDeserializer(deserializer);
                }

                if (beanDesc.getBeanClass() == Segment.class) {
                    return new PolicySegmentDeserializer(deserializer);
                }

                if (beanDesc.getBeanClass() == Rule.class) {
                    return new CustomPolicyFwRuleDeserializer(deserializer);
                }


                // Every class not matched above keeps its unmodified deserializer.
                return deserializer;
            }
        });
        this.mapper.registerModule(module);
    }

    /**
     * Parses a complete JSON string into the requested type with the custom deserializers in
     * effect. Parse and binding failures surface as IOException.
     */
    public <T> T readValue(String content, Class<T> valueType) throws IOException {
        return mapper.readValue(content, valueType);
    }

}
