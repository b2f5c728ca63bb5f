package com.pelvanix.storage.flowstore;

import com.pelvanix.common.utils.ByteUtils;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.query.runner.FilterEvaluator;
import com.pelvanix.query.runner.QueryResultLoader;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.flowstore.model.MinFlowInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A flow as a document: a property path ("srcVm.modelKey", "port") is read from the flow object at
 * the flow's time, following references through the config store as searches do (see
 * {@link FilterEvaluator}). References and model keys give their key strings, enums their names;
 * "protocol" gives the flow's Protocol and "port" its port range packed in a long (start, end);
 * "port_protocol" gives both as a {@link PortProtocolPair}, and so do "port_protocol_vm_associated"
 * for a flow with a VM on either side, "port_protocol_p2p" for one with none and "pod_associated"
 * for one with a Kubernetes service on either side (the kinds of rules recommended from flows).
 * Values put into the document replace those read for the same path.
 */
public class FlowInfoDocument implements Document {

    private final MinFlowInfo flow;
    private final FilterEvaluator evaluator;
    private final Map<String, Set<Object>> putValues = new HashMap<>();

    public FlowInfoDocument(MinFlowInfo flow, ConfigStore configStore) {
        this.flow = flow;
        this.evaluator = new FilterEvaluator(new QueryResultLoader(null, null, configStore, null, null), flow.ts);
    }

    /** @return the flow object's id */
    public long getObjectId() {
        return flow.oid;
    }

    public MinFlowInfo getFlow() {
        return flow;
    }

    @Override
    public Set<Object> getPropertyValues(String property) {
        Set<Object> put = putValues.get(property);
        if (put != null) {
            return put;
        }
        if (property.equals("protocol")) {
            return flow.protocol == null ? new LinkedHashSet<>() : new LinkedHashSet<>(Collections.singleton(flow.protocol));
        }
        if (property.equals("port")) {
            // the port range packed in a long (start, end), as the flow groupings read it
            return flow.portSt < 0 ? new LinkedHashSet<>()
                    : new LinkedHashSet<>(Collections.singleton(ByteUtils.packTwoInts(flow.portSt, flow.portEnd)));
        }
        if (property.equals("port_protocol") || property.equals("port_protocol_vm_associated")
                || property.equals("port_protocol_p2p") || property.equals("pod_associated")) {
            boolean vm = flow.srcVm != MinFlowInfo.UNSET || flow.dstVm != MinFlowInfo.UNSET;
            boolean pod = flow.srcK8sService != MinFlowInfo.UNSET || flow.dstK8sService != MinFlowInfo.UNSET;
            boolean kind = property.equals("port_protocol") || (property.equals("port_protocol_vm_associated") ? vm
                    : property.equals("port_protocol_p2p") ? !vm : pod);
            return flow.protocol == null || flow.portSt < 0 || !kind ? new LinkedHashSet<>() : new LinkedHashSet<>(
                    Collections.singleton(PortProtocolPair.of(flow.protocol, ByteUtils.packTwoInts(flow.portSt, flow.portEnd))));
        }
        List<String> path = new ArrayList<>();
        for (String part : property.split("\\.")) {
            path.add(part.trim());
        }
        Set<Object> values = new LinkedHashSet<>();
        for (Object value : evaluator.values(flow.flow, path)) {
            values.add(value instanceof Reference || value instanceof ModelKey || value instanceof Enum
                    ? FilterEvaluator.text(value) : value);
        }
        return values;
    }

    @Override
    public void putPropertyValues(Map<String, Set<Object>> values) {
        putValues.putAll(values);
    }
}
