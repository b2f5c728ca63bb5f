/*
 * Deserializes an NSX Segment in two stages. The "subnets" array is removed from the JSON tree,
 * the default deserializer builds the segment from the rest, and then each subnet is parsed on its
 * own. Inside each subnet, "dhcp_config" is also removed and rebuilt as a concrete DHCP config
 * class chosen by its resource_type text, then set on the subnet.
 */
package com.pelvanix.programs.store.vmware.policymanager.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.nsx_policy.model.Segment;
import com.vmware.nsx_policy.model.SegmentDhcpV4Config;
import com.vmware.nsx_policy.model.SegmentDhcpV6Config;
import com.vmware.nsx_policy.model.SegmentSubnet;
import com.vmware.vapi.bindings.Structure;

import edu.emory.mathcs.backport.java.util.Collections;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Custom deserializer for {@link Segment}
 */
public class PolicySegmentDeserializer extends AbstractPolicyManagerJsonDeserializer<Segment> {

    private static final String DHCP_CONFIG_KEY = "dhcp_config";
    private static final String SUBNETS_KEY = "subnets";

    protected PolicySegmentDeserializer(JsonDeserializer<?> defaultDeserializer) {
        super(Segment.class, defaultDeserializer);
    }

    @Override
    public Segment deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        ObjectMapper mapper = getObjectMapper(jsonParser);
        ObjectNode object = (ObjectNode) mapper.readTree(jsonParser);
        JsonNode subnetsNode = object.get(SUBNETS_KEY);
        // Because the key is removed before delegating, subnets always come from getSubnets, never
        // from the default deserializer.
        object.remove(SUBNETS_KEY);

        JsonParser newParser = getJsonParser(object);
        Segment  segment = (Segment) getDefaultDeserializer().deserialize(newParser, deserializationContext);
        List<SegmentSubnet> segmentSubnets = getSubnets(subnetsNode);
        // setSubnets is always called. A segment with no "subnets" key gets an empty list rather
        // than keeping a default value.
        segment.setSubnets(segmentSubnets);

        return segment;
    }


    /**
     * A missing node yields an empty list. Otherwise the result holds one SegmentSubnet per
     * element, in iteration order.
     */
    private List<SegmentSubnet> getSubnets(JsonNode subnetsNode) throws IOException {
        if (subnetsNode == null) {
            return Collections.emptyList();
        }

        List<SegmentSubnet> segmentSubnets = new ArrayList<>();

        Iterator<JsonNode> iterator = subnetsNode.iterator();
        ObjectMapper objectMapper = getObjectMapper();
        while (iterator.hasNext()) {

            JsonNode next = iterator.next();

            JsonParser parser = getJsonParser(next);
            // Each element must be a JSON object, or this cast throws.
            ObjectNode object = (ObjectNode) objectMapper.readTree(parser);
            JsonNode dhcpConfig = object.get(DHCP_CONFIG_KEY);
            object.remove(DHCP_CONFIG_KEY);

            // The subnet is bound from its remaining fields. The DHCP config is attached
            // afterwards and is null when the subnet has no dhcp_config.
            SegmentSubnet segmentSubnet = objectMapper.readValue(object.toString(), SegmentSubnet.class);
            com.vmware.vapi.bindings.Structure dhcpConfigStructure = getDhcpConfigStructure(dhcpConfig);
            segmentSubnet.setDhcpConfig(dhcpConfigStructure);

            segmentSubnets.add(segmentSubnet);
        }

        return segmentSubnets;
    }

    /**
     * Creates the dhcp config structure matching the resource_type of the dhcp_config json node.
     */
    private com.vmware.vapi.bindings.Structure getDhcpConfigStructure(JsonNode dhcpConfigNode) throws IOException {
        if (dhcpConfigNode == null){
            return null;
        }
        // The config node must carry resource_type. Its text alone selects the target class.
        JsonNode getResourteType= dhcpConfigNode.get("resource_type");
        String resourceType = getResourteType.asText();
        switch(resourceType){
            case "SegmentDhcpV4Config":
                return getObjectMapper().readValue(dhcpConfigNode.toString(), SegmentDhcpV4Config.class);
            case "SegmentDhcpV6Config":
                return getObjectMapper().readValue(dhcpConfigNode.toString(), SegmentDhcpV6Config.class);
        }
        // A resource_type that matches neither case ends the whole segment parse with this
        // exception.
        throw new RuntimeException("Unsupported type of dhcp config");
    }
}
