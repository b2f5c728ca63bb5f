/*
 * Turns a grouping object's single IPs, address ranges and numeric ranges into one list of
 * non-overlapping numeric ranges, and keeps it as a Base64 protobuf singleton under
 * "Singleton:<model key>" in the customer's key-value partition. Each store or delete first diffs
 * the new ranges against the stored singleton, and IPRangeDiffUtils appends the resulting change
 * messages to the caller's sdms list for the given compute managers. A store is skipped when the
 * diff reports no change. The republish flag compares against an empty old list, so every current
 * range is diffed as new. Store calls block until the key-value future completes.
 */
package com.pelvanix.programs.security.store;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpAddressRange;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.diff.ChangeResult;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.IPNumericRange;
import com.pelvanix.model.protobufs.GroupingObjectSingletonDO;
import com.pelvanix.model.protobufs.ModelKeyDO;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.utils.IPRangeDiffUtils;
import com.pelvanix.storage.config.ConfigStore;

import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GOIPTranslationStore {

    private static final Logger logger = LoggerFactory.getLogger(GOIPTranslationStore.class);

    /**
     * Prefix of every singleton key; getSingletonKey joins it to the model key's string form with
     * a colon.
     */
    private static final String SINGLETON_STR = "Singleton";

    private ConfigStore.KeyValueStore keyValStore;

    public GOIPTranslationStore(ConfigStore.KeyValueStore keyValStore) {
        this.keyValStore = keyValStore;
    }

    private ModelKeyDO.Builder mkToMkDO(ModelKey gomk) {
        return ModelKeyDO.newBuilder()
                .setCid(gomk.getCustomerId())
                .setOt(gomk.getObjectType())
                .setOid(gomk.getObjectId());
    }

    /**
     * Flattens every input form into numeric ranges and hands off to the numeric overload. The
     * caller's ipNumericRanges set is copied first, so it is not modified.
     */
    public void storeIPRangeData(long eventTime, ModelKey gomk, Set<IpAddress> ips,
                                 Set<IpAddressRange> ipRanges,
                                 Set<IPNumericRange> ipNumericRanges,
                                 Collection<ModelKey> computeMgrMks, String sourceId,
            List<SelfDescribingMessageDO> sdms,
                                 boolean republish)
            throws Exception {

        final Set<IPNumericRange> numericRanges = new HashSet<>(ipNumericRanges);
        ips.forEach(ipAddress ->
        {
            if (ipAddress != null && ipAddress.getIpAddress() != null) {
                String ipAddressStr = ipAddress.getIpAddress() + "/" + ipAddress.getPrefixLength();
                numericRanges.addAll(IpAddressUtils.convertToIPIpNumericRanges
                        (IpAddressUtils.parseIpRangesNew(ipAddressStr)));

            }
        });

        ipRanges.forEach(ipAddressRange ->
        {
            if (ipAddressRange != null ) {

                // Prefers the range's own range string and falls back to its toString form when
                // that is null.
                final String ipAddressStr = ipAddressRange.getIpRangeString() != null ? ipAddressRange.getIpRangeString() : ipAddressRange.toString();
                numericRanges.addAll(IpAddressUtils.convertToIPIpNumericRanges
                        (IpAddressUtils.parseIpRangesNew(ipAddressStr)));

            }
        });

        storeIPRangeData(eventTime, gomk, numericRanges, computeMgrMks, sourceId, sdms, republish);
    }

    public void storeIPRangeData(long eventTime, ModelKey gomk, Set<IPNumericRange> numericRanges,
            Collection<ModelKey> computeMgrMks, String sourceId, List<SelfDescribingMessageDO> sdms,
            boolean republish) throws Exception {

        final GroupingObjectSingletonDO.Builder goSingleton = GroupingObjectSingletonDO.newBuilder()
                .setMk(mkToMkDO(gomk));

        // The set is normalized through getNonOverlappingIPNumericRanges before storing, so the
        // stored list and the diff input are the normalized form, not the raw input.
        goSingleton.addAllIpRange(
                IPRangeDiffUtils.getNonOverlappingIPNumericRanges(numericRanges));
        diffAndStore(keyValStore, eventTime, gomk, computeMgrMks, sourceId, sdms, goSingleton.build(),
                republish);

    }

    private static String getSingletonKey(ModelKey gomk) {
        return String.format("%s:%s", SINGLETON_STR, gomk.toString());
    }

    private void diffAndStore(final ConfigStore.KeyValueStore keyValStore, final long eventTime,
            final ModelKey gomk,
            final Collection<ModelKey> computeMgrMks, final String sourceId,
            final List<SelfDescribingMessageDO> sdms,
            final GroupingObjectSingletonDO goSingleton,
            final boolean republish) throws Exception
    {

        logger.info("Doing diff and change sdms for go {}, vc mks {}", gomk, computeMgrMks);

        String key = getSingletonKey(gomk);

        // The diff must run before the write, because it reads the currently stored singleton as
        // the old side.
        ChangeResult change = diff(eventTime, gomk, computeMgrMks, sourceId, sdms, goSingleton, republish);
        // Only a non-null result that reports no change skips the write; a null result still
        // stores the new singleton.
        if (change != null && !change.hasChanged()) {
            logger.warn("Translation in keyval won't be stored for go: {}, change: {}", gomk,
                    change.hasChanged());
        } else {
            // Waiting on the future makes a failed write surface as an exception from this method.
            keyValStore.set(gomk.getCustomerId(), key,
                    Base64.getEncoder().encodeToString(goSingleton.toByteArray()), Long.MAX_VALUE)
                    .get();
            logger.info("Storing translation in keyval for go: {}", gomk);
        }

    }

    public void delete(ModelKey gomk, long ts, Collection<ModelKey> computeMgrMks, String sourceId,
            List<SelfDescribingMessageDO> sdms) throws Exception {
        // The diff against an empty singleton runs before the delete so it can still read the
        // stored ranges and report them all as removed; its result is not checked.
        String key = getSingletonKey(gomk);
        //update change log
        diff(ts, gomk, computeMgrMks, sourceId, sdms, getEmptyGOSingleton(gomk), false);
        keyValStore.delete(gomk.getCustomerId(), key).get();
    }

    /**
     * Diff for a single compute manager.
     */
    public ChangeResult diff(long eventTime, ModelKey gomk, ModelKey vcMk, String sourceId,
            List<SelfDescribingMessageDO> sdms,
                             GroupingObjectSingletonDO goSingleton, boolean republish) throws Exception
    {
        // Wraps the single compute manager in a set and delegates to the collection overload.
        return diff(eventTime, gomk, Sets.newHashSet(vcMk), sourceId, sdms, goSingleton, republish);
    }

    public ChangeResult diff(long eventTime, ModelKey gomk, Collection<ModelKey> computeMgrMks,
            String sourceId, List<SelfDescribingMessageDO> sdms,
            GroupingObjectSingletonDO goSingleton,
            final boolean republish)
            throws Exception {

        GroupingObjectSingletonDO oldSingleton = get(gomk);
        if (oldSingleton == null) {
            // A missing stored singleton is treated as empty, so every new range is diffed as
            // added.
            oldSingleton = getEmptyGOSingleton(gomk);
        }

        // With republish set, stored ranges are ignored; e.g. stored [A, B] with new [A, B] is
        // diffed as [] against [A, B].
        final List<IPNumericRange> oldIpRangeList = republish ? Lists.newArrayList() : oldSingleton.getIpRangeList();
        final List<IPNumericRange> newIpRangeList = goSingleton.getIpRangeList();
        return IPRangeDiffUtils.diffAndAppendChangeSDM(eventTime, gomk, computeMgrMks, oldIpRangeList,
                newIpRangeList,
                sourceId, sdms);
    }


    public GroupingObjectSingletonDO get(ModelKey gomk) throws Exception {

        String key = getSingletonKey(gomk);
        String oldSingletonString = keyValStore.get(gomk.getCustomerId(), key).get();
        // Returns null when the key is absent or holds an empty value, otherwise the decoded
        // singleton; the call blocks on the store read.
        if (NullOrEmpty.isFalse(oldSingletonString)) {
            return GroupingObjectSingletonDO.newBuilder()
                    .mergeFrom(Base64.getDecoder().decode(oldSingletonString))
                    .build();
        }
        return null;
    }

    public GroupingObjectSingletonDO getEmptyGOSingleton(ModelKey gomk) {
        // Carries only the model key and no IP ranges, so diffing against it treats the other
        // side's ranges as all added or all removed.
        return GroupingObjectSingletonDO.newBuilder()
                .setMk(mkToMkDO(gomk))
                .build();
    }
}
