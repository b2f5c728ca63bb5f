/*
 * Picks one SD-WAN record out of several that describe the same flow. getPreferredSDWanInfo copies
 * the candidates and sorts them in a fixed multi-key order, so the order does not depend on input
 * order. _choose then prefers records whose destination service is a specific application over
 * generic ones such as TCP or SSL. Within the chosen pool it takes the record whose edge matches
 * the source edge, then one matching the destination edge, and otherwise the first record in sort
 * order.
 */
package com.pelvanix.programs.flow.sdwan;

import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.SDWanInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class SDWanInfoHelper {

  /**
   * The set is checked against lower-cased service names, so the match ignores case.
   */
  private static final Set<String> LOWEST_PRIORITY_APPS_NAME_IN_LOWER_CASE =
      Sets.newHashSet("tcp", "udp", "ssl", "sd-wan control", "sd-wan management");

  /**
   * Sorts in ascending order with priority first; edge, policy and service keys and then names
   * break ties, so equal-priority lists sort the same way each time.
   */
  public static final Comparator<SDWanInfo> SD_WAN_INFO_SORTER =
      Comparator.comparing(SDWanInfo::getSdWanPriority)
          .thenComparing(SDWanInfo::getBiFlowDir)
          .thenComparing(s -> s.getSdwanEdge().getModelKey())
          .thenComparing(s -> s.getBizPolicy().getModelKey())
          .thenComparing(s -> s.getDstService().getModelKey())
          .thenComparing(SDWanInfo::getSdWanPriority)
          .thenComparing(SDWanInfo::getSdWanRouteType)
          .thenComparing(SDWanInfo::getSdWanLinkPolicy)
          .thenComparing(SDWanInfo::getSdWanTrafficType)
          .thenComparing(SDWanInfo::getSdWanFlowPath)
          .thenComparing(SDWanInfo::getCollectorId)
          .thenComparing(s -> s.getSdwanEdge().getName())
          .thenComparing(s -> s.getBizPolicy().getName())
          .thenComparing(s -> s.getDstService().getName());

  // choose a preferred SdWanInfo given a list of other SdWanInfo's
  public final SDWanInfo getPreferredSDWanInfo(
      List<SDWanInfo> sdWanInfos, @Nullable ModelKey srcEdge, @Nullable ModelKey dstEdge) {
    if (NullOrEmpty.isTrue(sdWanInfos)) {
      return null;
    }
    // A single record is returned without the generic-service filtering or the edge matching
    // below.
    if (sdWanInfos.size() == 1) {
      return sdWanInfos.get(0);
    }

    // Sorting a copy leaves the caller's list in its original order.
    final List<SDWanInfo> infos = new ArrayList<>(sdWanInfos);
    infos.sort(SD_WAN_INFO_SORTER);
    return _choose(infos, srcEdge, dstEdge);
  }

  // selection logic
  private SDWanInfo _choose(
      @Nonnull List<SDWanInfo> sdWanInfos, @Nullable ModelKey srcEdge, @Nullable ModelKey dstEdge) {

    // Infos whose service is a generic application (TCP, UDP, SSL, SD-WAN control/management)
    // are chosen only as a last resort.
    final List<SDWanInfo> filteredInfos =
        sdWanInfos.stream()
            .filter(SDWanInfo::hasDstService)
            .filter(r -> r.getDstService().hasName())
            .filter(
                r ->
                    !LOWEST_PRIORITY_APPS_NAME_IN_LOWER_CASE.contains(
                        r.getDstService().getName().toLowerCase()))
            .collect(Collectors.toList());

    // For example, with [tcp on edge A, web on edge B] and srcEdge A, filtering keeps only web, so
    // web is returned even though the source edge matched tcp. Edge matching runs over all records
    // only when every record is generic or has no service name.
    if (NullOrEmpty.isTrue(filteredInfos)) {
      if (srcEdge != null) {
        for (SDWanInfo info : sdWanInfos) {
          if (info.hasSdwanEdge()) {
            // Edges are compared as the ModelKey's key against the edge reference's model key, and
            // records without an edge are skipped.
            if (srcEdge.getKey().equals(info.getSdwanEdge().getModelKey())) {
              return info;
            }
          }
        }
      }
      if (dstEdge != null) {
        for (SDWanInfo info : sdWanInfos) {
          if (info.hasSdwanEdge()) {
            if (dstEdge.getKey().equals(info.getSdwanEdge().getModelKey())) {
              return info;
            }
          }
        }
      }

      // When no edge matches, the result is the first generic record in sort order, which has the
      // lowest priority value.
      return sdWanInfos.get(0);
    }
    if (filteredInfos.size() == 1) {
      return filteredInfos.get(0);
    }
    filteredInfos.sort(SD_WAN_INFO_SORTER);
    if (srcEdge != null) {
      for (SDWanInfo info : filteredInfos) {
        if (info.hasSdwanEdge()) {
          if (srcEdge.getKey().equals(info.getSdwanEdge().getModelKey())) {
            return info;
          }
        }
      }
    }
    if (dstEdge != null) {
      for (SDWanInfo info : filteredInfos) {
        if (info.hasSdwanEdge()) {
          if (dstEdge.getKey().equals(info.getSdwanEdge().getModelKey())) {
            return info;
          }
        }
      }
    }
    // The same fallback applies to the non-generic records: the first in sort order.
    return filteredInfos.get(0);
  }
}
