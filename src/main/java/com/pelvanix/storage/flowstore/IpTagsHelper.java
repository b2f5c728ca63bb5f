package com.pelvanix.storage.flowstore;

import com.google.common.util.concurrent.Futures;
import com.pelvanix.model.core.IpAddressRange;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.programs.UserIpTags;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Answers whether a user tag (see {@link UserIpTags}) is set on an address. The tagged addresses
 * of a customer are read from the config store's key-value store and kept for refreshSecs before
 * they are read again.
 */
public class IpTagsHelper {

    public static final int DEFAULT_REFRESH_SECS = 300;

    private static volatile IpTagsHelper instance;

    private final ConfigStore configStore;
    private final long refreshMillis;
    private final Map<Integer, CustomerTags> tagsByCustomer = new ConcurrentHashMap<>();

    private static final class CustomerTags {
        final long loadedAt;
        final Map<UserIpTags.Tag, Set<IpAddressRange>> ranges;

        CustomerTags(long loadedAt, Map<UserIpTags.Tag, Set<IpAddressRange>> ranges) {
            this.loadedAt = loadedAt;
            this.ranges = ranges;
        }
    }

    IpTagsHelper(ConfigStore configStore, int refreshSecs) {
        // a program that asks before its start has set its store (from a field initializer) gets
        // the store every program of the process shares
        this.configStore = configStore != null ? configStore
                : ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
        this.refreshMillis = TimeUnit.SECONDS.toMillis(refreshSecs);
    }

    /**
     * @return the one helper of the process; the store and refresh time of the first call hold
     */
    public static IpTagsHelper get(ConfigStore configStore, int refreshSecs) {
        if (instance == null) {
            synchronized (IpTagsHelper.class) {
                if (instance == null) {
                    instance = new IpTagsHelper(configStore, refreshSecs);
                }
            }
        }
        return instance;
    }

    /**
     * @param ip the IPv4 address as a signed int holding its 32 bits
     */
    public boolean isTagSetOnIp(int cid, int ip, UserIpTags.Tag tag) {
        long address = ip & 0xFFFFFFFFL;
        for (IpAddressRange range : tags(cid).ranges.get(tag)) {
            if (address >= (range.getStart() & 0xFFFFFFFFL) && address <= (range.getEnd() & 0xFFFFFFFFL)) {
                return true;
            }
        }
        return false;
    }

    private CustomerTags tags(int cid) {
        long now = System.currentTimeMillis();
        CustomerTags tags = tagsByCustomer.get(cid);
        if (tags == null || now - tags.loadedAt >= refreshMillis) {
            Map<UserIpTags.Tag, Set<IpAddressRange>> ranges = new EnumMap<>(UserIpTags.Tag.class);
            ConfigStore.KeyValueStore store = configStore.getKeyValStore();
            for (UserIpTags.Tag tag : UserIpTags.Tag.values()) {
                String raw = Futures.getUnchecked(store.get(cid, store.makeKey(cid, UserIpTags.class, tag.name())));
                ranges.put(tag, IpAddressUtils.parseIpRanges(raw));
            }
            tags = new CustomerTags(now, ranges);
            tagsByCustomer.put(cid, tags);
        }
        return tags;
    }
}
