/*
 * Parses controller output in the older layout: the JSON object may hold only `instance_` keys,
 * whose value is a single table. The first data line gives the router id, one host IP in its third
 * field and the owning controller IP in its last field; later lines each add one host IP.
 * Ownership is checked here against the given controller IP, so `map()` only sees a router id when
 * this controller owns it.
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
import com.pelvanix.model.vmware.nsx.core.NSXControllerRuntimeInfoEntity;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VDRHostMapperNSXBefore62 extends VDRHostMapper {
    private final Logger logger = LoggerFactory.getLogger(getClass().getName());

    public VDRHostMapperNSXBefore62(ModelGraph modelGraph, NSXControllerRuntimeInfoEntity coreObj, ISession session,
                                    int customerId, DistributedRouterUtil routerUtil, ListeningExecutorService executor, IEntityAssociationService iIdEntityAssociateService) {
        super(modelGraph, coreObj, session, customerId, routerUtil, executor, iIdEntityAssociateService);
    }

    @Override
    protected VDRHostInfo getVDRHostInfo(final String controllerIP, String commandOutput) {
        VDRHostInfo info = new VDRHostInfo();

        String instanceCommandOutput = null;
        try {
            Map<String, Object> instanceAndConnections = CommonUtils.jsonObjectToHashMap(commandOutput);
            // Any key without the `instance_` prefix aborts with an empty `info`, so `map()` stops
            // at the null router id.
            for (String key : instanceAndConnections.keySet()) {
                if (key.startsWith("instance_"))
                    instanceCommandOutput = (String) instanceAndConnections.get(key);
                else {
                    logger.error("Invalid key {}", key);
                    return info;

                }
            }

        } catch (Exception e) {
            logger.error("Exception occurred", e);
            Throwables.propagate(e);
        }
        if (instanceCommandOutput == null) {
            logger.error("Invalid command output {}", commandOutput);
            return info;
        }

        TextProcessor tp = new TextProcessorBuilder()
                .rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {
                    @Override
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                        // first data line: router id, a host IP in the third field and the owning controller IP last
                        if (LINE_NUM == 1) {
                            // A short first line records nothing; later lines may still add hosts,
                            // but `ldrId` stays null and `map()` stops.
                            if (FIELDS.length < 3) {
                                logger.error("Can not process line as # of fields [{}] < 3, LINE {}", FIELDS.length, LINE);
                                return;
                            }

                            if(! controllerIP.equalsIgnoreCase(FIELDS[FIELDS.length - 1])){
                                logger.info("VDR {} is not owned by nsx controller {}, not processing it..", FIELDS[0], controllerIP);
                                return;
                            }

                            info.controllerIp = FIELDS[FIELDS.length - 1];
                            CONTEXT.addToMap(ROUTER_ID, FIELDS[0]);
                            CONTEXT.addToMap(HOSTS, FIELDS[2]);
                        }
                    }
                })).rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {
                    @Override
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                        // following lines carry one host IP in the first field
                        if (LINE_NUM > 1)
                            CONTEXT.addToMap(HOSTS, FIELDS[0]);
                    }
                }))
                .build();
        tp.process(new StringReader(instanceCommandOutput));
        Multimap<String, Object> output = tp.context.getMap();
        Collection<Object> routerEdgeAssistId = output.get(ROUTER_ID);
        // Only line one adds a router id, so this takes that single value when present.
        if(!routerEdgeAssistId.isEmpty()) {
            info.ldrId = routerEdgeAssistId.iterator().next().toString();
        }
        for (Object hostIp : output.get(HOSTS))
            info.hostIPs.add(hostIp.toString());

        return info;
    }


}
