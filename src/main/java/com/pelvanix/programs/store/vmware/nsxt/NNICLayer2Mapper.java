/*
 * Handles messages that link a numbered network interface to a Layer2 network. Each message
 * carries exactly one base64-encoded protobuf mapping that names both model keys and whether to
 * add or remove the link. The Layer2 network is loaded through a fresh init-time session at the
 * message timestamp, the interface reference is changed, and the entity is stored back. No
 * follow-up messages are produced.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.NNICL2Mapping;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NNICLayer2Mapper extends BaseSDMProcessor {
    protected final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    /**
     * Overwritten at the start of every execute call, so these values only describe the message
     * currently being processed.
     */
    protected long currentTime;
    protected int customerId;
    protected ISession session;
    protected SessionUtils sessionUtils;

    @Override
    public Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {
        logger.info("Create ref to RI in NSXTLayer2Network Change {}", inputSDM.getType());

        currentTime = inputSDM.getTimestamp();
        customerId = inputSDM.getCustomerId();
        DebugContext debugContext = DebugContext.create(this.getClass().getName());
        // The session is opened at the message timestamp, so the read and the store below both act
        // on the state as of that time.
        session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, currentTime, changeEventQueue);
        sessionUtils = new SessionUtils(session);

        // Together the two tests accept exactly one payload; zero or two or more payloads go to
        // the else branch and return absent.
        if (inputSDM.getPayloadsCount() <= 1 && inputSDM.getPayloadsCount() != 0) {
            ByteString payload = inputSDM.getPayloads(0);
            List<SelfDescribingMessageDO> sdms = new ArrayList<>();
            try {
                // The payload bytes are base64 text, so they are decoded before the protobuf is
                // parsed from them.
                NNICL2Mapping nnicl2Mapping = NNICL2Mapping.parseFrom(Base64.getDecoder().decode(payload.toByteArray()));
                String l2ModelKey = nnicl2Mapping.getL2ModelKey();
                // The network is read and written under the canonical property, and the store on
                // the next lines uses the same property name.
                Layer2Network l2 = (Layer2Network) session.get(new ModelKey(l2ModelKey), BaseCoreEntity.PropertyName._canonical.name()).get();
                if (l2 != null) {
                    String riModelKey = nnicl2Mapping.getNnicModelKey();
                    // One reference is built from the interface key and used for both adding and
                    // removing it.
                    Reference riRef = new Reference(new ModelKey(riModelKey));
                    NNICL2Mapping.NNICL2MappingType mappingType = nnicl2Mapping.getMappingType();
                    if (mappingType == NNICL2Mapping.NNICL2MappingType.ADD) {
                        logger.info("Storing reference of RI {} in L2 {}", riModelKey, l2ModelKey);
                        l2.addNumberedNetworkInterface(riRef);
                    } else if (mappingType == NNICL2Mapping.NNICL2MappingType.REMOVE) {
                        logger.info("Removing reference of RI {} in L2 {}", riModelKey, l2ModelKey);
                        l2.removeNumberedNetworkInterface(riRef);
                    }
                    // The store runs for every mapping type, so a type that is neither ADD nor
                    // REMOVE writes the network back unchanged.
                    this.session.store(this.customerId, BaseCoreEntity.PropertyName._canonical.name(), l2, debugContext);
                } else {
                    logger.info("NSXT Layer2 Network doesn't exist {}", l2ModelKey);
                }

            } catch (Exception ex) {
                logger.error("Exception occurred", ex);
                // Any failure, including a parse error or a failed store, is logged and rethrown
                // unchecked, so the caller sees the error instead of a result.
                throw Throwables.propagate(ex);

            }
            // The list is never filled, so a successful run returns a present but empty list,
            // which is distinct from the absent result for a bad payload count.
            return Optional.of(ImmutableList.copyOf(sdms.toArray(new SelfDescribingMessageDO[sdms.size()])));
        } else {
            logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
            return Optional.absent();
        }
    }
}
