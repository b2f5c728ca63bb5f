/*
 * Handles one message type that links a host to an NSX-T fabric node. It parses a HostNodeMapping
 * payload, loads the HostData for the host guid from the config store at the message timestamp,
 * adds a fabric node reference, and stores the host back as its canonical property. A missing host
 * means nothing is stored, but the call still succeeds.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.HostNodeMapping;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores a reference to an NSX-T fabric node in the matching HostData.
 * Always outputs an empty list of SDMs on success.
 */
public class HostFabricNodeMapper extends BaseSDMProcessor {

    protected final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    /**
     * These four fields are reset on every execute call and are not passed as arguments, so
     * overlapping calls on one instance would share them.
     */
    protected long currentTime;

    protected int customerId;

    protected ISession session;

    protected SessionUtils sessionUtils;

    /**
     * The message type string that selects the only case handled in execute.
     */
    public static final String CREATE_REF_IN_HOST = "com.pelvanix.model.change.MapHostFabricNode";

    @Override
    public Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {
        logger.info("Create ref to FabricNode in HostData : {}", inputSDM.getType());
        // Set the processor parameters for this run
        this.currentTime = inputSDM.getTimestamp();
        this.customerId = inputSDM.getCustomerId();
        // The session is built from the message timestamp before the payload count is checked, so
        // it exists even on the rejected path.
        session = SessionFactory.getInstance().getInitTimeSession(configStore,
                dataModel, currentTime, changeEventQueue);
        sessionUtils = new SessionUtils(session);
        // Exactly one payload is accepted; zero or several return absent rather than an empty
        // list.
        if ((inputSDM.getPayloadsCount() > 1) || (inputSDM.getPayloadsCount() == 0)) {
            logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
            return Optional.absent();
        }
        ByteString payload = inputSDM.getPayloads(0);
        String inputSdmType = inputSDM.getType();
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        try {
            switch (inputSdmType) {
                case CREATE_REF_IN_HOST:
                    /*
                    1. Deserialize input SDM into HostNodeMapping class
                    2. Read HostData from configStore
                    3. Create a Ref in HostData
                    4. Store it back in configStore
                     */
                    HostNodeMapping hnMap = HostNodeMapping.parseFrom(payload);
                    String hostGuid = hnMap.getHostGuid();
                    String nodeGuid = hnMap.getNodeGuid();
                    // A host guid with no stored HostData at this time skips the reference and the
                    // store.
                    Optional<HostData> hostOp = ConfigStoreUtils.retrieveCanonicalObjectByGuid(customerId, configStore,
                            hostGuid, HostData.ENTITY_TYPE , HostData.class, currentTime);
                    if (hostOp.isPresent()) {
                        HostData host = hostOp.get();
                        // The node reference is built from the node guid as an NSX-T fabric node
                        // object, then added to the host's node references.
                        Reference fnRef = sessionUtils.createRef(customerId, nodeGuid, ObjectType.NSXT_FABRIC_NODE);
                        host.addNodes(fnRef);
                        logger.info("Storing reference of Fabric Node {} in Host {}", nodeGuid, hostGuid);
                        // The host is written back under its canonical property at the message
                        // time, with change events going to changeEventQueue.
                        ConfigStoreUtils.store(host.getModelKey(), configStore, host, BaseCoreEntity.PropertyName._canonical.name(),
                                currentTime, true, changeEventQueue);
                    }
                    break;
                default:
                    // Any other message type throws here; the catch below logs it and rethrows.
                    throw new IllegalArgumentException("Incorrect Mapping type " + inputSdmType);
            }
        } catch (Exception ex) {
            logger.error("Exception occurred", ex);
            // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked
            // ones such as a protobuf parse failure in a RuntimeException.
            throw Throwables.propagate(ex);
        }
        // No code adds to sdms, so a successful call returns an empty list.
        return Optional.of(ImmutableList.copyOf(sdms.toArray(new SelfDescribingMessageDO[sdms.size()])));
    }

}
