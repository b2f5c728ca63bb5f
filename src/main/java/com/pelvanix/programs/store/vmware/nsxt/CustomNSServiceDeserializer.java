/*
 * Turns an NS service JSON object into an NSService by removing "nsservice_element", binding the
 * rest with the wrapped default deserializer, and then binding that element separately. The
 * element's class is chosen from its "resource_type" through
 * ResourceIdentifierStructureImplementationMapper, and a mapper using the NSX naming strategy
 * reads it. resolve forwards to the wrapped deserializer, which must be resolvable.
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
import com.vmware.nsx.model.NSService;
import com.vmware.vapi.bindings.StaticStructure;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.programs.store.vmware.nsx.utils.NSXCustomNameStrategy;

import java.io.IOException;

public class CustomNSServiceDeserializer extends StdDeserializer<NSService> implements ResolvableDeserializer {

    private final JsonDeserializer<?> _defaultDeserializer;
    private static final String NSSERVICE_ELEMENT  = "nsservice_element";
    private static final String RESOURCE_TYPE  = "resource_type";


    public CustomNSServiceDeserializer(JsonDeserializer<?> defaultDeserializer) {
        super(NSService.class);
        this._defaultDeserializer = defaultDeserializer;
    }

    @Override
    public NSService deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        ObjectMapper mapper = (ObjectMapper) jp.getCodec();
        ObjectNode obj = mapper.readTree(jp);
        JsonNode nssserviceElement = obj.get(NSSERVICE_ELEMENT);
        // Removed so the default deserializer never binds the element; the code below is the only
        // place it is read.
        obj.remove(NSSERVICE_ELEMENT);
        JsonFactory factory = new JsonFactory();
        JsonParser newjp  = factory.createParser((obj.toString()));

        // Puts the new parser on START_OBJECT, where the default deserializer expects to begin.
        newjp.nextToken();
        NSService nsService = (NSService)_defaultDeserializer.deserialize(newjp, ctxt);
        if ( NullOrEmpty.isFalse(nssserviceElement)) {
            ObjectMapper memberMapper = new ObjectMapper();
            memberMapper.setPropertyNamingStrategy(new NSXCustomNameStrategy());
            memberMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // The element must carry "resource_type", otherwise textValue is called on null, and
            // the class it maps to must be a StaticStructure or this cast throws.
            nsService.setNsserviceElement((StaticStructure)memberMapper.readValue(nssserviceElement.toString(), ResourceIdentifierStructureImplementationMapper
                    .getStructureImplementationClass(nssserviceElement.get(RESOURCE_TYPE).textValue())));
        }
        return nsService;
    }

    @Override
    public void resolve(DeserializationContext ctxt) throws JsonMappingException {
        ((ResolvableDeserializer) _defaultDeserializer).resolve(ctxt);
    }

}
