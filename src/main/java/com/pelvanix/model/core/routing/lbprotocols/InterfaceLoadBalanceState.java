package com.pelvanix.model.core.routing.lbprotocols;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import com.pelvanix.model.core.LoadBalancedProtocol;
import com.pelvanix.model.core.routing.lbprotocols.gslb.GLBPState;
import com.pelvanix.model.core.routing.lbprotocols.hsrp.HSRPState;
import com.pelvanix.model.core.routing.lbprotocols.magp.MAGPState;
import com.pelvanix.model.core.routing.lbprotocols.other.OtherState;
import com.pelvanix.model.core.routing.lbprotocols.varp.VARPState;
import com.pelvanix.model.core.routing.lbprotocols.vrrp.VRRPState;

/**
 * The state of an interface in a redundancy group (VRRP, HSRP, GLBP, VARP, MAGP or another
 * protocol): each protocol's states are an enum implementing this.
 */
@JsonSerialize(using = InterfaceLoadBalanceState.Serializer.class)
@JsonDeserialize(using = InterfaceLoadBalanceState.Deserializer.class)
public interface InterfaceLoadBalanceState {

    /** @return the state's name as stored on interfaces, e.g. "MASTER" */
    String getState();

    /** @return the redundancy protocol the state belongs to */
    LoadBalancedProtocol getProtocol();

    /**
     * @param state          the state as the device reports it (any case)
     * @param redundancyType the protocol's name, one of {@link LoadBalancedProtocol}; a name that
     *                       is not one of them is taken as another protocol
     * @return the protocol's state of that name, or null for a state the protocol does not know
     */
    static InterfaceLoadBalanceState create(String state, String redundancyType) {
        LoadBalancedProtocol protocol = LoadBalancedProtocol.Other;
        for (LoadBalancedProtocol value : LoadBalancedProtocol.values()) {
            if (value.name().equalsIgnoreCase(redundancyType)) {
                protocol = value;
            }
        }
        switch (protocol) {
            case VRRP:
                return VRRPState.getState(state);
            case HSRP:
                return HSRPState.getState(state);
            case GLBP:
                return GLBPState.getState(state);
            case VARP:
                return VARPState.getState(state);
            case MAGP:
                return MAGPState.getState(state);
            default:
                return OtherState.getState(state);
        }
    }

    /**
     * Writes a state in the stored form of an interface: its protocol and state name, e.g.
     * {"protocol":"VRRP","state":"MASTER"}, so that it reads back as the same protocol's state.
     */
    class Serializer extends StdSerializer<InterfaceLoadBalanceState> {
        public Serializer() {
            super(InterfaceLoadBalanceState.class);
        }

        @Override
        public void serialize(InterfaceLoadBalanceState value, JsonGenerator gen, SerializerProvider provider)
                throws IOException {
            gen.writeStartObject();
            gen.writeStringField("protocol", value.getProtocol().name());
            gen.writeStringField("state", value.getState());
            gen.writeEndObject();
        }
    }

    /** Reads the form {@link Serializer} writes, through {@link #create}. */
    class Deserializer extends StdDeserializer<InterfaceLoadBalanceState> {
        public Deserializer() {
            super(InterfaceLoadBalanceState.class);
        }

        @Override
        public InterfaceLoadBalanceState deserialize(JsonParser parser, DeserializationContext context)
                throws IOException {
            JsonNode node = parser.getCodec().readTree(parser);
            return create(node.path("state").asText(null), node.path("protocol").asText(null));
        }
    }
}
