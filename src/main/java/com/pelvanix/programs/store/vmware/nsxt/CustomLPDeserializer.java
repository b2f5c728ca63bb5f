/*
 * Turns a logical port JSON object into a LogicalPort by removing "attachment" from the parsed
 * tree, binding the rest with the wrapped default deserializer, and then building the
 * LogicalPortAttachment by hand. Only the attachment's id, attachment_type and a VIF context are
 * carried over. resolve forwards to the wrapped deserializer, which must itself be resolvable.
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
import com.vmware.nsx.model.LogicalPort;
import com.vmware.nsx.model.LogicalPortAttachment;
import com.vmware.nsx.model.VifAttachmentContext;
import com.vmware.vapi.bindings.Structure;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.programs.store.vmware.nsx.utils.NSXCustomNameStrategy;

import java.io.IOException;

public class CustomLPDeserializer extends StdDeserializer<LogicalPort> implements ResolvableDeserializer {

    private final JsonDeserializer<?> _defaultDeserializer;
    private static final String ID  = "id";
    private static final String RESOURCE_TYPE  = "resource_type";
    private static final String ATTACHMENT  = "attachment";
    private static final String ATTACHMENT_TYPE  = "attachment_type";
    private static final String CONTEXT  = "context";
    private static final String VIF_CONTEXT = "VifAttachmentContext";

    public CustomLPDeserializer(JsonDeserializer<?> defaultDeserializer) {
        super(LogicalPort.class);
        this._defaultDeserializer = defaultDeserializer;
    }

    @Override
    public LogicalPort deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        // Needs the parser's codec to be an ObjectMapper; a parser without one makes this cast
        // fail.
        ObjectMapper mapper = (ObjectMapper) jp.getCodec();
        ObjectNode obj = mapper.readTree(jp);
        JsonNode attachment = obj.get(ATTACHMENT);
        // With "attachment" gone, the default deserializer never sees it, so the attachment set
        // below is the only one the port gets.
        obj.remove(ATTACHMENT);
        JsonFactory factory = new JsonFactory();
        JsonParser newjp  = factory.createParser((obj.toString()));

        // Positions the fresh parser on START_OBJECT before handing it to the default
        // deserializer.
        newjp.nextToken();
        LogicalPort lp = (LogicalPort)_defaultDeserializer.deserialize(newjp, ctxt);
        if ( NullOrEmpty.isFalse(attachment)) {
            LogicalPortAttachment lpa = new LogicalPortAttachment();
            // Maps the context with the NSX naming strategy and ignores unknown properties; it is
            // created even when no context follows.
            ObjectMapper memberMapper = new ObjectMapper();
            memberMapper.setPropertyNamingStrategy(new NSXCustomNameStrategy());
            memberMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // The attachment must contain "id"; without it textValue is called on null.
            lpa.setId(attachment.get(ID).textValue());
            if(attachment.get(ATTACHMENT_TYPE) != null) {
                lpa.setAttachmentType(attachment.get(ATTACHMENT_TYPE).textValue());
            }
            JsonNode context = attachment.get(CONTEXT);
            if ( NullOrEmpty.isFalse(context)) {
                // A context must carry "resource_type"; only "VifAttachmentContext" is bound, and
                // any other type leaves the attachment's context unset.
                if (context.get(RESOURCE_TYPE).textValue().equals(VIF_CONTEXT)) {
                    lpa.setContext((Structure)memberMapper.readValue(context.toString(), VifAttachmentContext.class));
                }
            }
            // The attachment is set whenever "attachment" was present, even when its context was
            // skipped.
            lp.setAttachment(lpa);
        }
        return lp;
    }

    @Override
    public void resolve(DeserializationContext ctxt) throws JsonMappingException {
        ((ResolvableDeserializer) _defaultDeserializer).resolve(ctxt);
    }

}
