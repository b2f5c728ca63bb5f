/*
 * Finds stored compute manager references whose identifiers appear in a given collection, for a
 * given cloud type. Only VC is handled: it reads every VC manager model key for the customer,
 * loads those managers, and keeps the ones whose instance UUID is in the requested ids. Lookups
 * that find nothing return an empty set and log a line instead of throwing.
 */
package com.pelvanix.programs.store.vmware.hcx.utils;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.hybridity.vmware.hcx.CloudType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HcxProgramUtils {

  private static final Logger logger = LoggerFactory.getLogger(HcxProgramUtils.class.getName());
  private final int customerId;
  private final ISession session;
  private final SessionUtils sessionUtils;

  public HcxProgramUtils(final int customerId, final ISession session) {
    this.customerId = customerId;
    this.session = session;
    sessionUtils = new SessionUtils(session);
  }

  public Set<Reference> getComputeManagerRefs(
      final CloudType cloudType, final Collection<String> computeManagerIds) throws Exception {
    // A null or empty id collection returns at once, without touching the session.
    if (NullOrEmpty.isTrue(computeManagerIds)) {
      return Collections.emptySet();
    }

    final Set<Reference> refs = new HashSet<>();
    switch (cloudType) {
      case VC:
        {
          final Iterable<ModelKey> modelKeys =
              this.session
                  .getAllModelKeys(
                      customerId,
                      ObjectType.VC_MANAGER,
                      BaseCoreEntity.PropertyName._canonical.name())
                  .get();
          // This check and the next both return the still-empty refs set, so callers get an empty
          // result rather than an exception.
          if (NullOrEmpty.isTrue(modelKeys)) {
            logger.warn("No VC Manager found in the system for customerId = {}", customerId);
            return refs;
          }
          final Iterable<VCManager> vcManagers =
              sessionUtils
                  .<VCManager>getEntities(modelKeys, BaseCoreEntity.PropertyName._canonical.name())
                  .get();
          if (NullOrEmpty.isTrue(vcManagers)) {
            logger.warn(
                "No VC Manager objects found in the system for customerId = {}", customerId);
            return refs;
          }

          // Matching is by instance UUID, not by model key; e.g. ids {"uuid-a"} against managers
          // with UUIDs uuid-a and uuid-b keeps only the first manager's reference. Null entries
          // from the bulk load are dropped first.
          refs.addAll(
              StreamSupport.stream(vcManagers.spliterator(), false)
                  .filter(Objects::nonNull)
                  .filter(manager -> computeManagerIds.contains(manager.getInstanceUUID()))
                  .map(manager -> new Reference(manager.getModelKey()))
                  .collect(Collectors.toSet()));

          // Finding no match is logged at error level, but the empty set is still returned.
          if (NullOrEmpty.isTrue(refs)) {
            logger.error(
                "Compute Manager Not found for CloudType={} and computeManagerIds={}",
                cloudType,
                computeManagerIds);
          }
          return refs;
        }

      // Every cloud type other than VC throws IllegalArgumentException, but only after the
      // empty-id check, so an empty id collection returns an empty set for any type.
      default:
        throw new IllegalArgumentException(
            String.format("Unsupported Cloud Type = %s", cloudType.toString()));
    }
  }
}
