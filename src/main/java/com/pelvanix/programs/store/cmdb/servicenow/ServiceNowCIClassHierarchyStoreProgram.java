/*
 * Stores ServiceNow CI class hierarchy records in the config store's key-value store, one record
 * per payload of an incoming self-describing message. Each payload is JSON text that is parsed
 * into a ServiceNowClassHierarchyEntity, serialized to protobuf bytes, Base64-encoded and written
 * under a key built from the message's customer id and the entity's manager id. Payloads are
 * handled in order, and any parse or store failure is logged and rethrown, which aborts the
 * message and leaves later payloads unwritten.
 */
package com.pelvanix.programs.store.cmdb.servicenow;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.googlecode.protobuf.format.JsonFormat;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.protobufs.ServiceNowClassHierarchyEntity;
import com.pelvanix.programs.BaseSDMProcessor;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceNowCIClassHierarchyStoreProgram extends BaseSDMProcessor {
    private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    @Override
    protected final Optional<ImmutableList<SelfDescribingMessageDO>> execute(
            @Nonnull SelfDescribingMessageDO inputSDM) {

        logger.info("Embedded Message Type {} source {}", inputSDM.getType(), inputSDM.getSourceId());

        int customerId = inputSDM.getCustomerId();
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        for (ByteString payload : inputSDM.getPayloadsList()) {
            try  {
                ServiceNowClassHierarchyEntity hierarchyEntity =
                        parseMessage(payload);
                // Blocking on the returned future makes each write finish before the next payload
                // is parsed, and turns a failed write into an exception caught below.
                configStore.getKeyValStore().set(customerId,
                        getCIClassHierarchyKey(customerId, hierarchyEntity.getManagerId()),
                        Base64.getEncoder().encodeToString(hierarchyEntity.toByteArray()),
                        Long.MAX_VALUE).get(); // get() will throw an exception if the set was non-successful
            } catch (Exception e) {
                String msg = String.format("Error in storing ServiceNow Ci Class hierarchy : [%s] ",
                        e);
                logger.error(msg);
                // Throwables.propagate rethrows runtime exceptions unchanged and wraps checked
                // ones in a RuntimeException, so the caller sees the failure after it is logged.
                throw Throwables.propagate(e);
            }
        }
        return Optional.of(ImmutableList.copyOf(sdms));
    }

    /**
     * The key has three colon-separated parts: customer id, the manager GUID derived from
     * managerId, and a fixed suffix, so customer 42 gives "42:<guid>:serviceNowCIClassHierarchy".
     * Because it is public and static, other code can build the same key without an instance.
     */
    public static String getCIClassHierarchyKey(long customerId, String managerId) {
        return String.format("%s:%s:%s",
                customerId,
                BaseServiceNowEntityStoreConfigProgram.getManagerGuid(managerId),
                "serviceNowCIClassHierarchy");
    }

    /**
     * The payload bytes are read as JSON text and merged into a fresh builder. A JSON parse error
     * is logged, rethrown unchecked, then caught, logged again and rethrown by the loop in
     * execute.
     */
    private ServiceNowClassHierarchyEntity parseMessage(ByteString payload) {
        ServiceNowClassHierarchyEntity.Builder entityBuilder = ServiceNowClassHierarchyEntity.newBuilder();
        try {
            JsonFormat.merge(new String(payload.toByteArray()), entityBuilder);
            ServiceNowClassHierarchyEntity hierarchy = entityBuilder.build();
            return hierarchy;
        } catch (JsonFormat.ParseException e) {
            logger.error("Error in parse and set ServiceNow CI class hierarchy", e);
            throw Throwables.propagate(e);
        }
    }
}
