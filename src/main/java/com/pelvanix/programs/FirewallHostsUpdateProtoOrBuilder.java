/*
 * Declares the read side shared by the FirewallHostsUpdateProto message and its builder: two
 * optional message fields, the host model keys and the firewall model key, each with has-, value
 * and OrBuilder accessors.
 */
package com.pelvanix.programs;

import com.google.protobuf.MessageOrBuilder;
import com.pelvanix.model.protobufs.ModelKeyProto;
import com.pelvanix.model.protobufs.ModelKeyProtoOrBuilder;
import com.pelvanix.model.protobufs.ModelKeys;
import com.pelvanix.model.protobufs.ModelKeysOrBuilder;

/**
 * What FirewallHostsUpdateProto and its builder read.
 */
public interface FirewallHostsUpdateProtoOrBuilder extends MessageOrBuilder {

    boolean hasHostModelKeys();

    ModelKeys getHostModelKeys();

    ModelKeysOrBuilder getHostModelKeysOrBuilder();

    boolean hasFirewallModelKey();

    ModelKeyProto getFirewallModelKey();

    ModelKeyProtoOrBuilder getFirewallModelKeyOrBuilder();
}
