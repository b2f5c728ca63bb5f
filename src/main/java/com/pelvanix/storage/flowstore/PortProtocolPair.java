package com.pelvanix.storage.flowstore;

import com.pelvanix.model.protobufs.Protocol;

import java.util.Objects;

/**
 * The protocol and port range of a flow, as a flow document's port_protocol property holds them:
 * the protocol on the left, the port range on the right (start port in the high int, end port in
 * the low int, see ByteUtils).
 */
public final class PortProtocolPair {

    private final Protocol left;
    private final Long right;

    private PortProtocolPair(Protocol left, Long right) {
        this.left = left;
        this.right = right;
    }

    public static PortProtocolPair of(Protocol protocol, Long portRange) {
        return new PortProtocolPair(protocol, portRange);
    }

    public Protocol getLeft() {
        return left;
    }

    public Long getRight() {
        return right;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PortProtocolPair)) {
            return false;
        }
        PortProtocolPair other = (PortProtocolPair) o;
        return left == other.left && Objects.equals(right, other.right);
    }

    @Override
    public int hashCode() {
        return Objects.hash(left, right);
    }

    @Override
    public String toString() {
        return "(" + left + "," + right + ")";
    }
}
