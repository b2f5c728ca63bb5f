/*
 * Turns one host's NSX controller MAC table output into a HostVtepMacRecord that groups MAC
 * entries by VXLAN id. getHostVtepMacRecords resolves the host, then runs the processor from
 * getTextProcessor. Its rows fill a per-call map of VxlanMacRecord builders keyed by VNI and
 * record connection ids in the processor context. Rows are read only between a header line and the
 * next blank line. The gotErrorInData field carries the parse outcome back to the caller: any
 * malformed row inside a table marks the whole record as a data error.
 */
package com.pelvanix.programs.store.vmware.nsxcontroller.mapper;

import com.google.common.collect.Sets;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.Layer3Domain;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.denormalized.HostVtepMacRecord;
import com.pelvanix.model.denormalized.MacRecord;
import com.pelvanix.model.denormalized.VmMacRecord;
import com.pelvanix.model.denormalized.VtepInfo;
import com.pelvanix.model.denormalized.VxlanMacRecord;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.v4_0.RecordEntity;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.store.vmware.nsxcontroller.NSXControllerUtils;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.metrics.MetricStore;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class MacRecordMapper {

	private final Logger logger;
	private final int customerId;
	private final ISession session;
	private final String managerId;
	private final VCManager vcManager;
	private final ESClient esClient;
	private final MetricStore metricStore;
	private final DataModel model;
	private final Schema schema;
	private final NSXControllerUtils nsxControllerUtils;
	private final SessionUtils sessionUtils;

	/**
	 * Reset at the start of each getHostVtepMacRecords parse, and set to true on a malformed line
	 * inside a table.
	 */
	private boolean gotErrorInData = false;
	/**
	 * Connection id set on every record up front; it remains if the host is missing, the data is
	 * blank or erroneous, or no row supplies an id.
	 */
	private static final String DEFAULT_CONNECTION_ID = "0";
	private static final String CONNECTION_ID = "CONNECTION_ID";
	private static final String NEXT_READ_KEY = "next_read_key";

	public MacRecordMapper(ISession session, int customerId, Logger logger, String managerId, VCManager vcManager, ESClient esClient,
			MetricStore metricStore, DataModel model, Schema schema) {
		this.logger = logger;
		this.customerId = customerId;
		this.session = session;
		this.managerId = managerId;
		this.vcManager = vcManager;
		this.esClient = esClient;
		this.metricStore = metricStore;
		this.model = model;
		this.schema = schema;

		nsxControllerUtils = new NSXControllerUtils(session);
		sessionUtils = new SessionUtils(session);
	}

	/**
	 * Both rules match every line. The first parses table rows; the second turns reading on at a
	 * header and off at a blank line. NEXT_READ is a final set acting as a flag both anonymous
	 * actions can change, since captured locals must be effectively final.
	 */
	private TextProcessor getTextProcessor(Map<String, VxlanMacRecord.Builder> vxlanMacRecordMap) {
		final Set<String> NEXT_READ = Sets.newHashSet();
		TextProcessor tp = new TextProcessorBuilder().rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {
			@Override
			public void execute(String[] ROW, String LINE, int LINE_NUM) {
				int column = 0;
				VtepInfo.Builder vtepInfoBuilder = VtepInfo.newBuilder();
				MacRecord.Builder macRecordBuilder = MacRecord.newBuilder();
				VmMacRecord.Builder vmMacRecordBuilder = VmMacRecord.newBuilder();

				// Only non-blank lines inside a table without exactly 4 fields mark the data as
				// erroneous.
				if (!NEXT_READ.contains(NEXT_READ_KEY) || NullOrEmpty.isTrue(LINE)) {
					return;
				}
				// Inside a table only four-field rows are valid; e.g. a three-field row sets the
				// error flag, which discards the whole parse result.
				if (ROW.length != 4) {
					gotErrorInData = true;
					logger.debug("Invalid mac record line with length {}: {} ", ROW.length, ROW);
					return;
				}
				String vxlanId = ROW[column];
				vtepInfoBuilder.setVxlanId(vxlanId);
				++column;
				String mac = ROW[column];
				macRecordBuilder.setPhysicalAddress(mac);
				++column;
				String vtepIp = ROW[column];
				// HostVtepMacRecord does not keep vxlan wise connection id
				++column;
				String connectionId = ROW[column];
				// The id is recorded before any lookup, so a row dropped below still contributes
				// its connection id.
				CONTEXT.addToMap(CONNECTION_ID, connectionId);

				// Rows sharing a VNI extend one builder. A new builder enters the map only at the
				// end, after the row's lookups succeed, so a VNI whose rows all fail yields no
				// VxlanMacRecord.
				VxlanMacRecord.Builder vxlanMacRecordBuilder = vxlanMacRecordMap.get(vxlanId);
				if (vxlanMacRecordBuilder == null) {
					vxlanMacRecordBuilder = VxlanMacRecord.newBuilder();
				}

				Reference vxlanManagementDomainRef = nsxControllerUtils.getVxlanLayer2ManagementDomainRefFromId(vxlanId,
						customerId, managerId);
				if (vxlanManagementDomainRef == null) {
					logger.error("Returned null model key for vxlan {}", vxlanId);
					return;
				}
				vtepInfoBuilder.setLayer2ManagementDomainMK(vxlanManagementDomainRef.getModelKey().getKey());
				// A lookup exception, or a null key that then fails in getKey, drops the row.
				try {
					ModelKey vnicMK = nsxControllerUtils.searchVnicMKFromMac(mac,
							customerId, esClient, metricStore, model, schema);
					macRecordBuilder.setNicMK(vnicMK.getKey());
				} catch (Exception e) {
					logger.error("Failed to search for vnic with mac {}", mac);
					return;
				}

				Set<Reference> vtepsRef;
				try {
					vtepsRef = nsxControllerUtils.getNicRefFromIp(customerId, Layer3Domain.DEFAULT_DOMAIN, vtepIp);
				} catch (Exception e) {
					logger.error("Failed to get vmknic for vtep ip {}", vtepIp);
					return;
				}
				// The VTEP IP must resolve to exactly one nic reference in the default Layer 3
				// domain; none or several drops the row.
				if (!NullOrEmpty.isTrue(vtepsRef) && vtepsRef.size() == 1) {
					for (Reference vtepRef : vtepsRef) {
						vmMacRecordBuilder.setVtepMK(vtepRef.getModelKey().getKey());
					}

					vmMacRecordBuilder.setMacRecord(macRecordBuilder.build());
					// setVtepInfo overwrites on each row, so the last accepted row's VtepInfo is
					// kept per VNI, while VM MAC records accumulate.
					vxlanMacRecordBuilder.setVtepInfo(vtepInfoBuilder.build()).addVmMacRecord(vmMacRecordBuilder.build());

				} else {
					logger.error("Invalid vmknic references {} found for vtep ip {}", vtepsRef, vtepIp);
					return;
				}
				vxlanMacRecordMap.put(vxlanId, vxlanMacRecordBuilder);

			}
		})).rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {
			@Override
			public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
				if (isHeaderLine(FIELDS)) {
					NEXT_READ.add(NEXT_READ_KEY);
				} else if (NullOrEmpty.isTrue(LINE)) {
					if (NEXT_READ.contains(NEXT_READ_KEY)) {
						NEXT_READ.remove(NEXT_READ_KEY);
					}
				}
			}

		})).build();
		return tp;
	}

	/**
	 * Exact, case-sensitive match of the four header fields VNI, MAC, VTEP-IP and Connection-ID.
	 */
	private boolean isHeaderLine(String[] FIELDS) {
		return FIELDS.length == 4 && "VNI".equals(FIELDS[0]) && "MAC".equals(FIELDS[1]) && "VTEP-IP".equals(FIELDS[2])
				&& "Connection-ID".equals(FIELDS[3]);
	}

	/**
	 * Builds the record in stages and returns early with what is set so far. With no host key,
	 * hostFound stays false. With blank data, the host is found but there are no VXLAN records. A
	 * parse error sets dataError and adds neither a connection id nor VXLAN records.
	 */
	public HostVtepMacRecord getHostVtepMacRecords(RecordEntity recordEntity) {
		String connId = null;
		String hostId = recordEntity.getId();
		HostVtepMacRecord.Builder hostVtepMacRecord = HostVtepMacRecord.newBuilder();
		Map<String, VxlanMacRecord.Builder> vxlanMacRecordMap = new HashMap<>();

		if (recordEntity.isDataFetched()) {
			hostVtepMacRecord.setDataFetched(true);
		} else {
			hostVtepMacRecord.setDataFetched(false);
		}
		hostVtepMacRecord.setConnectionId(DEFAULT_CONNECTION_ID);
		hostVtepMacRecord.setHostFound(false);

		String hostGuid = NSXControllerUtils.getHostGuid(hostId, vcManager);
		ModelKey hostMK = null;
		try {
			hostMK = sessionUtils.getModelKey(customerId,
					hostGuid, ObjectType.HOST);
		} catch (Exception e) {
			logger.error("Failed to get host for hostId {}", hostId);
			return hostVtepMacRecord.build();
		}
		if (hostMK == null) {
			logger.error("Returned null model key for hostId {}", hostId);
			return hostVtepMacRecord.build();
		}

		hostVtepMacRecord.setHostFound(true);
		hostVtepMacRecord.setHostMK(hostMK.getKey());
		String entityData = recordEntity.getData();
		if (entityData == null || entityData.trim().isEmpty()) {
			logger.info("Entity data is empty for host {}", hostId);
			return hostVtepMacRecord.build();
		}

		this.gotErrorInData = false;
		TextProcessor tp = getTextProcessor(vxlanMacRecordMap);
		tp.process(new StringReader(entityData));

		if (this.gotErrorInData) {
			hostVtepMacRecord.setDataError(true);
			return hostVtepMacRecord.build();
		}
		hostVtepMacRecord.setDataError(false);

		// Takes the first non-blank id the collection yields. connId stays null only if no row
		// recorded an id; if every id is blank, the last one seen is kept.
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
			logger.error("Connection id is not set in vtep mac entries for host {}", hostId);
			return hostVtepMacRecord.build();
		}
		hostVtepMacRecord.setConnectionId(connId);

		if (vxlanMacRecordMap.isEmpty()) {
			return hostVtepMacRecord.build();
		}
		// Adds one VxlanMacRecord per VNI with at least one accepted row, in no set order.
		for (VxlanMacRecord.Builder vxlanMacRecordBuilder : vxlanMacRecordMap.values()) {
			hostVtepMacRecord.addVxlanMacRecord(vxlanMacRecordBuilder.build());
		}
		return hostVtepMacRecord.build();
	}

}
