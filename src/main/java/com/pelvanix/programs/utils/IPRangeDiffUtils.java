/*
 * Checks whether a collection of IP numeric ranges changed between an old and a new state, and
 * when it did, adds change messages for one or more compute manager keys. Both inputs are first
 * turned into hash sets, so duplicate ranges are dropped, and passed through
 * IpAddressUtils.getNonOverlappingSortedIPNumericRanges. They are then wrapped in
 * IPNumericRangeSet messages and compared with ProtoMessageDiffer. The effective changes become a
 * single runtime change event, which is turned into messages for each compute manager key and
 * appended to the caller's list. The caller always gets the ChangeResult back, whether or not
 * messages were added.
 */
package com.pelvanix.programs.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventUtils;
import com.pelvanix.model.core.system.diff.ChangeResult;
import com.pelvanix.model.core.system.diff.ProtoMessageDiffer;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.IPNumericRange;
import com.pelvanix.model.denormalized.IPNumericRangeSet;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IPRangeDiffUtils {
  private static final Logger logger = LoggerFactory.getLogger(IPRangeDiffUtils.class);
  public static ChangeResult diffAndAppendChangeSDM(long eventTime,
                                             ModelKey sgmk,
                                             Collection<ModelKey> computeMgrMks, Collection<IPNumericRange> oldIpRangeList,
                                             Collection<IPNumericRange> newIpRangeList, String sourceId,
                                             List<SelfDescribingMessageDO> sdms) {
    ChangeResult change = diff(getNonOverlappingIPNumericRanges(Sets.newHashSet(oldIpRangeList)),
        getNonOverlappingIPNumericRanges(Sets.newHashSet(newIpRangeList)));

    // Messages are added only when the diff found a change and some compute manager keys were
    // supplied. Otherwise the caller's list is left untouched and only the result is returned.
    if (change.hasChanged() && NullOrEmpty.isFalse(computeMgrMks)) {
      // append sdms if needed
      List<PropertyChange> effectiveChanges = change.getEffectiveChanges();
      appendChangeSDMs(effectiveChanges, eventTime, sdms, sgmk, computeMgrMks, sourceId);
    }
    return change;
  }

  /**
   * @param  eventTime         the source time of the last update
   * @param  sgmk              the runtime model key of the object the change event is generated for
   * @param  computeMgrMk      a compute mgr mk to attach change sdm
   *
   * @param  oldIpRangeList     a collection of existing entities, could be empty
   * @param  newIpRangeList     a collection of new entities after the last update
   * @param  sourceId           the source id of the change sdm
   * @param  sdms               a list of SelfDescribingMessageDO where change sdm object could be added
   * @return the ChangeResult object
   */
  public static ChangeResult diffAndAppendChangeSDM(long eventTime,
                                             ModelKey sgmk,
                                             ModelKey computeMgrMk, Collection<IPNumericRange> oldIpRangeList,
                                             Collection<IPNumericRange> newIpRangeList, String sourceId,
                                             List<SelfDescribingMessageDO> sdms) {
    // Wraps the single compute manager key in a set and hands it to the collection overload, so
    // both overloads share the same diffing and message logic.
    return diffAndAppendChangeSDM(eventTime, sgmk,
        Sets.newHashSet(computeMgrMk), oldIpRangeList, newIpRangeList, sourceId, sdms);
  }


  public static ChangeResult diff(Collection<IPNumericRange> oldIPRange,
                           Collection<IPNumericRange> newIPRange) {
    // Both sides are wrapped in the same message type, so the differ compares like with like. An
    // empty input gives a set with no ranges.
    IPNumericRangeSet oldIpRange = IPNumericRangeSet.newBuilder().addAllRanges(oldIPRange).build();
    IPNumericRangeSet newIpRange = IPNumericRangeSet.newBuilder().addAllRanges(newIPRange).build();

    return new ProtoMessageDiffer().same(oldIpRange, newIpRange, Sets.newHashSet());
  }

  private static void appendChangeSDMs(List<PropertyChange> effectiveChanges,
                                       long eventTime,
                                       List<SelfDescribingMessageDO> sdms,
                                       ModelKey sgmk,
                                       Collection<ModelKey> computeMgrMks, String sourceId) {

    // One event is built from the effective changes and reused for every compute manager key. Each
    // key therefore gets the same change content with the same timestamp.
    ChangeEvent changeEvent = generateChangeEvent(effectiveChanges, eventTime, sgmk);
    computeMgrMks.forEach(cmMk -> {
          new ChangeEventUtils(logger);
          // Each conversion adds its messages at the end of the caller's list under the
          // iptranslation change type, keyed by that compute manager's key.
          sdms.addAll(ChangeEventUtils.convertChangeEventsToSDMs(sourceId, cmMk.getKey(),
              "com.pelvanix.model.change.go.iptranslation", Lists.newArrayList(changeEvent)));
        }
    );
  }

  private static ChangeEvent generateChangeEvent(Collection<PropertyChange> propertyChange,
                                                 long eventTime, ModelKey sgmk) {
    // The event type is CREATE in every case, whether ranges were added, removed or replaced.
    ChangeEventType changeEventType = ChangeEventType.CREATE;
    return ChangeEvent.newBuilder()
        .addAllChange(propertyChange)
        .setEventType(changeEventType)
        .setModelKey(sgmk.getKey())
        .setEvtTimestamp(eventTime)
        .setPropertyGroup(BaseCoreEntity.PropertyName._runtime.name()).build();
  }

  /**
   * The utility's result is copied into a HashSet, so the sorted order it returns is not kept in
   * the set handed back.
   */
  public static Set<IPNumericRange> getNonOverlappingIPNumericRanges(Set<IPNumericRange> inputRangeSet) {
    return new HashSet<>(IpAddressUtils.getNonOverlappingSortedIPNumericRanges(inputRangeSet));
  }
}
