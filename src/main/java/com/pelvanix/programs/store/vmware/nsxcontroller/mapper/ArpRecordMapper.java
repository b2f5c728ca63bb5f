/*
 * Turns one host's ARP table text from a RecordEntity into a HostVtepArpRecord.
 * getHostVtepArpRecords first resolves the host's model key, then runs a TextProcessor from
 * getTextProcessor over the text. That processor has two rules that match every line: one tracks
 * whether the current line lies between a VNI/IP/MAC/Connection-ID header and the next blank line,
 * and the other turns each four-column row in such a section into a VmArpRecord. Those records are
 * grouped per VNI in a map of VxlanArpRecord builders owned by the caller. After processing, the
 * caller reads the error flag, the connection ids the rows left in the processor context, and the
 * filled map to complete the result.
 */
package com.pelvanix.programs.store.vmware.nsxcontroller.mapper;

import com.google.common.collect.Sets;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.Layer3Domain;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.ArpRecord;
import com.pelvanix.model.denormalized.HostVtepArpRecord;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.denormalized.VmArpRecord;
import com.pelvanix.model.denormalized.VtepInfo;
import com.pelvanix.model.denormalized.VxlanArpRecord;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.v4_0.RecordEntity;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.programs.store.vmware.nsxcontroller.NSXControllerUtils;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class ArpRecordMapper {

    /**
     * Collaborators and scope from the constructor; customerId and managerId are passed to every
     * store lookup the row rule makes.
     */
    private Logger         logger;
    private int            customerId;
    private ISession       session;
    private String         managerId;
    private VCManager      vcManager;
    /**
     * Set by the row rule when a line inside a header section does not have exactly four columns.
     * getHostVtepArpRecords checks it after processing and then returns without connection id or
     * VXLAN records.
     */
    private boolean        gotErrorInData = false;
    private final NSXControllerUtils nsxControllerUtils;
    private final SessionUtils sessionUtils;

    /**
     * Connection id reported when the host is not found, the data is blank or has errors, or the
     * rows carried no connection id.
     */
    private static final String DEFAULT_CONNECTION_ID = "0";
    /**
     * Context key under which the row rule records each row's fourth column, so
     * getHostVtepArpRecords can read the values back from the processor.
     */
    private static final String CONNECTION_ID = "CONNECTION_ID";

    public ArpRecordMapper(ISession session, int customerId, Logger logger, String managerId, VCManager vcManager) {
        this.logger = logger;
        this.customerId = customerId;
        this.session = session;
        this.managerId = managerId;
        this.vcManager = vcManager;
        this.nsxControllerUtils = new NSXControllerUtils(session);
        this.sessionUtils = new SessionUtils(session);
    }

    private static final String NEXT_READ_KEY = "next_read_key";

    /**
     * Builds a processor whose two rules share NEXT_READ and write into the caller's
     * vxlanArpRecordMap. A fresh NEXT_READ is made on each call, so section state never carries
     * over between hosts.
     */
    private TextProcessor getTextProcessor(final ModelKey hostMK, final String hostGuid,
            final Map<String, VxlanArpRecord.Builder> vxlanArpRecordMap) {
        // Used as a flag: NEXT_READ_KEY is present only between a header line and the next blank
        // line.
        final Set<String> NEXT_READ = Sets.newHashSet();
        final Map<String, String> contextMap = new HashMap<>();
        return new TextProcessorBuilder().rule(new TextProcessorBuilder.Rule().pattern(".*")
                .action(new Action() {
                    @Override
                    public void execute(String[] row, String line, int lineNum) {
                        // Fields are read by position: VNI, IP, MAC, connection id.
                        int column = 0;
                        VtepInfo.Builder vtepInfoBuilder = VtepInfo.newBuilder();
                        ArpRecord.Builder arpRecordBuilder = ArpRecord.newBuilder();
                        VmArpRecord.Builder vmArpRecordBuilder = VmArpRecord.newBuilder();

                        if (!NEXT_READ.contains(NEXT_READ_KEY) || NullOrEmpty.isTrue(line)) {
                            return;
                        }

                        // This width check runs after the section check, so a non-blank line of any
                        // other width inside the section marks the whole record as erroneous. Rows
                        // dropped further down are only logged and do not set the error flag.
                        if (row.length != 4) {
                            gotErrorInData = true;
                            logger.debug("Invalid arp record line with length {}: {} ", row.length, row);
                            return;
                        }

                        String vxlanId = row[column];
                        vtepInfoBuilder.setVxlanId(vxlanId);
                        column++;
                        String ipAddress = row[column];
                        // The row's IP becomes a single-address /32 endpoint on the ARP record.
                        arpRecordBuilder.setIpAddress(IpAddressUtils.createIpAddress(ipAddress, 32, IPAddressType.ENDPOINT));
                        column++;
                        String mac = row[column];
                        arpRecordBuilder.setPhysicalAddress(mac);
                        column++;
                        String connectionId = row[column];
                        // The connection id is recorded before any lookup, so a row dropped later
                        // for a missing VTEP or NIC still contributes its connection id.
                        CONTEXT.addToMap(CONNECTION_ID, connectionId);

                        // Rows with the same VNI accumulate into one builder, keyed by VNI, and it
                        // is stored once the row is complete.
                        VxlanArpRecord.Builder vxlanArpRecordBuilder = vxlanArpRecordMap.get(vxlanId);
                        if (vxlanArpRecordBuilder == null) {
                            vxlanArpRecordBuilder = VxlanArpRecord.newBuilder();
                        }

                        // VNI to management domain reference; without it neither the VTEP nor the
                        // VXLAN can be placed, so the row is dropped.
                        Reference vxlanManagementDomainRef = nsxControllerUtils.getVxlanLayer2ManagementDomainRefFromId(vxlanId, customerId, managerId);
                        if (vxlanManagementDomainRef == null) {
                            logger.error("Returned null model key for vxlan {}", vxlanId);
                            return;
                        }

                        vtepInfoBuilder.setLayer2ManagementDomainMK(vxlanManagementDomainRef.getModelKey().getKey());

                        Reference vtepRef;
                        try {
                            // Finds the VTEP on this host for the domain; a lookup exception and a
                            // null result both drop only this row.
                            vtepRef = nsxControllerUtils.getVtepFromVxlanId(hostMK, hostGuid, vxlanManagementDomainRef.getModelKey());
                        } catch (Exception e) {
                            logger.error("Failed to find host for guid {} and vxlan Id {}", hostMK, vxlanId);
                            return;
                        }

                        if (vtepRef == null) {
                            logger.error("Failed to find the vtep for vxlan id {}", vxlanId);
                            return;
                        }

                        vmArpRecordBuilder.setVtepMK(vtepRef.getModelKey().getKey());

                        try {
                            // The VXLAN's GUID is derived from the manager id and the VNI, as a
                            // virtual-wire backing.
                            String vxlanGuid = Layer2Utils.getLayer2NetworkGuid(managerId, ILayer2Network.BackingNetworkType.VIRTUAL_WIRE, String.valueOf(vxlanId));

                            Layer2Network vxlan = (Layer2Network) sessionUtils.get(customerId, vxlanGuid, ObjectType.VXLAN_L2_NETWORK, BaseCoreEntity.PropertyName._canonical.name()).get();
                            String domain;
                            // The NIC is searched within a Layer 3 domain: the default one when
                            // the VXLAN or its domain reference is absent, otherwise the first
                            // GUID stored for the domain's object id.
                            if(vxlan == null || vxlan.getLayer3Domain() == null) {
                                domain = Layer3Domain.DEFAULT_DOMAIN;
                            }
                            else {
                                Iterable<String> l3Guids = session.getConfigStore().getObjectGUIDForId(customerId, vxlan.getLayer3Domain().getModelKey().getObjectId()).get();
                                // If there are no L3 guids, it belongs to the default domain
                                if(NullOrEmpty.isTrue(l3Guids))
                                    domain = Layer3Domain.DEFAULT_DOMAIN;
                                else
                                    domain = l3Guids.iterator().next();
                            }
                            Set<Reference> vnicRefs = nsxControllerUtils.getNicRefFromIp(customerId, domain, ipAddress);

                            // Exactly one NIC must own the IP; zero matches or several matches
                            // drop the row, so the loop below sets NicMK once.
                            if (NullOrEmpty.isTrue(vnicRefs) || vnicRefs.size() != 1) {
                                logger.error("Invalid vnic references {} found for vm ip {}", vnicRefs, ipAddress);
                                return;
                            }

                            for (Reference ref : vnicRefs) {
                                arpRecordBuilder.setNicMK(ref.getModelKey().getKey());
                            }
                        } catch (Exception e) {
                            logger.error("Failed to search for vnic with mac {}", mac);
                            return;
                        }

                        // Only a row that passed every lookup reaches here; the VTEP info is
                        // overwritten per row, and all rows of one VNI resolve to the same domain.
                        vmArpRecordBuilder.setArpRecord(arpRecordBuilder.build());
                        vxlanArpRecordBuilder.setVtepInfo(vtepInfoBuilder.build()).addVmArpRecord(vmArpRecordBuilder.build());
                        vxlanArpRecordMap.put(vxlanId, vxlanArpRecordBuilder);
                    }
                }))
                .rule(new TextProcessorBuilder.Rule().pattern(".*")
                        .action(new Action() {

                            @Override
                            public void execute(String[] fields, String line, int lineNum) {
                                // Section toggle: a header opens the section, and a blank line
                                // closes it only if one is open. Other lines leave the state
                                // unchanged.
                                if (isHeaderLine(fields)) {
                                    NEXT_READ.add(NEXT_READ_KEY);
                                } else if (NullOrEmpty.isTrue(line) && NEXT_READ.contains(NEXT_READ_KEY)) {
                                    NEXT_READ.remove(NEXT_READ_KEY);
                                }
                            }
                        })).build();
    }

    /**
     * True only for exactly four fields that match the header names in order and case.
     */
    private boolean isHeaderLine(String[] fields) {
        return fields.length == 4
                && "VNI".equals(fields[0])
                && "IP".equals(fields[1])
                && "MAC".equals(fields[2])
                && "Connection-ID".equals(fields[3]);
    }


    /**
     * Returns a built record on every path and never throws for a missing host or bad data.
     * hostFound, dataError and connectionId show how far processing got.
     */
    public HostVtepArpRecord getHostVtepArpRecords(RecordEntity recordEntity) {
        String connId = null;
        String hostId = recordEntity.getId();
        HostVtepArpRecord.Builder hostVtepArpRecord = HostVtepArpRecord.newBuilder();
        Map<String, VxlanArpRecord.Builder> vxlanArpRecordMap = new HashMap<>();

        if (recordEntity.isDataFetched()) {
            hostVtepArpRecord.setDataFetched(true);
        } else {
            hostVtepArpRecord.setDataFetched(false);
        }

        // Defaults that early returns leave in place: connection id "0" and host not found.
        hostVtepArpRecord.setConnectionId(DEFAULT_CONNECTION_ID);
        hostVtepArpRecord.setHostFound(false);

        // The host GUID is derived from the record id and the vCenter manager; the same GUID is
        // later passed to the VTEP lookup.
        String hostGuid = NSXControllerUtils.getHostGuid(hostId, vcManager);

        ModelKey hostMK;
        try {
            hostMK = sessionUtils.getModelKey(customerId, hostGuid, ObjectType.HOST);
        } catch (Exception e) {
            logger.error("Failed to get host for hostId {}", hostId);
            return hostVtepArpRecord.build();
        }

        if (hostMK == null) {
            logger.error("Returned null model key for hostId {}", hostId);
            return hostVtepArpRecord.build();
        }

        hostVtepArpRecord.setHostFound(true);
        hostVtepArpRecord.setHostMK(hostMK.getKey());
        String entityData = recordEntity.getData();

        // Blank or whitespace-only data returns with the host found but without a data error or
        // connection id.
        if (entityData.trim().isEmpty()) {
            logger.info("Entity data is empty for host {}", hostId);
            return hostVtepArpRecord.build();
        }

        // The map handed in here is the one the row rule fills, so it must be created before the
        // processor and read only after process() returns.
        TextProcessor tp = getTextProcessor(hostMK, hostGuid, vxlanArpRecordMap);
        tp.process(new StringReader(recordEntity.getData()));

        // Any malformed row discards every parsed VXLAN record for the host, not just that row.
        if (gotErrorInData) {
            hostVtepArpRecord.setDataError(true);
            return hostVtepArpRecord.build();
        } else {
            hostVtepArpRecord.setDataError(false);
        }

        // Picks the first non-blank connection id. If every value is blank, the last blank one is
        // kept: for ["", " "], connId becomes " " and is set. An empty collection leaves connId
        // null.
        Collection connectionId = tp.context.getMap().get(CONNECTION_ID);
        if (!connectionId.isEmpty()) {
            for (Object o : connectionId) {
                connId = (String) o;
                if (!connId.trim().isEmpty()) {
                    break;
                }
            }
        }

        if (connId == null) {
            logger.error("Connection id is not set in vtep arp entries for host {}", hostId);
            return hostVtepArpRecord.build();
        }

        hostVtepArpRecord.setConnectionId(connId);

        // Rows were seen but none survived the lookups, so only host and connection data are
        // returned.
        if (vxlanArpRecordMap.isEmpty()) {
            return hostVtepArpRecord.build();
        }

        for (VxlanArpRecord.Builder vxlanArpRecordBuilder : vxlanArpRecordMap.values()) {
            hostVtepArpRecord.addVxlanArpRecord(vxlanArpRecordBuilder.build());
        }

        return hostVtepArpRecord.build();
    }
}
