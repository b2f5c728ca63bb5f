/*
 * Emits data-source events from two kinds of change event. An update to the denormalized property
 * group turns the configured property's new value into an enabled or disabled event, and a create
 * in the canonical group becomes a created event. In both cases the data source is looked up at
 * the event timestamp; if its proxy node belongs to the same customer, that node becomes the
 * event's manager and the message gets a proxy suffix. Anything else is skipped.
 */
package com.pelvanix.events.change;

import com.google.common.collect.ImmutableSet;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.events.niinfra.DataSourceCreatedEvent;
import com.pelvanix.model.core.events.niinfra.DataSourceDisabledChangeEvent;
import com.pelvanix.model.core.events.niinfra.DataSourceEnabledChangeEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.List;

public class DataSourceChangeEventProcessor extends BaseChangeEventProcessor {

    private static final String DS_ENABLED_PART_MSG = "enabled";
    private static final String DS_DISABLED_PART_MSG = "disabled";
    private static final String DS_CREATED_PART_MSG = "added";
    private static final String DS_PROXY_PART_MSG = " on Network Insight Collector";

    @Override
    public ProcessorResult process(ChangeEvent changeEvent, ConfigStore configStore, DataModel dataModel, List<SelfDescribingMessageDO> out) {
        ProcessorResult result = new ProcessorResult();
        if (changeEvent.getEventType() == ChangeEventType.UPDATE &&
                changeEvent.getPropertyGroup().equals(BaseCoreEntity.PropertyName._denorm.name())) {

            ModelKey dataSourceMK = ModelKey.create(changeEvent.getModelKey());
            Reference entityRef = new Reference(dataSourceMK);

            // A null change, logged as a missing mandatory path, skips the event rather than
            // assuming a state.
            PropertyChange change = selectConfiguredPropertyChange(changeEvent);

            if (change == null) {
                logger.warn("Mandatory prop path {} not found ", getPropertyPath());
                return ProcessorResult.SKIP_RESULT;
            }

            String enabledStr = change.getNewValue();
            // Boolean.parseBoolean is true only for "true" in any letter case; any other value,
            // including null, makes a disabled event.
            boolean isEnabled = Boolean.parseBoolean(enabledStr);

            BaseEvent dsEvent;
            String msg;
            if (isEnabled) {
                dsEvent = new DataSourceEnabledChangeEvent();
                msg = DS_ENABLED_PART_MSG;
            } else {
                dsEvent = new DataSourceDisabledChangeEvent();
                msg = DS_DISABLED_PART_MSG;
            }
            // The proxy lookup uses the event timestamp, while the new event is stamped with the
            // change's new timestamp.
            Reference proxyRef = getProxyRef(configStore,dataSourceMK, changeEvent.getEvtTimestamp());
            if(null != proxyRef) {
                dsEvent.setManager(proxyRef);
                // An enabled data source with a same-customer proxy gets "enabled" followed by the
                // proxy suffix; without one the message stays "enabled".
                msg = msg.concat(DS_PROXY_PART_MSG);
            }
            updateBaseEventFields(dsEvent,
                    ImmutableSet.of(entityRef),
                    ImmutableSet.of(entityRef),
                    msg,
                    ObjectType.CHANGE,
                    changeEvent.getNewTimestamp());
            logger.info(ChangeEventProcessorUtils.getEventMessage(dsEvent));
            result.setResult(ProcessorResult.Result.PROCESSED);
            result.addEvent(dsEvent);
            // Recording the configured path lets the caller weigh this result against other
            // processors claiming the same path, keeping the highest priority one.
            result.addProcessedPropertyPath(getPropertyPath());
            return result;
        } else if (changeEvent.getEventType() == ChangeEventType.CREATE &&
                changeEvent.getPropertyGroup().equals(BaseCoreEntity.PropertyName._canonical.name())) {

            ModelKey dataSourceMK = ModelKey.create(changeEvent.getModelKey());
            Reference entityRef = new Reference(dataSourceMK);

            // Create events record no property path; the caller keeps them regardless of priority.
            DataSourceCreatedEvent event = new DataSourceCreatedEvent();
            Reference proxyRef = getProxyRef(configStore,dataSourceMK, changeEvent.getEvtTimestamp());
            String msg = DS_CREATED_PART_MSG;
            if(null != proxyRef) {
                event.setManager(proxyRef);
                msg = msg.concat(DS_PROXY_PART_MSG);
            }
            updateBaseEventFields(event,
                    ImmutableSet.of(entityRef),
                    ImmutableSet.of(entityRef),
                    msg,
                    ObjectType.CHANGE,
                    changeEvent.getNewTimestamp());
            logger.info(ChangeEventProcessorUtils.getEventMessage(event));
            result.setResult(ProcessorResult.Result.PROCESSED);
            result.addEvent(event);
            return result;
        }
        return ProcessorResult.SKIP_RESULT;
    }

    /**
     * Returns the proxy node of the canonical data source object at the given time,
     * if it belongs to the same customer; null otherwise or when the lookup fails.
     */
    private Reference getProxyRef(ConfigStore configStore, ModelKey dataSourceMK, long evtTime) {
        Reference proxyRef = null;
        try {
            // get() blocks until the asynchronous retrieval finishes; a failure there or in the
            // checks below is caught, logged at info level, and turned into null.
            BaseDataSource dataSource =  ConfigStoreUtils.retrieveCanonicalObjectAsync(
                    configStore,
                    dataSourceMK,
                    BaseDataSource.class,
                    evtTime).get();
            // A proxy node owned by a different customer is ignored, so no cross-customer manager
            // is set.
            if (null != dataSource && null != dataSource.getProxyNode()
                    && dataSource.getProxyNode().getModelKey().getCustomerId() == dataSourceMK.getCustomerId()) {
                proxyRef = dataSource.getProxyNode();
            }
            return proxyRef;
        } catch (Exception e) {
            logger.info("unable to get data source object for MK {}", dataSourceMK);
        }

        return null;
    }
}
