/*
 * Turns an NS group JSON object into an NSGroup by removing "membership_criteria", binding the
 * rest with the wrapped default deserializer, and then rebuilding each criterion. getExpression
 * picks the expression class from "resource_type" and calls itself for the members of complex
 * expressions, so nesting of any depth is rebuilt. The mapper built in deserialize is passed down
 * through every recursive call. resolve forwards to the wrapped deserializer, which must be
 * resolvable.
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
import com.vmware.nsx.model.NSGroup;
import com.vmware.nsx.model.NSGroupComplexExpression;
import com.vmware.nsx.model.NSGroupSimpleExpression;
import com.vmware.nsx.model.NSGroupTagExpression;
import com.vmware.vapi.bindings.Structure;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.programs.store.vmware.nsx.utils.NSXCustomNameStrategy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class CustomNSGDeserializer extends StdDeserializer<NSGroup> implements ResolvableDeserializer {

    private final JsonDeserializer<?> _defaultDeserializer;

    public CustomNSGDeserializer(JsonDeserializer<?> defaultDeserializer) {
        super(NSGroup.class);
        this._defaultDeserializer = defaultDeserializer;
    }

    @Override
    public NSGroup deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        ObjectMapper mapper = (ObjectMapper) jp.getCodec();
        ObjectNode obj = mapper.readTree(jp);
        // The criteria are kept aside before removal because the default deserializer never sees
        // them.
        JsonNode memCriteria = obj.get("membership_criteria");
        obj.remove("membership_criteria");
        JsonFactory factory = new JsonFactory();
        JsonParser newjp  = factory.createParser((obj.toString()));

        // Places the reparsed input on START_OBJECT for the default deserializer.
        newjp.nextToken();
        NSGroup nsg = (NSGroup)_defaultDeserializer.deserialize(newjp, ctxt);
        if ( NullOrEmpty.isFalse(memCriteria)) {
            Iterator<JsonNode> elementsIterator = memCriteria.elements();
            ObjectMapper memberMapper = new ObjectMapper();
            memberMapper.setPropertyNamingStrategy(new NSXCustomNameStrategy());
            memberMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // The list is replaced with an empty one before filling, so criteria the default
            // deserializer might have set are dropped.
            nsg.setMembershipCriteria(new ArrayList<>());
            while(elementsIterator.hasNext()) {
                JsonNode element = elementsIterator.next();
                // Whatever getExpression returns is added, including null for unknown types, so
                // the list length matches the JSON array.
                Structure expr = getExpression(memberMapper, element);
                nsg.getMembershipCriteria().add(expr);
            }
        }
        return nsg;
    }

    /**
     * Returns a simple or tag expression bound by the mapper, or a complex expression built from
     * its recursively converted children, and null otherwise. For example, a complex entry holding
     * one simple and one tag entry gives a complex expression with those two children in order. A
     * complex entry with no children, or an unknown type, returns null.
     */
    private Structure getExpression(ObjectMapper memberMapper, JsonNode element) throws IOException {
        Structure expr = null;
        // Every element must carry "resource_type"; without it textValue is called on null.
        if(element.get("resource_type").textValue().equals("NSGroupSimpleExpression")) {
            expr = (Structure)memberMapper.readValue(element.toString(), NSGroupSimpleExpression.class);
        } else if(element.get("resource_type").textValue().equals("NSGroupComplexExpression")) {
            JsonNode expressions = element.get("expressions");
            if(NullOrEmpty.isFalse(expressions)) {
                Iterator<JsonNode> elementsIterator = expressions.elements();
                ArrayList<Structure> exprList = new ArrayList<>();
                while(elementsIterator.hasNext()) {
                    JsonNode exprElement = elementsIterator.next();
                    Structure innerExpr = getExpression(memberMapper, exprElement);
                    exprList.add(innerExpr);
                }
                NSGroupComplexExpression complexExpr = new NSGroupComplexExpression();
                complexExpr.setExpressions(exprList);
                // The complex expression is built by hand rather than bound, so its resource type
                // is set explicitly to match the JSON type.
                complexExpr.setResourceType("NSGroupComplexExpression");
                return complexExpr;
            }
        } else if(element.get("resource_type").textValue().equals("NSGroupTagExpression")) {
            expr = (Structure)memberMapper.readValue(element.toString(), NSGroupTagExpression.class);
        }
        return expr;
    }

    @Override
    public void resolve(DeserializationContext ctxt) throws JsonMappingException {
        ((ResolvableDeserializer) _defaultDeserializer).resolve(ctxt);
    }

}
