package com.pelvanix.programs.utils;

import com.google.common.base.Throwables;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IPCollectionData;
import com.pelvanix.model.core.IPCollectionRuntime;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IPSetHelper;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.GOFWRelationshipEntity;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import org.slf4j.Logger;

/**
 * Creates/updates the ipcollection and related go and ipcollection relationship entities
 */
public class IPCollectionStoreUtils {
  /**
   * @param ruleGuid      unique guid of the rule present in source.
   * @param targetId      concatenated string of ips
   * @param customerId    customer to which ip collection is stored
   * @param sessionUtils  session utils
   * @param session       session to save the entities
   * @param logger        logger
   * @param debugContext  debug context used while storing
   * @return              returns {@link Reference}, or null if no supported ips are present
   */
  public static Reference createIPCollection(String ruleGuid,
                                             String targetId,
                                             int customerId,
                                             SessionUtils sessionUtils,
                                             ISession session,
                                             Logger logger,
                                             DebugContext debugContext) {
    try {
      // Parsing only checks that targetId has at least one supported IP. If none parses, nothing
      // is stored and the caller gets null. Otherwise the raw string, not the parsed ranges, is
      // what gets saved.
      if (NullOrEmpty.isTrue(IpAddressUtils.parseIpRangesNew(targetId))) {
        logger.info("Ignoring Empty or unsupported IP addresses {} for customer {}", targetId, customerId);
        return null;
      }
      // The same rule and IP string always map to the same guid, so a rerun updates the existing
      // entities through getOrCreateObject. The same IPs under another rule produce a separate
      // collection.
      String ipcollectionGuid = getIpCollectionGuid(ruleGuid, targetId);

      // Store ipcollection entity
      IPCollectionData ipCollectionData =
          (IPCollectionData) sessionUtils.getOrCreateObject(customerId, ipcollectionGuid,
              ObjectType.IP_COLLECTION, BaseCoreEntity.PropertyName._canonical.name());

      IPSetHelper.setIpsRawValue(ipCollectionData, targetId);
      ipCollectionData.setObjectGuid(ipcollectionGuid);
      ipCollectionData.setName(targetId);

      logger.info("Storing IpcollectionData entity {}", ipCollectionData.getName());

      // Canonical is stored before runtime, and the returned reference points at the canonical
      // entity.
      session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), ipCollectionData, debugContext);

      // Store ipcollectionruntime entity
      IPCollectionRuntime ipCollectionRuntime =
          (IPCollectionRuntime) sessionUtils.getOrCreateObject(customerId, ipcollectionGuid,
              ObjectType.IP_COLLECTION, BaseCoreEntity.PropertyName._runtime.name());
      ipCollectionRuntime.setObjectGuid(ipcollectionGuid);
      ipCollectionRuntime.setName(targetId);

      // If the GOFWRelationshipEntity reference doesnt exist, create it
      if (ipCollectionRuntime.getGoFwRelationshipEntity() == null) {
        createAndUpdateGOFWRelationshipEntity(ipCollectionRuntime, customerId, sessionUtils, session, debugContext);
      }
      logger.info("Storing runtime ipcollection entity {}", ipCollectionRuntime.getName());

      session.store(customerId, BaseCoreEntity.PropertyName._runtime.name(), ipCollectionRuntime, debugContext);

      return Reference.createCanonicalRef(ipCollectionData);
    } catch (Exception e) {
      // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked ones in a
      // RuntimeException. The final return only satisfies the compiler.
      logger.error("Error while processing ipcollection",e);
      // Internal error
      Throwables.propagate(e);
    }
    return null;
  }

  /**
   * Checks whether the nsx-t type denotes a raw ip
   */
  public static boolean isNsxtRawIp(String type) {
    // Exact, case-sensitive match on these two type names only.
    return "IPAddress".equals(type) || "IPv4Address".equals(type);
  }

  /**
   * Fast check for ipcollection
   * @param sourceGroup group to check
   * @return true if the group is treated as ipcollection
   *
   */
  public static boolean isIpCollection(String sourceGroup) {
    // Accepts only a single IPv4 address or an IPv4 CIDR. Lists, ranges and IPv6 return false.
    return (IpAddressUtils.isIPv4CIDR(sourceGroup) || IpAddressUtils.isIPv4Address(sourceGroup));
  }

  public static String getIpCollectionGuid(String ruleGuid, String rawId) {
    return String.format("%s-[%s]", ruleGuid, rawId);
  }

  /**
   * Stores the relationship entity and sets a reference to it on the runtime object. Storing the
   * runtime object is left to the caller.
   */
  private static void createAndUpdateGOFWRelationshipEntity(IPCollectionRuntime ipCollectionRuntime,
                                                            int accountMK,
                                                            SessionUtils sessionUtils,
                                                            ISession session,
                                                            DebugContext debugContext) throws Exception {
    // create goFwRelationshipEntity
    GOFWRelationshipEntity gofwRelationshipEntity = new GOFWRelationshipEntity();
    // The GOFW guid is derived from the collection's model key, so the relationship follows the
    // collection key.
    ModelKey mk = getIPCollectionMk(ipCollectionRuntime, accountMK, sessionUtils);
    String guid = GuidUtils.getGOFWGuid(mk);

    gofwRelationshipEntity.setObjectGuid(guid);
    gofwRelationshipEntity.setGoRef(Reference.createRef(mk, ipCollectionRuntime.getName()));

    ipCollectionRuntime.setGoFwRelationshipEntity(sessionUtils.createRef(accountMK, guid, ObjectType.GO_FW_RELATIONSHIP_ENTITY));

    session.store(accountMK, BaseCoreEntity.PropertyName._canonical.name(), gofwRelationshipEntity, debugContext);
  }

  /**
   * Reuses the runtime's model key if it has one. Otherwise it gets or creates the key for its
   * guid under IP_COLLECTION.
   */
  private static ModelKey getIPCollectionMk(IPCollectionRuntime ipCollectionRuntime, int accountMK, SessionUtils sessionUtils) {
    if (ipCollectionRuntime.getModelKey() != null) {
      return ipCollectionRuntime.getModelKey();
    } else {
      return sessionUtils.getOrCreateModelKey(
          accountMK, ipCollectionRuntime.getObjectGuid(), ObjectType.IP_COLLECTION);
    }
  }
}
