/*
 * Declares the read side shared by NniDeletionDetailsProto and its builder. It covers two optional
 * model-key fields, the L2 network and the NNI, each with has-, value and OrBuilder accessors, and
 * a repeated field of IP addresses.
 */
package com.pelvanix.programs;

import com.google.protobuf.MessageOrBuilder;
import com.pelvanix.model.protobufs.IpAddress;
import com.pelvanix.model.protobufs.IpAddressOrBuilder;
import com.pelvanix.model.protobufs.ModelKeyProto;
import com.pelvanix.model.protobufs.ModelKeyProtoOrBuilder;
import java.util.List;

/**
 * What NniDeletionDetailsProto and its builder read.
 */
public interface NniDeletionDetailsProtoOrBuilder extends MessageOrBuilder {

    boolean hasL2NetworkModelKey();

    ModelKeyProto getL2NetworkModelKey();

    ModelKeyProtoOrBuilder getL2NetworkModelKeyOrBuilder();

    boolean hasNniModelKey();

    ModelKeyProto getNniModelKey();

    ModelKeyProtoOrBuilder getNniModelKeyOrBuilder();

    /**
     * The repeated field can be read as a whole list, by count, or by index.
     */
    List<IpAddress> getNetworkAddressesList();

    List<? extends IpAddressOrBuilder> getNetworkAddressesOrBuilderList();

    int getNetworkAddressesCount();

    IpAddress getNetworkAddresses(int index);

    IpAddressOrBuilder getNetworkAddressesOrBuilder(int index);
}
