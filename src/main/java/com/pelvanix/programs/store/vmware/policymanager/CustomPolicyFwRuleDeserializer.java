/*
 * Jackson deserializer for NSX policy firewall rules that wraps the default Rule deserializer. It
 * reads the whole rule as a tree, strips service_entries and lets the default deserializer build
 * the Rule from the rest. It then reads each entry on its own through readStructure of
 * CustomPolicyManagerServiceDeserializer, which picks a class by the entry's resource_type.
 * resolve hands resolution to the wrapped deserializer.
 */
package com.pelvanix.programs.store.vmware.policymanager;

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
import com.vmware.nsx_policy.model.Rule;
import com.vmware.vapi.bindings.Structure;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.programs.store.vmware.nsx.utils.NSXCustomNameStrategy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class CustomPolicyFwRuleDeserializer extends StdDeserializer<Rule>
    implements ResolvableDeserializer {

  /**
   * The deserializer Jackson would otherwise use for Rule; it must implement
   * ResolvableDeserializer for resolve to work.
   */
  private final JsonDeserializer<?> defaultDeserializer;

  private final static String SERVICE_ENTRIES = "service_entries";
  private final static String RESOURCE_TYPE = "resource_type";

  public CustomPolicyFwRuleDeserializer(JsonDeserializer<?> defaultDeserializer) {
    super(Rule.class);
    this.defaultDeserializer = defaultDeserializer;
  }

  @Override
  public Rule deserialize(JsonParser jp, DeserializationContext ctxt)
      throws IOException {
    ObjectMapper mapper = (ObjectMapper) jp.getCodec();
    ObjectNode obj = mapper.readTree(jp);
    JsonNode services = obj.get("service_entries");
    // Removed so the default deserializer sees only the remaining fields; the entries are rebuilt
    // below.
    obj.remove(SERVICE_ENTRIES);
    JsonFactory factory = new JsonFactory();
    JsonParser newjp = factory.createParser(obj.toString());
    // Moves the fresh parser onto the start of the object, where the default deserializer expects
    // to begin.
    newjp.nextToken();
    Rule fwRule = (Rule) defaultDeserializer.deserialize(newjp, ctxt);
    if (NullOrEmpty.isFalse(services)) {
      Iterator<JsonNode> elementsIterator = services.elements();
      // Entries are read with their own mapper, using the NSX naming strategy and ignoring unknown
      // fields, not with the caller's mapper.
      ObjectMapper memberMapper = new ObjectMapper();
      memberMapper.setPropertyNamingStrategy(new NSXCustomNameStrategy());
      memberMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
      fwRule.setServiceEntries(new ArrayList<>());
      ArrayList<Structure> fwServiceList = new ArrayList<>();
      while (elementsIterator.hasNext()) {
        JsonNode element = elementsIterator.next();
        // an entry of a type with no class is a bare structure of that type name, so the rule
        // still has service entries
        fwServiceList.add(CustomPolicyManagerServiceDeserializer.ResourceIdentifierStructureImplementationMapper
            .readStructure(memberMapper, element));
      }
      // Replaces the empty list set above; when there are no entries the rule keeps whatever the
      // default deserializer produced.
      fwRule.setServiceEntries(fwServiceList);
    }
    return fwRule;
  }

  @Override
  public void resolve(DeserializationContext ctxt) throws JsonMappingException {
    ((ResolvableDeserializer) defaultDeserializer).resolve(ctxt);
  }
}
