package com.pelvanix.storage.flowstore;

import com.pelvanix.model.protobufs.Protocol;

import java.util.Objects;

/**
 * A flow's protocol (left) with its destination port range packed in a long (right): the range
 * start in the left int and its end in the right int (ByteUtils.getLeftInt/getRightInt).
 */
public class PortProtocolPair {
    private final Protocol left;
    private final Long right;

    public PortProtocolPair(Protocol left, Long right) {
        this.left = left;
        this.right = right;
    }

    public static PortProtocolPair of(Protocol protocol, Long packedPorts) {
        return new PortProtocolPair(protocol, packedPorts);
    }

    public Protocol getLeft() {
        return left;
    }

    public Long getRight() {
        return right;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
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
        return left + ":" + right;
    }
}
