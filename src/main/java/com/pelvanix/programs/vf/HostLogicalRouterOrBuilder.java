/*
 * Declares the read-only accessors that a host logical router message and its builder share,
 * letting callers inspect either one. Each singular field has a has check and a getter, and string
 * fields add a ByteString view. Each repeated field offers a list, an indexed element, a count and
 * OrBuilder views.
 */
package com.pelvanix.programs.vf;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;

public interface HostLogicalRouterOrBuilder extends MessageOrBuilder {
    /**
     * The has method tells an explicitly set value apart from the default that the getter returns
     * when the field is unset.
     */
    boolean hasModelKey();

    String getModelKey();

    ByteString getModelKeyBytes();

    boolean hasLrModelKey();

    String getLrModelKey();

    ByteString getLrModelKeyBytes();

    boolean hasName();

    String getName();

    ByteString getNameBytes();

    boolean hasNode();

    Node getNode();

    NodeOrBuilder getNodeOrBuilder();

    boolean hasType();

    HostLogicalRouter.LogicalRouterType getType();

    boolean hasCompType();

    HostLogicalRouter.LRComponentType getCompType();

    List<Port> getPortsList();

    Port getPorts(int i);

    int getPortsCount();

    List<? extends PortOrBuilder> getPortsOrBuilderList();

    PortOrBuilder getPortsOrBuilder(int i);

    List<ArpEntry> getArpEntriesList();

    ArpEntry getArpEntries(int i);

    int getArpEntriesCount();

    List<? extends ArpEntryOrBuilder> getArpEntriesOrBuilderList();

    ArpEntryOrBuilder getArpEntriesOrBuilder(int i);

    List<Route> getRoutesList();

    Route getRoutes(int i);

    int getRoutesCount();

    List<? extends RouteOrBuilder> getRoutesOrBuilderList();

    RouteOrBuilder getRoutesOrBuilder(int i);
}
