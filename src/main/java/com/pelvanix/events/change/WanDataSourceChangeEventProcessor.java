/*
 * Finds the WAN device that owns a changed WAN data source, reading the config store as of the
 * change's event timestamp. It then appends a denorm message for that device to out. SKIP_RESULT
 * is returned whether or not the device is found, so the appended message is the only effect.
 */
package com.pelvanix.events.change;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.mapper.converter.WanDataSourceUtils;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.List;

public class WanDataSourceChangeEventProcessor extends BaseChangeEventProcessor {

    @Override
    public ProcessorResult process(ChangeEvent changeEvent, ConfigStore configStore, DataModel dataModel, List<SelfDescribingMessageDO> out) throws Exception {

        ModelKey dataSourceMk = new ModelKey(changeEvent.getModelKey());
        // The read session is pinned to evtTimestamp, so the device lookup sees the stored state
        // at the time of the change.
        IReadSession session = SessionFactory.getInstance().getReadSession(configStore, changeEvent.getEvtTimestamp());
        // The customer id is taken from the data source's own model key, which scopes the lookup
        // to that customer.
        WanDataSourceUtils wanDataSourceUtils = new WanDataSourceUtils(dataSourceMk.getCustomerId(), session, dataModel);
        Reference deviceRefForDataSource = wanDataSourceUtils.getDeviceRefForDataSource(dataSourceMk);

        if (deviceRefForDataSource == null) {
            logger.error("WAN Device Ref not found for WAN Data source {}", dataSourceMk);
            return ProcessorResult.SKIP_RESULT;
        }
        //create a denorm message for the device of this data source
        out.add(ProgramUtils.createDenormSdm(deviceRefForDataSource.getModelKey(), changeEvent.getEvtTimestamp()));
        // SKIP_RESULT is returned even after queuing the denorm message, so no event is reported
        // for the data source itself.
        return ProcessorResult.SKIP_RESULT;
    }
}
