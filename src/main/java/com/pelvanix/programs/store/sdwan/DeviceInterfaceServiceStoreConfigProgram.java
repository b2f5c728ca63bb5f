/*
 * Handles incoming messages that each carry one serialized device/interface/service key, and
 * routes them by message type to create or delete through a fresh helper. The session is pinned to
 * the message timestamp. A create can yield one service endpoint message, which is returned to the
 * caller.
 */
package com.pelvanix.programs.store.sdwan;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.pelvanix.model.flow.base.DeviceInterfaceServiceKey;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.storage.flowstore.IpTagsHelper;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class DeviceInterfaceServiceStoreConfigProgram extends BaseSDMProcessor {

    /**
     * Compared exactly against the message type; any other type is logged and produces an empty
     * result.
     */
    private static final String TRIGGER_ACTIVE = "com.pelvanix.model.vmware.vds.deviceinfservice.config";
    private static final String TRIGGER_INACTIVE = "com.pelvanix.model.vmware.vds.deviceinfserviceinactive.config";

    /**
     * One tag helper, refreshed on the default interval, is shared by every message this processor
     * handles.
     */
    private final IpTagsHelper ipTagsHelper = IpTagsHelper.get(configStore, IpTagsHelper.DEFAULT_REFRESH_SECS);

    @Override
    protected boolean doStart() {

        // Startup adds nothing beyond the base class, and its result is passed through unchanged.
        boolean retVal = super.doStart();
        if (!retVal) {
            return false;
        }

        return true;
    }

    @Override
    protected void postShutdown() {
        super.postShutdown();
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception {

        int cid = inputSDM.getCustomerId();
        logger.info("Device interface service store message Type {} for customerId {} at time {}",
                inputSDM.getType(), cid, inputSDM.getTimestamp());

        // Exactly one payload is required; zero or several are logged and yield absent rather than
        // an empty list.
        if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
            logger.error("Payloads size unexpected {}, payload={}, source={}, hash={}", inputSDM.getPayloadsCount(), inputSDM.getPayloadsList(),
                    inputSDM.getSourceId(), inputSDM.getHashKey());
            return Optional.absent();
        }
        List<SelfDescribingMessageDO> retSdms = new ArrayList<>();
        // Reads are versioned at the message timestamp, which the helper uses as its session init
        // time for every store call.
        ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(configStore, dataModel, inputSDM.getTimestamp(),
                changeEventQueue);
        // Parsing sits outside the try block, so a malformed payload throws out of execute instead
        // of being logged here.
        DeviceInterfaceServiceKey serviceKey = DeviceInterfaceServiceKey.parseFrom(inputSDM.getPayloads(0));
        String sdmType = inputSDM.getType();

        try {
            // Built per message because the helper holds the customer id and this message's
            // session.
            DeviceInterfaceServiceHelper service = new DeviceInterfaceServiceHelper(cid, session,
                    Layer3DomainHelper.getInstance(configStore), ipTagsHelper, configStore);
            switch (sdmType) {
                case TRIGGER_ACTIVE:
                    SelfDescribingMessageDO sdm = service.createDeviceInterfaceService(serviceKey, numberOfPartitions);
                    if (sdm != null) retSdms.add(sdm);
                    break;
                case TRIGGER_INACTIVE:
                    service.deleteDeviceInterfaceService(serviceKey);
                    break;
                default :
                    logger.error("SDM Type not supported={} for customer={}", sdmType, cid);
                    break;
            }
        } catch (Exception e) {
            logger.error("Error in handling deviceInfSvc for key={}, type={}, cid={}", serviceKey, sdmType, cid, e);
        }
        // Returns a present list even after a caught error or a delete, empty unless a create
        // produced an endpoint message.
        return Optional.of(ImmutableList.copyOf(retSdms));
    }
}
