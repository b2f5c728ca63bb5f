/*
 * Merges the per-host VTEP ARP records reported by an NSX controller with the set already stored
 * on that controller's model key, then writes the merged set back as a Base64-encoded protobuf
 * property. doMap finds the controller's model key from the manager reference and the controller
 * IP. It decodes the stored set through getStoredHostsVtepArpRecord and the parsing function, then
 * maps each incoming record. A stored record is kept instead of a new one when the stored record
 * had data fetched and the new one did not. The write is skipped when the new encoded value equals
 * the stored string.
 */
package com.pelvanix.programs.store.vmware.nsxcontroller;

import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.Futures;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.denormalized.HostVtepArpRecord;
import com.pelvanix.model.denormalized.HostsVtepArpRecord;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.v4_0.NSXRecordEntity;
import com.pelvanix.model.vmware.nsx.v4_0.RecordEntity;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.store.vmware.nsxcontroller.mapper.ArpRecordMapper;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.metrics.MetricStore;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.net.util.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NSXControllerArpRecordsProgram {
	protected final Logger logger = LoggerFactory.getLogger(this.getClass()
			.getName());

	private int customerId;
	private ISession session;
	private String managerId;
	private VCManager vcManager;

	ESClient esClient;
	MetricStore metricStore;
	DataModel model;
	Schema schema;

	private final NSXControllerUtils nsxControllerUtils;
	private final SessionUtils sessionUtils;

	public NSXControllerArpRecordsProgram(int customerId, ISession session,
			String managerId, VCManager vcManager, ESClient esClient,
			MetricStore metricStore, DataModel model, Schema schema) {
		super();

		this.customerId = customerId;
		this.session = session;
		this.managerId = managerId;
		this.vcManager = vcManager;
		this.esClient = esClient;
		this.metricStore = metricStore;
		this.model = model;
		this.schema = schema;

		this.nsxControllerUtils = new NSXControllerUtils(session);
		this.sessionUtils = new SessionUtils(session);
	}

	/**
	 * Records are keyed by host model key, so two incoming records for one host leave only the
	 * later one, and hosts that appear only in the stored set are left out of the result.
	 */
	public void doMap(NSXRecordEntity entity) throws Exception {
		String controllerIpAddress = entity.getControllerIpAddress();
		Map<String, HostVtepArpRecord> newHostVtepArpRecordMap = new HashMap<>();
		Map<String, HostVtepArpRecord> storedHostVtepArpRecordMap = new HashMap<>();

		HostsVtepArpRecord.Builder hostVtepArpRecordBuilder = HostsVtepArpRecord
				.newBuilder();

		Reference managerRef = this.sessionUtils.createRefWithName(
				this.customerId, this.managerId, ObjectType.NSX_MANAGER,
				this.managerId);
		ModelKey nsxControllerMK = this.nsxControllerUtils
				.getNSXControllerModelKey(this.customerId,
						managerRef.getObjectGuid(), controllerIpAddress);
		// Without a controller model key there is nowhere to read or write the property, so the
		// call returns without storing anything.
		if (nsxControllerMK == null) {
			logger.error(
					"Failed to find NSX controller model key for parentGuid: {} , ip: {}",
					managerRef.getObjectGuid(), controllerIpAddress);
			return;
		}
		// Load stored hostsVtepArpRecord
		HostsVtepArpRecord.Builder storedHostsVtepArpRecord = getStoredHostsVtepArpRecord(nsxControllerMK);
		// Build old data
		if (storedHostsVtepArpRecord != null) {
			for (HostVtepArpRecord record : storedHostsVtepArpRecord
					.getHostVtepArpRecordList()) {
				storedHostVtepArpRecordMap.put(record.getHostMK(), record);
			}
		}
		// Create new records entity map
		for (RecordEntity recordEntity : entity.getEntity()) {
			// Map
			ArpRecordMapper arpRecordMapper = new ArpRecordMapper(session,
					customerId, logger, managerId, vcManager);
			HostVtepArpRecord hostVtepArpRecord = arpRecordMapper
					.getHostVtepArpRecords(recordEntity);
			if (hostVtepArpRecord == null){
				logger.error("hostVtepArpRecord found to be null");
				continue;
			}
			HostVtepArpRecord storedHostVtepArpRecord = storedHostVtepArpRecordMap
					.get(hostVtepArpRecord.getHostMK());
			// Example: if the stored record for host H has dataFetched true and the new record for
			// H has false, the stored record is kept; if the new record has true, or no stored
			// record with true exists, the new record is used.
			if (storedHostVtepArpRecord != null
					&& storedHostVtepArpRecord.getDataFetched()) {
				if (!hostVtepArpRecord.getDataFetched()) {
					// Set old data
					newHostVtepArpRecordMap.put(
							storedHostVtepArpRecord.getHostMK(),
							storedHostVtepArpRecord);
				} else {
					newHostVtepArpRecordMap.put(
							hostVtepArpRecord.getHostMK(),
							hostVtepArpRecord);
				}
			} else {
				newHostVtepArpRecordMap.put(
						hostVtepArpRecord.getHostMK(),
						hostVtepArpRecord);
			}
		}
		hostVtepArpRecordBuilder.addAllHostVtepArpRecord(newHostVtepArpRecordMap
				.values());
		hostVtepArpRecordBuilder.setManager(managerRef.toReferenceDO());
		String val = Base64.encodeBase64String(hostVtepArpRecordBuilder.build()
				.toByteArray());
		// The property is read again as its raw encoded string so that it can be compared directly
		// with the new encoding, which avoids a redundant store.
		String oldVal = (String) session.retrieve(nsxControllerMK,
				BaseCoreEntity.PropertyName._arp_record.name()).get();

		if (null != val && val.equals(oldVal)) {
			logger.info("Skip storing same _arp_record");
		} else {
			session.store(nsxControllerMK, val,
					BaseCoreEntity.PropertyName._arp_record.name());
		}
	}

	/**
	 * Returns null when nothing is stored; otherwise it returns a builder seeded from the stored
	 * set, which the hostVtepArpRecord function decodes from the retrieved string.
	 */
	private HostsVtepArpRecord.Builder getStoredHostsVtepArpRecord(
			ModelKey nsxControllerMK) throws Exception {
		HostsVtepArpRecord hostsVtepArpRecord = (HostsVtepArpRecord) Futures.transform(
				session.retrieve(nsxControllerMK,
						BaseCoreEntity.PropertyName._arp_record.name()),
				hostVtepArpRecord).get();
		if (hostsVtepArpRecord == null)
			return null;
		return HostsVtepArpRecord.newBuilder().mergeFrom(hostsVtepArpRecord);
	}

	/**
	 * Lets the decode be passed to Futures.transform; a null input yields null.
	 */
	public static final Function<String, HostsVtepArpRecord> hostVtepArpRecord = new Function<String, HostsVtepArpRecord>() {
		@Override
		@Nullable
		public HostsVtepArpRecord apply(final String input) {
			return NSXControllerArpRecordsProgram
					.parseHostsVtepArpRecord(input);
		}
	};

	/**
	 * Input is Base64 text of a serialized HostsVtepArpRecord. Throwables.propagate always throws,
	 * so a protobuf parse failure surfaces as an unchecked exception and is never turned into a
	 * null return.
	 */
	static HostsVtepArpRecord parseHostsVtepArpRecord(final String input) {
		HostsVtepArpRecord hostsVtepArpRecord = null;
		if (input == null)
			return null;
		try {
			hostsVtepArpRecord = HostsVtepArpRecord.parseFrom(Base64
					.decodeBase64(input));
		} catch (InvalidProtocolBufferException e) {
			Throwables.propagate(e);
		}
		return hostsVtepArpRecord;
	}
}
