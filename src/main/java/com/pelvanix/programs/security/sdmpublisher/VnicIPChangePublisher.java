/*
 * Turns vNIC or AWS interface change events into change SDMs that carry only an IP-address
 * property change. process treats creates and deletes as IP changes, and updates only when one of
 * their changes has the property path "ipAddresses". It then loads the interface's canonical
 * object, reading one millisecond before the event for deletes, and takes its manager key. When
 * the event holds no IP change, VnicChangeGenerator builds one. The event is rebuilt with that
 * single change, and the generated SDM is appended to the caller's out list. processDelete wraps a
 * key into a canonical DELETE event stamped with the session's init time. Every path returns
 * SKIP_RESULT, so output reaches the caller only through the list.
 */
package com.pelvanix.programs.security.sdmpublisher;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.pelvanix.events.change.ChangeEventProcessor;
import com.pelvanix.events.change.ProcessorResult;
import com.pelvanix.model.aws.core.AwsInterface;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.ModelKeyDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programs.security.sdmgenerator.VnicChangeGenerator;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VnicIPChangePublisher implements ChangeEventProcessor {

    protected static final Logger logger = LoggerFactory.getLogger(VnicIPChangePublisher.class);

    /**
     * Stored by setPriority and returned unchanged by getPriority.
     */
    private int priority;
    private String propertyPath;

    /**
     * Key/value settings are accepted but not stored.
     */
    @Override
    public void setKeyValues(String key, String value) {
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getPropertyPath() {
        return propertyPath;
    }

    @Override
    public void setPropertyPath(String propertyPath) {
        this.propertyPath = propertyPath;
    }

    public void processDelete(ModelKey deletedVnicMk, ISession session, DataModel dataModel, List<SelfDescribingMessageDO> out) throws Exception {

        try {
            // The event time is the session init time, and process then reads the object as of
            // that time minus one, before the deletion.
            process(ChangeEvent.newBuilder().setModelKey(deletedVnicMk.getKey()).setPropertyGroup(BaseCoreEntity.PropertyName._canonical.name()).setEventType(ChangeEventType.DELETE)
                            .setEvtTimestamp(session.getSessionInitTime()).build(), session.getConfigStore(), dataModel, out);
        } catch (Exception e) {
            logger.error("Error in processing ip for vnic delete mk: " + deletedVnicMk, e);
            // Throwables.propagate rethrows unchecked exceptions unchanged and wraps checked ones
            // in a RuntimeException, so the error still reaches the caller after it is logged.
            Throwables.propagate(e);
        }
    }

    @Override
    public ProcessorResult process(ChangeEvent changeEvent, ConfigStore configStore, DataModel dataModel, List<SelfDescribingMessageDO> out) throws Exception {
        // The ModelKeyDO form of the key is used only in log output.
        ModelKeyDO eventAnchorMk = mk(changeEvent.getModelKey());
        logEvent(changeEvent, eventAnchorMk);

        boolean isIPChange = false;
        PropertyChange ipChange = null;
        switch (changeEvent.getEventType()) {
            case CREATE:
            case DELETE:
                isIPChange = true;
                break;
            case UPDATE:
                // Only the first "ipAddresses" change is kept, and the event's other property
                // changes are dropped from the output.
                for (PropertyChange propChange : changeEvent.getChangeList()) {
                    if ("ipAddresses".equals(propChange.getPropertyPath())) {
                        isIPChange = true;
                        ipChange = propChange;
                        break;
                    }
                }
                break;
            // Any other event type counts as no IP change and produces no output.
            default:
                break;
        }

        if (isIPChange) {
            logger.info("IP change found in change event for mk: {}", eventAnchorMk);

            // For delete events retrieve the entity as it was just before the event timestamp.
            long initializeTime = ChangeEventType.DELETE.equals(changeEvent.getEventType()) ? changeEvent.getEvtTimestamp() - 1 : changeEvent.getEvtTimestamp();
            final ModelKey vnicMk = new ModelKey(changeEvent.getModelKey());

            // Get the manager key used to generate the sdm later.
            if (vnicMk.getObjectType() == ObjectType.VNIC.getNumber()) {
                // For a delete event stamped 1000, the vnic is read as of 999, when it still
                // existed.
                Optional<Vnic> vnicOpt = ConfigStoreUtils.retrieveCanonicalObject(configStore, vnicMk, Vnic.class, initializeTime);
                if (!vnicOpt.isPresent()) {
                    logger.error("Vnic canonical not found for mk: {}", vnicMk);
                    // A missing canonical object is skipped without output and without throwing.
                    return ProcessorResult.SKIP_RESULT;
                }
                Vnic vnic = vnicOpt.get();
                // The manager's key string becomes the target manager of the generated SDM.
                String vcManageMkStr = vnic.getManager().getModelKey().getKey();

                // Create and delete events carry no IP change, so build one explicitly.
                if (ipChange == null) {
                    ipChange = VnicChangeGenerator.createIPChange(changeEvent.getEventType(), vnic);
                }

                // Make a new change event with just VNic IPChange
                ChangeEvent ipAddressChange = ChangeEvent.newBuilder().mergeFrom(changeEvent).clearChange().addChange(ipChange).build();

                // The SDM is keyed by the vnic's model key and addressed to its manager.
                SelfDescribingMessageDO ipChangeSDM = VnicChangeGenerator.generateChangeSDM(vnicMk, vcManageMkStr, ipAddressChange);
                // The rebuilt event has exactly one change, so logEvent prints its old and new
                // values.
                logEvent(ipAddressChange, eventAnchorMk);
                out.add(ipChangeSDM);
            } else if (vnicMk.getObjectType() == ObjectType.AWS_INTERFACE.getNumber()) {
                // The same read-time rule, manager lookup and single-change rebuild apply to AWS
                // interfaces.
                Optional<AwsInterface> awsInterfaceOptional = ConfigStoreUtils.retrieveCanonicalObject(configStore, vnicMk, AwsInterface.class, initializeTime);
                if (!awsInterfaceOptional.isPresent()) {
                    logger.error("AwsInterface canonical not found for mk: {}", vnicMk);
                    return ProcessorResult.SKIP_RESULT;
                }
                AwsInterface awsInterface = awsInterfaceOptional.get();
                String awsManager = awsInterface.getManager().getModelKey().getKey();
                if (ipChange == null) {
                    ipChange = VnicChangeGenerator.createIPChange(changeEvent.getEventType(), awsInterface);
                }

                ChangeEvent ipAddressChange = ChangeEvent.newBuilder().mergeFrom(changeEvent).clearChange().addChange(ipChange).build();
                SelfDescribingMessageDO ipChangeSDM = VnicChangeGenerator.generateChangeSDM(vnicMk, awsManager, ipAddressChange);
                logEvent(ipAddressChange, eventAnchorMk);
                out.add(ipChangeSDM);
            }
            // SKIP_RESULT is returned even after an SDM is appended, and also for object types
            // that are neither VNIC nor AWS_INTERFACE.
            return ProcessorResult.SKIP_RESULT;
        } else {
            logger.info("No ip change found in change event for mk: {}", eventAnchorMk);
            return ProcessorResult.SKIP_RESULT;
        }
    }

    private static ModelKeyDO mk(String mkeyString) {
        ModelKey modelKey = new ModelKey(mkeyString);
        // The string key is split into customer id, object type and object id fields.
        return ModelKeyDO.newBuilder().setCid(modelKey.getCustomerId()).setOt(modelKey.getObjectType()).setOid(modelKey.getObjectId()).build();
    }

    private void logEvent(ChangeEvent changeEvent, ModelKeyDO eventAnchorMk) {
        // A single change is logged with its old and new values and its collection add/delete
        // counts; otherwise only the number of changes is logged.
        if (changeEvent.getChangeList().size() == 1) {
            final PropertyChange propertyChange = changeEvent.getChangeList().get(0);
            log("Received ChangeEvent for mk: %s, type: %s, OldValue: %s, NewValue: %s, deletedCollection size: %s, addedCollection size: %s", eventAnchorMk, changeEvent.getEventType(),
                            propertyChange.getOldValue(), propertyChange.getNewValue(), propertyChange.getDeletedFromCollectionCount(), propertyChange.getAddedToCollectionCount());
        } else {
            log("Received ChangeEvent for mk: %s, type: %s, change size: %s", eventAnchorMk, changeEvent.getEventType(), changeEvent.getChangeList().size());
        }
    }

    protected void log(final String sformat, Object... args) {
        // The message is formatted before logger.info is called, so formatting happens even when
        // info logging is off.
        final String s = String.format(sformat, args);
        logger.info(s);
    }

}
