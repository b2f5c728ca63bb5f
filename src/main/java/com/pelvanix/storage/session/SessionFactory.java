package com.pelvanix.storage.session;

import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.utils.IModelEntitySource;
import com.pelvanix.storage.config.ConfigStore;

/**
 * Creates sessions over a config store.
 */
public class SessionFactory {

    private static final SessionFactory INSTANCE = new SessionFactory();

    private DataModel dataModel;

    private synchronized DataModel getDataModel() {
        if (dataModel == null) {
            dataModel = DataModelFactory.createFromResources();
        }
        return dataModel;
    }

    public static SessionFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @return a session that reads the versions at the time and writes new versions at the time
     */
    public ISession getInitTimeSession(ConfigStore configStore, DataModel dataModel, long time,
                                       ChangeEventQueue changeEventQueue) {
        return new ConfigStoreSession(configStore, dataModel, time, time, changeEventQueue);
    }

    /**
     * @return a session that reads the versions at the time and writes at the time the policy
     * names (SESSION_TIME: the same time)
     */
    public ISession getSession(ConfigStore configStore, DataModel dataModel, long time,
                               ISession.SessionStorePolicy storePolicy, ChangeEventQueue changeEventQueue) {
        switch (storePolicy) {
            case SESSION_TIME:
            default:
                return new ConfigStoreSession(configStore, dataModel, time, time, changeEventQueue);
        }
    }

    /**
     * @return a session that only reads, the versions at the time
     */
    public IReadSession getReadSession(ConfigStore configStore, long time) {
        return new ConfigStoreSession(configStore, getDataModel(), time, time, null);
    }

    /**
     * @return a session that only reads, over the entity source's config store as of its time, for
     * the while the caller works with the source
     */
    public IReadSession getReadSessionTemporary(IModelEntitySource source) {
        return getReadSession(source.getConfigStore(), source.getTime());
    }

    /**
     * @return a session that reads the versions at the time, the latest of each object up to it (the
     * time is the versions' maximum), and writes new versions at the time
     */
    public ISession getVersionMaxTimeSession(ConfigStore configStore, DataModel dataModel, long time,
                                             ChangeEventQueue changeEventQueue) {
        return new ConfigStoreSession(configStore, dataModel, time, time, time, changeEventQueue);
    }
}
