package com.pelvanix.servicemgmt.dnsrequest;

import com.google.common.util.concurrent.Futures;
import com.pelvanix.storage.config.ConfigStore;

/**
 * The DNS mapping uploads of the customers: when each customer last uploaded, kept as the
 * customer's key-value entry "latestUploadTs" of this class (epoch ms).
 */
public class DnsRequestStore {

    private static final String LATEST_UPLOAD_TS_KEY = "latestUploadTs";
    private static volatile DnsRequestStore instance;

    private final ConfigStore configStore;

    DnsRequestStore(ConfigStore configStore) {
        this.configStore = configStore;
    }

    /**
     * @return the one store of the process; the config store of the first call holds
     */
    public static DnsRequestStore instance(ConfigStore configStore) {
        if (instance == null) {
            synchronized (DnsRequestStore.class) {
                if (instance == null) {
                    instance = new DnsRequestStore(configStore);
                }
            }
        }
        return instance;
    }

    /**
     * @return the time of the customer's latest DNS upload, 0 when there was none
     */
    public long getLatestUploadTs(int cid) {
        ConfigStore.KeyValueStore store = configStore.getKeyValStore();
        String value = Futures.getUnchecked(store.get(cid, store.makeKey(cid, DnsRequestStore.class,
                LATEST_UPLOAD_TS_KEY)));
        return value == null ? 0L : Long.parseLong(value.trim());
    }
}
