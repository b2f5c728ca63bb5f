/*
 * Records whether the NSX-I appliance is available for a stored NSX-T manager data source and
 * announces that as a custom event. execute takes a message carrying exactly one NSX-I status
 * payload and opens a new session stamped with the message time. It loads the data source named by
 * the message hash key, sets the appliance-available flag from the payload and stores the data
 * source back. It then returns one event message that opens or closes the availability event. Bad
 * input and any exception both end in Optional.absent(), so the caller cannot tell them apart.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.dp.nsxt.NSXIAvailabilityStatus;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.CustomEventInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vrni.datasource.NSXTManagerDataSource;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NSXIAvailabilityStatusSetter extends BaseSDMProcessor {
    private static Logger logger = LoggerFactory.getLogger(NSXIAvailabilityStatusSetter.class.getName());
    private ISession session;
    protected SessionUtils sessionUtils;
    protected DebugContext debugContext;

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM)
            throws Exception {
        try {

            int customerId = inputSDM.getCustomerId();
            logger.info("Received SDM Type {} for NSX-I Availability info for NSX-T Data Source = {} for customerId = {}",
                    inputSDM.getType(), inputSDM.getHashKey(), customerId);

            // Only payload 0 is parsed, so exactly one payload is required; zero or two or more
            // stops here before any session is opened.
            if (inputSDM.getPayloadsCount() != 1) {
                logger.error("Invalid payload count found");
                return Optional.absent();
            }

            // Must run before sessionUtils, session or debugContext are used, because this call is
            // what assigns those fields.
            initializeSession(inputSDM.getTimestamp());

            NSXTManagerDataSource nsxtManagerDataSource =
                    (NSXTManagerDataSource) sessionUtils
                            .get(customerId, inputSDM.getHashKey(), ObjectType.NSXT_DATA_SOURCE,
                                    BaseCoreEntity.PropertyName._canonical.name())
                            .get();
            if (nsxtManagerDataSource == null) {
                logger.info("NSX-T Manager Data Source is null for guid={}", inputSDM.getHashKey());
                return Optional.absent();
            }

            NSXIAvailabilityStatus status =
                    NSXIAvailabilityStatus.newBuilder().mergeFrom(inputSDM.getPayloads(0)).build();

            // Any status other than AVAILABLE, including an unset one, is stored as not available.
            boolean isAvailableStatus = NSXIAvailabilityStatus.Status.AVAILABLE == status.getStatus();

            nsxtManagerDataSource.setNsxiApplianceAvailable(isAvailableStatus);

            // The flag is written to the canonical property before the event is built, so the
            // stored state and the event agree.
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), nsxtManagerDataSource, debugContext);

            logger.info("NSX-i Availability set to {} for NSX-T Data Source = {}", status, nsxtManagerDataSource.getUrl());

            // OPEN only when the appliance is available and NSX-I collection is not enabled yet.
            // For example, available=true with collection=false gives OPEN, available=true with
            // collection=true gives CLOSE, and available=false always gives CLOSE.
            CustomEventInfo.OperationType operation =
                    nsxtManagerDataSource.getNsxiApplianceAvailable() && !nsxtManagerDataSource.getNsxiCollectionEnabled() ?
                            CustomEventInfo.OperationType.OPEN :
                            CustomEventInfo.OperationType.CLOSE;

            // The manager reference uses only the host part of the payload's manager id, and its
            // model key serves as both the related-entity list and the manager key of the event.
            Reference managerRef = sessionUtils.createRef(customerId,
                    com.pelvanix.common.utils.CommonUtils.getHost(status.getManagerId()), ObjectType.NSXT_MANAGER);
            // The event is anchored on the data source's model key and carries the input message's
            // timestamp rather than the current time.
            SelfDescribingMessageDO eventSDM = NSXTSdmUtils.createCustomEventSDM(
                    ObjectType.NSXI_APPLIANCE_AVAILABLE_EVENT, nsxtManagerDataSource.getModelKey(),
                    Lists.newArrayList(managerRef.getModelKey()), managerRef.getModelKey(),
                    operation, inputSDM.getTimestamp());
            logger.info("Sending sdm for event {}, operation {}, anchorMK {}, managerMk {}, timestamp {}",
                    ObjectType.NSXI_APPLIANCE_AVAILABLE_EVENT, operation,
                    nsxtManagerDataSource.getModelKey(), managerRef, inputSDM.getTimestamp());

            // On success the result always holds exactly one event message.
            return Optional.of(ImmutableList.copyOf(Lists.newArrayList(eventSDM)));

        } catch (Exception e) {

            // The exception is logged and swallowed, so control falls through to the absent result
            // below instead of propagating.
            logger.error("Exception occurred while processing NSX-I Availability status for customerId = {} NSX-T = {}",
                    inputSDM.getCustomerId(), inputSDM.getHashKey(), e);
        }
        return Optional.absent();
    }


    /**
     * Replaces the session, sessionUtils and debugContext fields on every call, so each message
     * works against a session taken at its own timestamp.
     */
    private void initializeSession(long timeStamp) {
        this.session =
                SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, timeStamp, changeEventQueue);
        this.sessionUtils = new SessionUtils(this.session);
        this.debugContext = DebugContext.create(this.getClass().getName());
    }

}
