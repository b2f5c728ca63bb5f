/*
 * Rebuilds one controller's set of host VTEP MAC records and stores it, Base64-encoded, in the
 * controller's _mac_record property. doMap finds the controller's model key from the manager
 * reference and the controller IP, then loads the set stored before. Each incoming record is
 * converted through MacRecordMapper and merged with the stored entry for the same host key. The
 * merged set, tagged with the manager reference, is serialized and written only when it differs
 * from the stored string. The static hostVtepMacRecord function reverses the encoding and is used
 * to read the stored value back.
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
import com.pelvanix.model.denormalized.HostVtepMacRecord;
import com.pelvanix.model.denormalized.HostsVtepMacRecord;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.v4_0.NSXRecordEntity;
import com.pelvanix.model.vmware.nsx.v4_0.RecordEntity;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.store.vmware.nsxcontroller.mapper.MacRecordMapper;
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

public class NSXControllerMacRecordsProgram {

    protected final Logger logger = LoggerFactory.getLogger(getClass().getName());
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


    public NSXControllerMacRecordsProgram(int customerId, ISession session, String managerId,
                                          VCManager vcManager, ESClient esClient, MetricStore metricStore,
                                          DataModel model, Schema schema) {
        this.customerId = customerId;
        this.session = session;
        this.managerId = managerId;
        this.vcManager = vcManager;
        this.esClient = esClient;
        this.metricStore = metricStore;
        this.model = model;
        this.schema = schema;
        // Both helpers wrap the same session passed in, so every lookup and store in doMap goes
        // through one session.
        nsxControllerUtils = new NSXControllerUtils(session);
        sessionUtils = new SessionUtils(session);
    }

    public void doMap(NSXRecordEntity entity) throws Exception {
        String controllerIpAddress = entity.getControllerIpAddress();
        // The first map holds the result keyed by host model key; the second is only a lookup of
        // what was stored before and is never written back as a whole.
        Map<String, HostVtepMacRecord> newHostVtepMacRecordMap = new HashMap<>();
        Map<String, HostVtepMacRecord> storedHostVtepMacRecordMap = new HashMap<>();
        HostsVtepMacRecord.Builder hostVtepMacRecordBuilder = HostsVtepMacRecord.newBuilder();

        //Find controller model key
        Reference managerRef = sessionUtils.createRefWithName(customerId, managerId, ObjectType.NSX_MANAGER,
                managerId);
        ModelKey nsxControllerMK =
                nsxControllerUtils.getNSXControllerModelKey(customerId, managerRef.getObjectGuid(),
                        controllerIpAddress);
        // Without a controller model key there is nowhere to store the records, so the call logs
        // and returns, leaving any stored value as it was.
        if (nsxControllerMK == null) {
            logger.error("Failed to find NSX controller model key for parentGuid: {} , ip: {}",
                    managerRef.getObjectGuid(),
                    controllerIpAddress);
            return;
        }

        // Get stored hostsVtepMacRecord of the controller
        HostsVtepMacRecord.Builder storedHostsVtepMacRecord = getStoredHostsVtepMacRecord(nsxControllerMK);
        // A missing stored value leaves the lookup map empty, so every incoming record is taken as
        // new.
        if (storedHostsVtepMacRecord != null) {
            for(HostVtepMacRecord record : storedHostsVtepMacRecord.getHostVtepMacRecordList()) {
                storedHostVtepMacRecordMap.put(record.getHostMK(), record);
            }
        }

        // Stored records whose host key is not in this batch are never copied into the new map, so
        // they drop out of the stored set; when the batch holds several records for one host, the
        // last one put wins.
        for (RecordEntity recordEntity : entity.getEntity()) {
            MacRecordMapper macRecordMapper = new MacRecordMapper(session, customerId, logger, managerId, vcManager,
                    esClient, metricStore, model, schema);

            //Get hostVtep MAC record
            HostVtepMacRecord hostVtepMacRecord = macRecordMapper.getHostVtepMacRecords(recordEntity);

            // Records the mapper cannot build are skipped, and the rest of the batch still goes
            // through.
            if (hostVtepMacRecord == null) {
                logger.error("hostVtepMacRecord found to be null");
                continue;
            }

            HostVtepMacRecord storedHostVtepMacRecord = storedHostVtepMacRecordMap.get(hostVtepMacRecord.
                        getHostMK());
            //Check if stored hostVtepRecord present is fetched by api or not
            if (storedHostVtepMacRecord != null) {
                //If fetched by api, then it should either be replaced by new 'hostVtepMacRecord'(if dataFetched is true),
                // or stored as it is.
                if (storedHostVtepMacRecord.getDataFetched()) {
                    // Example: a stored record for host H with dataFetched true and a new record
                    // for H with dataFetched false keeps the stored one; if the new one also has
                    // dataFetched true, the new one replaces it.
                    if (hostVtepMacRecord.getDataFetched()) {
                        newHostVtepMacRecordMap.put(
                                hostVtepMacRecord.getHostMK(),
                                hostVtepMacRecord);
                    } else {
                        newHostVtepMacRecordMap.put(storedHostVtepMacRecord.getHostMK(), storedHostVtepMacRecord);
                    }
                } else {
                    // Stored record was not fetched by api, so the new hostVtepMacRecord replaces it
                    newHostVtepMacRecordMap.put(hostVtepMacRecord.getHostMK(), hostVtepMacRecord);
                }
            } else {
                // If no existing records with same hostVtep MK present
                newHostVtepMacRecordMap.put(hostVtepMacRecord.getHostMK(), hostVtepMacRecord);
            }
        }

        hostVtepMacRecordBuilder.addAllHostVtepMacRecord(newHostVtepMacRecordMap.values());
        hostVtepMacRecordBuilder.setManager(managerRef.toReferenceDO());

        // Encoding uses commons-codec Base64 over the protobuf bytes; the hostVtepMacRecord
        // function decodes the same text with commons-net Base64 when reading it back.
        String val = org.apache.commons.codec.binary.Base64.
                encodeBase64String(hostVtepMacRecordBuilder.build().toByteArray());

        //Compare the old value with new value before store
        final String oldVal = (String) session.retrieve(nsxControllerMK,
                BaseCoreEntity.PropertyName._mac_record.name()).get();
        // The values are compared as strings, so the write is skipped only when the encoded bytes
        // match exactly; a null old value always leads to a store.
        if (null != val && val.equals(oldVal)) {
            logger.info("Skip storing same _mac_record");
        } else {
            session.store(nsxControllerMK, val, BaseCoreEntity.PropertyName._mac_record.name());
        }
    }

    private HostsVtepMacRecord.Builder getStoredHostsVtepMacRecord(ModelKey nsxControllerMK) throws Exception {
        // Returns a builder seeded with the stored record set, or null when the property is empty;
        // a stored value that fails to parse makes the transformed future fail, so get throws and
        // doMap passes the error on.
        HostsVtepMacRecord hostsVtepMacRecord = (HostsVtepMacRecord) Futures.transform(session.retrieve(nsxControllerMK,
                BaseCoreEntity.PropertyName._mac_record.name()), hostVtepMacRecord).get();

        if (hostsVtepMacRecord == null) {
            return null;
        }

        return HostsVtepMacRecord.newBuilder().mergeFrom(hostsVtepMacRecord);
    }

    public static final Function<String, HostsVtepMacRecord> hostVtepMacRecord =
        new Function<String, HostsVtepMacRecord>() {

            @Override
            @Nullable
            public HostsVtepMacRecord apply(String input) {
                HostsVtepMacRecord hostsVtepMacRecord = null;

                if (input == null) {
                    return null;
                }

                //Parse string back to HostsVtepMacRecord object
                try {
                    hostsVtepMacRecord = HostsVtepMacRecord.parseFrom(Base64.decodeBase64(input));
                } catch (InvalidProtocolBufferException e) {
                    // Throwables.propagate always throws, wrapping the checked parse exception in
                    // a RuntimeException, so the return below is reached only after a successful
                    // parse or a null input.
                    Throwables.propagate(e);
                }

                return hostsVtepMacRecord;
            }
        };
}
