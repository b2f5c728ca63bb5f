/*
 * Contract for a change-event processor: setters for its configured priority, property path and
 * key/value settings, and process, which handles one change event against the config store and
 * data model and returns a ProcessorResult.
 */
package com.pelvanix.events.change;

import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.config.ConfigStore;

import java.util.List;

public interface ChangeEventProcessor {

    ProcessorResult process(ChangeEvent changeEvent, ConfigStore store, DataModel dataModel, List<SelfDescribingMessageDO> selfDescribingMessages) throws Exception;

    int getPriority();

    void setPriority(int priority);

    void setPropertyPath(String propertyPath);

    void setKeyValues(String key, String value);
}
