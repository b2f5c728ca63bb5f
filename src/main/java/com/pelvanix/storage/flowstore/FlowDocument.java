/*
 * Wraps one denormalized flow record and gives its fields in the shapes searches read. A single
 * optional reference becomes a Reference or null, a repeated one becomes a new list of References,
 * and the IP address, subnet and port become strings. The constructor copies the model key and the
 * flow's name into the base entity once. Every getter reads the wrapped flow again on each call,
 * so the flow is the only state and nothing is cached here. An optional field the flow lacks comes
 * back as null, not as an empty value.
 */
package com.pelvanix.storage.flowstore;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.FlowAttribute;
import com.pelvanix.model.denormalized.FlowInfoDO;
import com.pelvanix.model.denormalized.FlowTag;
import com.pelvanix.model.denormalized.K8sFlowEpInfo;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.protobufs.IpAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * A flow (object type FLOW_INFO) as the flow searches and the flow store read it: the flow program
 * stores a flow as its denormalized {@link FlowInfoDO}, and this gives its fields (see
 * {@link FlowConstants}): the entities on either side as {@link Reference}s, so that a path goes on
 * to the entity referred to, the addresses dotted, the port as "3306" or "8000-8080".
 */
public class FlowDocument extends BaseDataEntity {

    /**
     * Every getter reads from this record, so a FlowDocument has no copy of its own of any flow
     * field.
     */
    private final FlowInfoDO flow;

    public FlowDocument(ModelKey modelKey, FlowInfoDO flow) {
        // The flow must be non-null, since its name is read on the next lines. The name is copied
        // once, so the base entity keeps the name the flow had when this document was built.
        this.flow = flow;
        setModelKey(modelKey);
        setName(flow.getName());
    }

    public FlowInfoDO getFlowInfo() {
        return flow;
    }

    private static Reference ref(boolean has, ReferenceDO ref) {
        // The result is non-null only when the field is present and its reference carries a model
        // key; a present reference without a key also gives null. For example, a source VM with
        // key K and name "web-1" gives Reference(K, "web-1").
        return has && ref.hasModelKey() ? new Reference(ref.getModelKey(), ref.getName()) : null;
    }

    private static List<Reference> refs(List<ReferenceDO> refs) {
        List<Reference> list = new ArrayList<>();
        // Unlike ref(), this checks no model key: every entry maps one for one, in order. An empty
        // flow list gives an empty list, never null.
        refs.forEach(r -> list.add(new Reference(r.getModelKey(), r.getName())));
        return list;
    }

    private static String ip(boolean has, IpAddress ip) {
        // Gives null when the address is absent, otherwise the address string as the flow holds
        // it.
        return has ? ip.getIpAddress() : null;
    }

    public Reference getSrcVm() {
        return ref(flow.hasSrcVm(), flow.getSrcVm());
    }

    public Reference getDstVm() {
        return ref(flow.hasDstVm(), flow.getDstVm());
    }

    public Reference getSrcNic() {
        return ref(flow.hasSrcNic(), flow.getSrcNic());
    }

    public Reference getDstNic() {
        return ref(flow.hasDstNic(), flow.getDstNic());
    }

    public Reference getSrcL2Net() {
        return ref(flow.hasSrcL2Net(), flow.getSrcL2Net());
    }

    public Reference getDstL2Net() {
        return ref(flow.hasDstL2Net(), flow.getDstL2Net());
    }

    public Reference getSrcIpEntity() {
        return ref(flow.hasSrcIpEntity(), flow.getSrcIpEntity());
    }

    public Reference getDstIPEntity() {
        return ref(flow.hasDstIPEntity(), flow.getDstIPEntity());
    }

    public Reference getSrcHost() {
        return ref(flow.hasSrcHost(), flow.getSrcHost());
    }

    public Reference getDstHost() {
        return ref(flow.hasDstHost(), flow.getDstHost());
    }

    public Reference getSrcCluster() {
        return ref(flow.hasSrcCluster(), flow.getSrcCluster());
    }

    public Reference getDstCluster() {
        return ref(flow.hasDstCluster(), flow.getDstCluster());
    }

    public Reference getSrcDc() {
        return ref(flow.hasSrcDc(), flow.getSrcDc());
    }

    public Reference getDstDc() {
        return ref(flow.hasDstDc(), flow.getDstDc());
    }

    public Reference getSrcRp() {
        return ref(flow.hasSrcRp(), flow.getSrcRp());
    }

    public Reference getDstRp() {
        return ref(flow.hasDstRp(), flow.getDstRp());
    }

    public Reference getSrcDvpg() {
        return ref(flow.hasSrcDvpg(), flow.getSrcDvpg());
    }

    public Reference getDstDvpg() {
        return ref(flow.hasDstDvpg(), flow.getDstDvpg());
    }

    public Reference getSrcVpc() {
        return ref(flow.hasSrcVpc(), flow.getSrcVpc());
    }

    public Reference getDstVpc() {
        return ref(flow.hasDstVpc(), flow.getDstVpc());
    }

    public Reference getSrcCloudNetwork() {
        return ref(flow.hasSrcCloudNetwork(), flow.getSrcCloudNetwork());
    }

    public Reference getDstCloudNetwork() {
        return ref(flow.hasDstCloudNetwork(), flow.getDstCloudNetwork());
    }

    public Reference getSrcSdwanEdge() {
        return ref(flow.hasSrcSdwanEdge(), flow.getSrcSdwanEdge());
    }

    public Reference getDstSdwanEdge() {
        return ref(flow.hasDstSdwanEdge(), flow.getDstSdwanEdge());
    }

    public Reference getSvcEp() {
        return ref(flow.hasSvcEp(), flow.getSvcEp());
    }

    public List<Reference> getSrcSg() {
        return refs(flow.getSrcSgList());
    }

    public List<Reference> getDstSg() {
        return refs(flow.getDstSgList());
    }

    public List<Reference> getSrcIpSet() {
        return refs(flow.getSrcIpSetList());
    }

    public List<Reference> getDstIpSet() {
        return refs(flow.getDstIpSetList());
    }

    public List<Reference> getSrcSt() {
        return refs(flow.getSrcStList());
    }

    public List<Reference> getDstSt() {
        return refs(flow.getDstStList());
    }

    public List<Reference> getSrcManagers() {
        return refs(flow.getSrcManagersList());
    }

    public List<Reference> getDstManagers() {
        return refs(flow.getDstManagersList());
    }

    /**
     * The tags are passed through as the flow gives them, with no conversion, unlike the reference
     * lists above.
     */
    public List<String> getSrcVmTags() {
        return flow.getSrcVmTagsList();
    }

    public List<String> getDstVmTags() {
        return flow.getDstVmTagsList();
    }

    public Reference getSrcK8sService() {
        // The nested Kubernetes info is read without checking that the flow has it. The result is
        // null whenever that info reports no service, or the service has no model key.
        return ref(flow.getSrcK8SInfo().hasK8SService(), flow.getSrcK8SInfo().getK8SService());
    }

    public Reference getDstK8sService() {
        return ref(flow.getDstK8SInfo().hasK8SService(), flow.getDstK8SInfo().getK8SService());
    }

    public Reference getSrcK8sCluster() {
        return ref(flow.getSrcK8SInfo().hasK8SCluster(), flow.getSrcK8SInfo().getK8SCluster());
    }

    public Reference getDstK8sCluster() {
        return ref(flow.getDstK8SInfo().hasK8SCluster(), flow.getDstK8SInfo().getK8SCluster());
    }

    public Reference getSrcK8sNamespace() {
        return ref(flow.getSrcK8SInfo().hasK8SNamespace(), flow.getSrcK8SInfo().getK8SNamespace());
    }

    public Reference getDstK8sNamespace() {
        return ref(flow.getDstK8SInfo().hasK8SNamespace(), flow.getDstK8SInfo().getK8SNamespace());
    }

    public Reference getSrcK8sNode() {
        return ref(flow.getSrcK8SInfo().hasK8SNode(), flow.getSrcK8SInfo().getK8SNode());
    }

    public Reference getDstK8sNode() {
        return ref(flow.getDstK8SInfo().hasK8SNode(), flow.getDstK8SInfo().getK8SNode());
    }

    /** @return the Kubernetes service, cluster, namespace and node of the source, as the flow holds them */
    public K8sFlowEpInfo getSrcK8SInfo() {
        // Unlike the Kubernetes reference getters, this gives null when the flow has no source
        // Kubernetes info at all.
        return flow.hasSrcK8SInfo() ? flow.getSrcK8SInfo() : null;
    }

    public K8sFlowEpInfo getDstK8SInfo() {
        return flow.hasDstK8SInfo() ? flow.getDstK8SInfo() : null;
    }

    /** @return the source address, dotted */
    public String getSrcIP() {
        return ip(flow.hasSrcIP(), flow.getSrcIP());
    }

    public String getDstIP() {
        return ip(flow.hasDstIP(), flow.getDstIP());
    }

    /** @return the source subnet in CIDR form */
    public String getSrcSubnet() {
        return flow.hasSrcSubnet() ? flow.getSrcSubnet().getIpAddress() + "/" + flow.getSrcSubnet().getPrefixLength() : null;
    }

    public String getDstSubnet() {
        return flow.hasDstSubnet() ? flow.getDstSubnet().getIpAddress() + "/" + flow.getDstSubnet().getPrefixLength() : null;
    }

    public Object getProtocol() {
        // The return type is Object so that null can stand for an absent protocol; otherwise the
        // flow's own protocol value is returned unchanged.
        return flow.hasProtocol() ? flow.getProtocol() : null;
    }

    /** @return the destination port, "3306", or its range, "8000-8080" */
    public String getPort() {
        if (!flow.hasPort()) {
            return null;
        }
        // Equal start and end print as one number, so 3306..3306 gives "3306", while 8000..8080
        // gives "8000-8080". The order of start and end is not checked.
        return flow.getPort().getStart() == flow.getPort().getEnd() ? String.valueOf(flow.getPort().getStart())
                : flow.getPort().getStart() + "-" + flow.getPort().getEnd();
    }

    public List<FlowTag> getTypeTag() {
        return flow.getTypeTagList();
    }

    public List<FlowAttribute> getAttribute() {
        return flow.getAttributeList();
    }

    public Object getProtectionStatus() {
        // Like the protocol, this gives null when absent and the flow's own value otherwise.
        return flow.hasProtectionStatus() ? flow.getProtectionStatus() : null;
    }

    public Object getFlowAction() {
        return flow.hasFlowAction() ? flow.getFlowAction() : null;
    }

    /** @return when the flow was last active; Long.MAX_VALUE once it is closed */
    public long getLastActivity() {
        // The value is returned as stored, with no presence check; being a primitive long, it is
        // never null.
        return flow.getLastActivity();
    }
}
