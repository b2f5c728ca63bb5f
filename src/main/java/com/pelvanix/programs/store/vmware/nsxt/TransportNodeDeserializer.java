/*
 * Jackson deserializer for TransportNode that wraps the default bean deserializer. deserialize
 * reads the whole object into a tree, detaches host_switch_spec, and re-parses the remainder with
 * the wrapped deserializer. It then sets the spec as a StandardHostSwitchSpec or
 * PreconfiguredHostSwitchSpec, chosen by the spec's own resource_type. resolve is forwarded so the
 * wrapped deserializer is resolved by Jackson before use.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.ResolvableDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.nsx.model.PreconfiguredHostSwitchSpec;
import com.vmware.nsx.model.StandardHostSwitchSpec;
import com.vmware.nsx.model.TransportNode;
import com.vmware.vapi.bindings.Structure;

import java.io.IOException;

/**
 * Strips host_switch_spec from the JSON before handing it to the default deserializer; that
 * field is then filled separately according to its resource_type.
 */
public class TransportNodeDeserializer extends StdDeserializer<TransportNode> implements ResolvableDeserializer {
    /**
     * Delegate that binds every field except the spec; it must also implement
     * ResolvableDeserializer, or the cast in resolve throws ClassCastException.
     */
    private final JsonDeserializer<?> defaultDeserializer;

    private static final String STRUCTURE_ELEMENT = "host_switch_spec";

    protected TransportNodeDeserializer(JsonDeserializer<?> defaultDeserializer) {
        super(TransportNode.class);
        this.defaultDeserializer = defaultDeserializer;
    }

    @Override
    public TransportNode deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        // Assumes the parser's codec is an ObjectMapper, and the cast to ObjectNode assumes the
        // JSON value is an object.
        ObjectMapper mapper = (ObjectMapper) jp.getCodec();
        ObjectNode obj = mapper.readTree(jp);
        JsonNode element = obj.get(STRUCTURE_ELEMENT);
        // Removing the field keeps the default deserializer from binding host_switch_spec itself.
        obj.remove(STRUCTURE_ELEMENT);

        JsonFactory factory = new JsonFactory();
        JsonParser newjp = factory.createParser(obj.toString());
        // Advances the fresh parser to START_OBJECT, the token the delegate expects to start from.
        newjp.nextToken();

        TransportNode transportNode = ((TransportNode)defaultDeserializer.deserialize(newjp, ctxt));
        // A missing or JSON-null spec leaves the host switch spec unset.
        if (element != null && !element.isNull()) {
            transportNode.setHostSwitchSpec(getExpression(mapper, element));
        }

        return transportNode;
    }

    private Structure getExpression(ObjectMapper memberMapper, JsonNode element) throws IOException {
        Structure expr = null;

        // A spec without resource_type throws NullPointerException here; an unrecognised type
        // returns null, which is then set as the spec.
        if (element.get("resource_type").textValue().equals("StandardHostSwitchSpec")) {
            // Reading from the element's text lets the shared mapper apply its own configuration
            // to the concrete class.
            expr = (Structure) memberMapper.readValue(element.toString(), StandardHostSwitchSpec.class);
        } else if (element.get("resource_type").textValue().equals("PreconfiguredHostSwitchSpec")) {
            expr = (Structure) memberMapper.readValue(element.toString(), PreconfiguredHostSwitchSpec.class);
        }
        return expr;
    }

    @Override
    public void resolve(DeserializationContext ctxt) throws JsonMappingException {
        ((ResolvableDeserializer) defaultDeserializer).resolve(ctxt);
    }
}
