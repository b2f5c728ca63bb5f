/*
 * Turns a firewall rule JSON object into a FirewallRule by removing its "services" array from the
 * parsed tree and letting the wrapped default deserializer bind the rest. The services are then
 * rebuilt by hand into FirewallService objects and set on the rule. Each nested "service" is bound
 * to a concrete class chosen from its "resource_type" through
 * ResourceIdentifierStructureImplementationMapper. resolve forwards to the wrapped deserializer,
 * which must implement ResolvableDeserializer or the cast there throws ClassCastException.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.ResolvableDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.nsx.model.FirewallRule;
import com.vmware.nsx.model.FirewallService;
import com.vmware.vapi.bindings.Structure;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.programs.store.vmware.nsx.utils.NSXCustomNameStrategy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class CustomFWRuleDeserializer extends StdDeserializer<FirewallRule> implements ResolvableDeserializer {

    /**
     * Binds every field except "services"; it is called on a parser over the trimmed tree, not on
     * the caller's parser.
     */
    private final JsonDeserializer<?> _defaultDeserializer;
    private static final String RESOURCE_TYPE  = "resource_type";
    private static final String SERVICES  = "services";
    private static final String SERVICE  = "service";
    private static final String IS_VALID  = "is_valid";
    private static final String TARGET_ID  = "target_id";
    private static final String TARGET_TYPE  = "target_type";
    private static final String TARGET_DISPLAY_NAME  = "target_display_name";



    public CustomFWRuleDeserializer(JsonDeserializer<?> defaultDeserializer) {
        super(FirewallRule.class);
        this._defaultDeserializer = defaultDeserializer;
    }

    @Override
    public FirewallRule deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        // The parser's codec must be an ObjectMapper, so this deserializer only works when it is
        // registered on a mapper and not used with a bare JsonFactory parser.
        ObjectMapper mapper = (ObjectMapper) jp.getCodec();
        ObjectNode obj = mapper.readTree(jp);
        JsonNode services = obj.get(SERVICES);
        // Taking "services" out means the default deserializer never sees it; the loop below is
        // the only place those entries are bound.
        obj.remove(SERVICES);
        JsonFactory factory = new JsonFactory();
        // The trimmed tree is turned back into text and parsed again, so the default deserializer
        // reads ordinary tokens rather than the already consumed input.
        JsonParser newjp  = factory.createParser((obj.toString()));

        // A new parser starts before any token; advancing puts it on START_OBJECT, which the
        // default deserializer expects as its current token.
        newjp.nextToken();
        FirewallRule fwRule = (FirewallRule)_defaultDeserializer.deserialize(newjp, ctxt);
        // When "services" is missing, the rule keeps whatever the default deserializer left in its
        // services field.
        if ( NullOrEmpty.isFalse(services)) {
            Iterator<JsonNode> elementsIterator = services.elements();
            // A separate mapper with the NSX naming strategy, which ignores unknown properties,
            // binds each nested "service"; a new one is built on every call that has services.
            ObjectMapper memberMapper = new ObjectMapper();
            memberMapper.setPropertyNamingStrategy(new NSXCustomNameStrategy());
            memberMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            fwRule.setServices(new ArrayList<>());
            ArrayList<FirewallService> fwServiceList = new ArrayList<>();
            while(elementsIterator.hasNext()) {
                FirewallService fwService = new FirewallService();
                JsonNode element = elementsIterator.next();
                // Each flag or text field is copied only when its key exists; asBoolean gives
                // false for values it cannot read as a boolean, and textValue gives null for
                // non-text nodes.
                if(element.get(IS_VALID) != null) {
                    fwService.setIsValid(element.get(IS_VALID).asBoolean());
                }
                if(element.get(TARGET_DISPLAY_NAME) != null) {
                    fwService.setTargetDisplayName(element.get(TARGET_DISPLAY_NAME).textValue());
                }
                if(element.get(TARGET_ID) != null) {
                    fwService.setTargetId(element.get(TARGET_ID).textValue());
                }
                if(element.get(TARGET_TYPE) != null) {
                    fwService.setTargetType(element.get(TARGET_TYPE).textValue());
                }
                if(element.get(SERVICE) != null) {
                    JsonNode serviceNode = element.get(SERVICE);
                    // The "service" object must carry "resource_type", otherwise textValue is
                    // called on null; the type's text picks the class the mapper binds to.
                    fwService.setService((Structure)memberMapper.readValue(serviceNode.toString(), ResourceIdentifierStructureImplementationMapper
                            .getStructureImplementationClass(serviceNode.get(RESOURCE_TYPE).textValue())));
                }
                // Every array element yields one entry, even one with none of the known keys, so
                // the list keeps the JSON length and order.
                fwServiceList.add(fwService);
            }
            fwRule.setServices(fwServiceList);
        }
        return fwRule;
    }

    @Override
    public void resolve(DeserializationContext ctxt) throws JsonMappingException {
        ((ResolvableDeserializer) _defaultDeserializer).resolve(ctxt);
    }

}
