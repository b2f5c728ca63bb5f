/*
 * Turns a logical router JSON object into a LogicalRouter while discarding its
 * "allocation_profile" member. The tree is read through the parser's ObjectMapper codec, that
 * field is removed, and the rest is reparsed and bound by the wrapped default deserializer.
 * resolve forwards to that deserializer, which must be resolvable.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.ResolvableDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.nsx.model.LogicalRouter;

import java.io.IOException;

public class CustomLogicalRouterDeserializer extends StdDeserializer<LogicalRouter> implements ResolvableDeserializer {

    private final JsonDeserializer<?> _defaultDeserializer;
    private static final String STRUCTURE_ELEMENT  = "allocation_profile";

    /**
     * Protected, so only subclasses or code in this package can construct it.
     */
    protected CustomLogicalRouterDeserializer(JsonDeserializer<?> defaultDeserializer ) {
        super(LogicalRouter.class);
        this._defaultDeserializer = defaultDeserializer;
    }

    @Override
    public LogicalRouter deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        ObjectMapper mapper = (ObjectMapper) jp.getCodec();
        ObjectNode obj = mapper.readTree(jp);
        // The removed member is never read back, so any router from this deserializer has no
        // allocation profile from the JSON.
        obj.remove(STRUCTURE_ELEMENT);
        JsonFactory factory = new JsonFactory();
        JsonParser newjp  = factory.createParser((obj.toString()));
        // Moves the new parser onto START_OBJECT, the token the default deserializer starts from.
        newjp.nextToken();
        LogicalRouter logicalRouter = (LogicalRouter) _defaultDeserializer.deserialize(newjp, ctxt);
        return logicalRouter;
    }

    @Override
    public void resolve(DeserializationContext ctxt) throws JsonMappingException {
        ((ResolvableDeserializer) _defaultDeserializer).resolve(ctxt);
    }

}
