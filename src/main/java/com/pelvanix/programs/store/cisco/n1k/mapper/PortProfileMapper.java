/*
 * Parses the text of a port-profile record and copies the VLANs it lists onto the matching
 * distributed virtual portgroups of the linked VC manager. It first resolves the N1K switch
 * manager, then that manager's VCManager reference, and stops with an error log if either is
 * missing. Line actions fill shared per-block state, and each port-group line records a portgroup
 * guid with its trunk flag and VLAN set. All recorded portgroups are then fetched in parallel,
 * updated and stored.
 */
package com.pelvanix.programs.store.cisco.n1k.mapper;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.N1KSwitchManager;
import com.pelvanix.model.cisco.n5k.core.N5KEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.PortgroupBackingNetworkType;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.model.vmware.vcenter.core.VlanSource;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

public class PortProfileMapper extends CiscoN1KSwitchEntityMapper<N5KEntity> {
    /**
     * A profile is recorded only when its type field exactly equals one of these two values; other
     * types are parsed but dropped.
     */
    public static final String VETHERNET = "Vethernet";
    public static final String ETHERNET = "Ethernet";
    private static final int TIMEOUT_SECS = 5;

    /**
     * Mapper constructor.
     *
     * @param coreObj    object of the core entity
     * @param session    session
     * @param customerId customer ID
     * @param executor   executor service
     */
    public PortProfileMapper(N5KEntity coreObj, ISession session, int customerId, ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);

    }

    @Override
    public void map() {
        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}", coreObj.getObjectGuid(),
            coreObj.getEntityType(), coreObj.getDataObject().getVendorId(), coreObj.getVendorObject().getEntityType());

        String content = coreObj.getVendorObject().getEntityData();

        if (isEmpty(content, coreObj.getVendorObject().getEntityType(), coreObj.getVendorObject().getEntityId())) {
            return;
        }

        String guid = CommonUtils.extractHostname(coreObj.getVendorObject().getManagerId());

        try {

            N1KSwitchManager manager = getN1KSwitchManager(guid);

            if (manager == null) {
                logger.error("N1K Switch Manager {} not available ", guid);
                return;
            }


            if (manager.getVcManager() == null) {
                logger.error("No VC Manager REF set for N1K {}", manager.getObjectGuid());
                return;
            }

            // The reference used here is the one set by VcN1kLinkMapper.updateManager; until a
            // link record has been mapped, the null check above ends the method.
            VCManager tmp = (VCManager) session.get(manager.getVcManager().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();

            if (tmp == null) {
                logger.error("No VC Manager available for N1K {}", manager.getObjectGuid());
                return;
            }
            final VCManager vcManager = tmp;

            // Keys are portgroup guids built from the port-group name and the VC manager hostname,
            // and values pair the trunk flag with the VLAN set; a later block naming the same
            // port-group replaces the earlier entry.
            final Map<String, Pair<Boolean, Set<Vlan>>> map = new HashMap<>();

            // Per-block state shared by the actions: data[0] is the type, data[1] the access VLAN,
            // data[2] the joined trunk list and data[3] the port-group name; arrays let the
            // anonymous actions write to captured locals.
            final String[] data = new String[4];

            final Boolean[] flags = new Boolean[1];
            TextProcessor tp = new TextProcessorBuilder()
                .rule(new TextProcessorBuilder.Rule().pattern("type:")
                    .action(new Action() {
                        @Override
                        public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                            // A type line starts a new block, so all fields and the trunk flag are
                            // cleared first; a line too short to carry a value is logged and
                            // leaves the previous state in place.
                            if (FIELDS.length < 2) {
                                logger.error("Error in processing LINE {} DATA {} {} {} {}", LINE,
                                    data[0], data[1], data[2], data[3]);
                                return;
                            }
                            for (int i = 0; i < data.length; i++) {
                                data[i] = null;
                            }
                            flags[0] = false;
                            data[0] = FIELDS[1];
                        }
                    }))
                .rule(new TextProcessorBuilder.Rule().pattern("switchport access")
                    .action(new Action() {
                        @Override
                        public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                            if (FIELDS.length < 4) {

                                logger.error("Error in processing LINE {} DATA {} {} {} {}", LINE,
                                    data[0], data[1], data[2], data[3]);
                                return;
                            }

                            // With the fields switchport, access, vlan and 10, data[1] becomes 10.
                            data[1] = FIELDS[3];
                        }
                    }))
                .rule(new TextProcessorBuilder.Rule().pattern("switchport mode trunk")
                    .action(new Action() {
                        @Override
                        public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                            flags[0] = true;
                        }
                    }))
                .rule(new TextProcessorBuilder.Rule().pattern("switchport trunk allowed vlan")
                    .action(new Action() {
                        @Override
                        public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                            // Only the last field is kept, and repeated lines accumulate: 10-20
                            // followed by 30 gives data[2] equal to 10-20,30.
                            String s = FIELDS[FIELDS.length - 1];
                            if (data[2] != null) {
                                data[2] += "," + s;
                            } else {
                                data[2] = s;
                            }
                        }
                    }))
                .rule(new TextProcessorBuilder.Rule().pattern("port-group:")
                    .action(new Action() {
                        @Override
                        public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                            try {

                                if (FIELDS.length < 2) {
                                    logger
                                        .error("Error in processing LINE {} DATA {} {} {} {}", LINE,
                                            data[0], data[1], data[2], data[3]);
                                    return;
                                }

                                // The port-group line closes the block, so type, access and trunk
                                // lines count only if they come before it.
                                data[3] = FIELDS[1];

                                if (VETHERNET.equals(data[0]) || ETHERNET.equals(data[0])) {

                                    Set<Vlan> vlans = new HashSet<>();
                                    // An access VLAN wins over the trunk list; if neither is
                                    // present, the portgroup is still recorded with an empty set.
                                    if (data[1] != null) {

                                        vlans.addAll(CiscoUtils.getVlans(data[1], true));
                                    } else if (data[2] != null) {

                                        vlans.addAll(CiscoUtils.getVlans(data[2], true));
                                    }

                                    map.put(VMwareModelUtils.getObjectGuid(data[3], CommonUtils.extractHostname(vcManager.getManagerId())), Pair.of(flags[0], vlans));
                                }
                            } catch (Exception e) {

                                logger
                                    .error("Error in processing LINE {} DATA {} {} {} {}", LINE,
                                        data[0], data[1], data[2], data[3]);
                            }
                        }
                    }))
                .build();

            tp.process(new StringReader(content));

            List<String> guids = map.keySet().stream().collect(Collectors.toList());
            List<ListenableFuture<DistributedVirtualPortgroupData>> futures = Lists.newArrayList();
            for (String dvpgGuid : guids) {
                futures.add(sessionUtils.get(customerId, dvpgGuid, ObjectType.DVPG, BaseCoreEntity.PropertyName._canonical.name()));
            }

            // successfulAsList waits for every lookup and yields null for each one that failed, so
            // a single missing portgroup does not abort the rest; removeNulls filters those out.
            Iterable<DistributedVirtualPortgroupData> values = Futures.successfulAsList(futures).get();


            for (DistributedVirtualPortgroupData dvpg : CommonUtils.removeNulls(values)) {
                // The entry is found again by a guid rebuilt from the fetched name and the same
                // hostname, so that name must reproduce the key that was used for the fetch.
                String nameGuid = VMwareModelUtils.getObjectGuid(dvpg.getName(),  CommonUtils.extractHostname(vcManager.getManagerId()));
                Pair<Boolean, Set<Vlan>> pair = map.get(nameGuid);
                // The VLANs are tagged as N1K-sourced, and the backing type and trunk flag are set
                // before the portgroup is stored under the canonical property.
                dvpg.setVlans(pair.getRight(), VlanSource.N1K);
                logger.info("Storing N1K DVPG {} updated # VLANs {}", dvpg.getObjectGuid(), dvpg.getVlans().size());
                dvpg.setPortgroupBackingNetworkType(PortgroupBackingNetworkType.VLAN);
                dvpg.setTrunkVlan(pair.getLeft());
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), dvpg, debugContext);
            }

        } catch (Exception e) {
            // Runtime exceptions propagate unchanged; checked ones, such as those thrown by the
            // blocking gets, are wrapped with a message naming the vendor type.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            String msg =
                String.format("Error in mapping vendor type [%s] canonical type [%s]", coreObj.getVendorObject().getEntityType(),
                    N1KSwitchManager.ENTITY_TYPE);

            logger.error(msg);
            throw new RuntimeException(msg, e);
        }
    }

}
