/*
 * Deserializes a policy-based IPsec VPN session by taking the "rules" array out of the JSON tree,
 * letting the wrapped default deserializer build the session from the remaining fields, and then
 * setting rules parsed separately. The rules are parsed with a fresh ObjectMapper that uses the
 * NSX naming strategy and ignores unknown properties, not with the mapper behind the incoming
 * parser.
 */
package com.pelvanix.programs.store.vmware.policymanager.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.nsx_policy.model.IPSecVpnRule;
import com.vmware.nsx_policy.model.PolicyBasedIPSecVpnSession;
import com.pelvanix.programs.store.vmware.nsx.utils.NSXCustomNameStrategy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Custom deserializer for {@link PolicyBasedIPSecVpnSession}
 */
public class PolicyIPSecVpnSessionDeserializerOnPrem extends AbstractPolicyManagerJsonDeserializer<PolicyBasedIPSecVpnSession> {

    private static final String RULES_KEY = "rules";

    protected PolicyIPSecVpnSessionDeserializerOnPrem (Class<PolicyBasedIPSecVpnSession> entityClass, JsonDeserializer<?> defaultDeserializer) {
        super(entityClass, defaultDeserializer);
    }

    @Override
    public PolicyBasedIPSecVpnSession deserialize (JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        ObjectMapper mapper = getObjectMapper(jsonParser);
        // The cast requires the incoming JSON value to be an object. The key is removed before
        // re-parsing so the default deserializer never reads the rules itself.
        ObjectNode l3VpnSessionObject = (ObjectNode) mapper.readTree(jsonParser);
        JsonNode rulesNode = l3VpnSessionObject.get(RULES_KEY);
        l3VpnSessionObject.remove(RULES_KEY);

        JsonParser newParser = getJsonParser(l3VpnSessionObject);

        PolicyBasedIPSecVpnSession ipSecVpnSession = (PolicyBasedIPSecVpnSession) getDefaultDeserializer().deserialize(newParser, deserializationContext);
        // When the key is absent, setRules is not called and the rules stay as the default
        // deserializer left them.
        if (null != rulesNode) {
            ipSecVpnSession.setRules(getL3VpnRulesFromJson(rulesNode));
        }
        return ipSecVpnSession;

    }

    /**
     * Reads each element of the node, in iteration order, into an IPSecVpnRule. An array of three
     * rule objects gives a list of three, and an empty array gives an empty list. A new mapper is
     * configured on every call.
     */
    public List<IPSecVpnRule> getL3VpnRulesFromJson (JsonNode rulesNode) throws IOException {

        List<IPSecVpnRule> rules = new ArrayList<>();
        ObjectMapper om = new ObjectMapper();
        om.setPropertyNamingStrategy(new NSXCustomNameStrategy());
        om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,false);

        Iterator<JsonNode> rulesIterator = rulesNode.iterator();
        while (rulesIterator.hasNext()) {
            JsonNode node = rulesIterator.next();
            // Each element is written back to a string and parsed again, so one malformed element
            // throws IOException and no list is returned.
            IPSecVpnRule rule = om.readValue(node.toString(), IPSecVpnRule.class);
            rules.add(rule);
        }
        return rules;
    }
}
