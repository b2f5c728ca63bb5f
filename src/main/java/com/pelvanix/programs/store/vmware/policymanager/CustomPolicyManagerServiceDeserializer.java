/*
 * Jackson deserializer for NSX policy Service objects that handles service_entries itself.
 * deserialize reads the object as a tree, removes the entries and builds the Service from the rest
 * with the wrapped default deserializer. It then maps each entry through
 * ResourceIdentifierStructureImplementationMapper. That nested mapper turns an entry's
 * resource_type into one of five service entry classes, and the firewall rule deserializer uses it
 * too.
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
import com.vmware.nsx_policy.model.ALGTypeServiceEntry;
import com.vmware.nsx_policy.model.ICMPTypeServiceEntry;
import com.vmware.nsx_policy.model.IGMPTypeServiceEntry;
import com.vmware.nsx_policy.model.IPProtocolServiceEntry;
import com.vmware.nsx_policy.model.L4PortSetServiceEntry;
import com.vmware.nsx_policy.model.Service;
import com.vmware.vapi.bindings.StaticStructure;
import com.vmware.vapi.bindings.Structure;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.programs.store.vmware.nsx.utils.NSXCustomNameStrategy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomPolicyManagerServiceDeserializer extends StdDeserializer<Service> implements
    ResolvableDeserializer {

  /**
   * Default Service deserializer wrapped by this one; resolve assumes it is a
   * ResolvableDeserializer.
   */
  private final JsonDeserializer<?> defaultDeserializer;
  private final static String SERVICE_ENTRIES = "service_entries";
  private final static String RESOURCE_TYPE = "resource_type";

  public CustomPolicyManagerServiceDeserializer(JsonDeserializer<?> defaultDeserializer) {
    super(Service.class);
    this.defaultDeserializer = defaultDeserializer;
  }

  @Override
  public Service deserialize(JsonParser jp, DeserializationContext ctxt)
      throws IOException {
    ObjectMapper mapper = (ObjectMapper) jp.getCodec();
    // The tree is turned back into text and reparsed below, since the default deserializer takes a
    // parser rather than a node.
    ObjectNode obj = mapper.readTree(jp);
    JsonNode serviceEntries = obj.get(SERVICE_ENTRIES);
    obj.remove(SERVICE_ENTRIES);
    JsonFactory factory = new JsonFactory();
    JsonParser newjp = factory.createParser(obj.toString());
    // Positions the new parser on the object's first token before handing it over.
    newjp.nextToken();
    Service service = (Service) defaultDeserializer.deserialize(newjp, ctxt);
    if (NullOrEmpty.isFalse(serviceEntries)) {
      ObjectMapper memberMapper = new ObjectMapper();
      memberMapper.setPropertyNamingStrategy(new NSXCustomNameStrategy());
      memberMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
      List<Structure> serviceEntryStructures = new ArrayList<>();
      // Iterating the node walks the array's elements; each element needs a resource_type field
      // for readStructure.
      for (JsonNode serviceEntry : serviceEntries) {
        // an entry of a type with no class is a bare structure, which the store program skips
        serviceEntryStructures.add(ResourceIdentifierStructureImplementationMapper.readStructure(memberMapper,
            serviceEntry));
      }
      // Only set when entries were present, so a Service without them keeps what the default
      // deserializer gave.
      service.setServiceEntries(serviceEntryStructures);
    }
    return service;

  }

  @Override
  public void resolve(DeserializationContext ctxt) throws JsonMappingException {
    ((ResolvableDeserializer) defaultDeserializer).resolve(ctxt);
  }

  public static class ResourceIdentifierStructureImplementationMapper {

    /**
     * Keyed by simple class name, so a resource_type text such as L4PortSetServiceEntry must equal
     * the class name exactly to match.
     */
    private static final Map<String, Class> resourceIdentifierStructureImplementationMap = new HashMap<>();

    static {
      resourceIdentifierStructureImplementationMap
          .put(ALGTypeServiceEntry.class.getSimpleName(), ALGTypeServiceEntry.class);
      resourceIdentifierStructureImplementationMap
          .put(ICMPTypeServiceEntry.class.getSimpleName(), ICMPTypeServiceEntry.class);
      resourceIdentifierStructureImplementationMap
          .put(IGMPTypeServiceEntry.class.getSimpleName(), IGMPTypeServiceEntry.class);
      resourceIdentifierStructureImplementationMap
          .put(IPProtocolServiceEntry.class.getSimpleName(), IPProtocolServiceEntry.class);
      resourceIdentifierStructureImplementationMap
          .put(L4PortSetServiceEntry.class.getSimpleName(), L4PortSetServiceEntry.class);
    }

    /**
     * Returns null for any type other than the five registered classes.
     */
    public static Class getStructureImplementationClass(String resourceIdentifierString) {
      return resourceIdentifierStructureImplementationMap.get(resourceIdentifierString);
    }

    /**
     * Reads a service entry as the class of its resource type. An entry of a type with no class
     * goes through as a bare structure of that type name.
     */
    public static StaticStructure readStructure(ObjectMapper memberMapper, JsonNode entry) throws IOException {
      String resourceType = entry.get(RESOURCE_TYPE).textValue();
      Class entryClass = getStructureImplementationClass(resourceType);
      // A known type is read into its class with memberMapper; any other type becomes an anonymous
      // structure whose canonical name is the resource_type text, without the entry's other
      // fields.
      return entryClass != null
          ? (StaticStructure) memberMapper.readValue(entry.toString(), entryClass)
          : new StaticStructure() {
            @Override
            public String _getCanonicalName() {
              return resourceType;
            }
          };
    }
  }
}
