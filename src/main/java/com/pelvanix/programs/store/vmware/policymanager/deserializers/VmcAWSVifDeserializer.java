/*
 * Deserializes a VMC VirtualInterface by reading the JSON into a tree and passing a new parser
 * over that tree to the deserializer Jackson would otherwise use. No field is added, removed or
 * changed. The only effect of the round trip is that the value must be a JSON object.
 */
package com.pelvanix.programs.store.vmware.policymanager.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.nsx_vmc_app.model.VirtualInterface;

import java.io.IOException;

public class VmcAWSVifDeserializer extends AbstractPolicyManagerJsonDeserializer<VirtualInterface> {

    protected VmcAWSVifDeserializer(JsonDeserializer<?> defaultDeserializer) {
        super(VirtualInterface.class, defaultDeserializer);
    }

    @Override
    public VirtualInterface deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        ObjectMapper mapper = getObjectMapper(jsonParser);
        ObjectNode objectNode = (ObjectNode) mapper.readTree(jsonParser);
        JsonParser newParser = getJsonParser(objectNode);
        return (VirtualInterface) getDefaultDeserializer().deserialize(newParser, deserializationContext);
    }
}
