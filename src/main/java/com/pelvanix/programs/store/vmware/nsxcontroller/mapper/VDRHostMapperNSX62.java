/*
 * Parses controller output in the newer layout: a JSON object whose key starting with `instance_`
 * holds the instance table, while any other key holds the connections table. Host IPs come from
 * the connections table, and the router id and controller IP come from the instance table.
 * Ownership is not checked here; `map()` does that with the returned `controllerIp`.
 */
package com.pelvanix.programs.store.vmware.nsxcontroller.mapper;

import com.google.common.base.Throwables;
import com.google.common.collect.Multimap;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.vmware.nsx.core.NSXControllerRuntimeInfoEntity;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VDRHostMapperNSX62 extends VDRHostMapper {
    private final Logger logger = LoggerFactory.getLogger(getClass().getName());

    public VDRHostMapperNSX62(ModelGraph modelGraph, NSXControllerRuntimeInfoEntity coreObj, ISession session,
                              int customerId, DistributedRouterUtil routerUtil, ListeningExecutorService executor, IEntityAssociationService iIdEntityAssociateService) {
        super(modelGraph, coreObj, session, customerId, routerUtil, executor, iIdEntityAssociateService);
    }


    @Override
    protected VDRHostInfo getVDRHostInfo(String controllerIP, String commandOutput) {
        VDRHostInfo info = new VDRHostInfo();

        String instanceCommandOutput = null;
        String connectionsOut = null;

        try {
            Map<String, Object> instanceAndConnections = CommonUtils.jsonObjectToHashMap(commandOutput);
            // If several non-instance keys exist, whichever is iterated last supplies the
            // connections text.
            for (String key : instanceAndConnections.keySet()) {
                if (key.startsWith("instance_"))
                    instanceCommandOutput = (String) instanceAndConnections.get(key);
                else
                    connectionsOut = (String) instanceAndConnections.get(key);
            }

        } catch (Exception e) {
            logger.error("Exception occurred", e);
            // `Throwables.propagate` rethrows, so malformed JSON ends the call rather than
            // reaching the null checks.
            Throwables.propagate(e);
        }
        // Both tables are required; otherwise `info` returns with a null `ldrId` and `map()`
        // stops.
        if (instanceCommandOutput == null || connectionsOut == null) {
            logger.error("Invalid command output {}", commandOutput);
            return info;
        }

        // connections output (Host-IP, Port ID): the host IP is the first field of every line after the header
        TextProcessor tp = new TextProcessorBuilder()
                .rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {
                    @Override
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                        if (LINE_NUM == 0) //header
                            return;
                    }
                })).rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {
                    @Override
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                        if (LINE_NUM > 0 && FIELDS.length > 1)
                            CONTEXT.addToMap(HOSTS, FIELDS[0]);
                    }
                }))
                .build();
        tp.process(new StringReader(connectionsOut));
        // instance output: router id in the first field, controller IP follows a true/false field
        TextProcessor tp2 = new TextProcessorBuilder()
                .rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {
                    @Override
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                        if (LINE_NUM == 0) //header
                            return;
                    }
                })).rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {
                    @Override
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                        if (LINE_NUM > 0) {
                            // Overwritten on every data line, so with several rows the last row's
                            // id wins.
                            info.ldrId = FIELDS[0];
                            for (int k = 0; k < FIELDS.length - 1; k++) {
                                String fVal = FIELDS[k];
                                if (("true".equalsIgnoreCase(fVal) || "false".equalsIgnoreCase(fVal))
                                        && IpAddressUtils.isIPv4Address(FIELDS[k + 1])) {
                                    info.controllerIp = FIELDS[k + 1];
                                }
                            }
                        }
                    }
                }))
                .build();
        tp2.process(new StringReader(instanceCommandOutput));
        // Only the first processor's context is read; the instance parser writes straight into
        // `info` through the anonymous class.
        Multimap<String, Object> output = tp.context.getMap();
        for (Object hostIp : output.get(HOSTS))
            info.hostIPs.add(hostIp.toString());

        return info;
    }


}
