/*
 * Builds the two firewall exclusion references for one NSX manager.
 */
package com.pelvanix.programs.store.vmware.nsx.mapper;

import com.google.common.base.Throwables;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.storage.session.SessionUtils;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates references to the standard and special NSX firewall exclusions of a manager.
 */
public final class NSXFirewallUtil {
   private static final Logger logger = LoggerFactory.getLogger(NSXFirewallUtil.class.getName());

   /**
    * Each guid combines a fixed exclusion name with the manager id, so every manager gets its own
    * pair while the display names stay the same. The set always holds two references unless an
    * exception is thrown.
    */
   public static Set<Reference> createExclusion(int customerId, SessionUtils sessionUtils, String managerId) {
      Set<Reference> exclusionSet = new HashSet<Reference>();
      try {
         // Standard/general exclusion
         String objGuid = VMwareModelUtils.getObjectGuid("nsx-firewall-standard-exclusion", managerId);
         exclusionSet.add(sessionUtils.createRefWithName(customerId, objGuid, ObjectType.FIREWALL_EXCLUSION,
            "nsx-firewall-standard-exclusion"));
         // Special exclusion
         objGuid = VMwareModelUtils.getObjectGuid("nsx-firewall-special-exclusion", managerId);
         exclusionSet.add(sessionUtils.createRefWithName(customerId, objGuid, ObjectType.FIREWALL_EXCLUSION,
            "nsx-firewall-special-exclusion"));
         return exclusionSet;
      } catch (Exception e) {
         logger.error("Failed to get or create object id for NSX Firewall exclusion: %s", e);
         // Any failure is logged and rethrown, so callers never get a partial set.
         throw Throwables.propagate(e);
      }
   }
}
