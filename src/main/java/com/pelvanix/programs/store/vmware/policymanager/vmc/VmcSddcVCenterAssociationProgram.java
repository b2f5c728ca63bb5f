/*
 * Applies an SDDC-to-vCenter association message: it reads one payload holding a VC key and an
 * SDDC key, loads the VC manager at the message's timestamp, and, if it exists and is a VMC
 * vCenter, sets its SDDC reference, stores it and then runs base processing. A missing or non-VMC
 * vCenter gives an absent result and nothing is stored.
 */
package com.pelvanix.programs.store.vmware.policymanager.vmc;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.protobufs.VmcSddcVCenterAssocationProto;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.model.vmware.vcenter.core.helper.VCenterSddcType;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Program associates VCManager with VMCSddc
 */
public class VmcSddcVCenterAssociationProgram extends BaseSDMProcessor {
    private static final Logger logger = LoggerFactory.getLogger(VmcSddcVCenterAssociationProgram.class.getName());

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM)
            throws Exception {
        // Throws IllegalArgumentException unless there is exactly one payload; the message text is
        // formatted even when the check passes.
        Preconditions.checkArgument(
                inputSDM.getPayloadsCount() == 1,
                String.format("Incorrect payload count: %d", inputSDM.getPayloadsCount()));
        VmcSddcVCenterAssocationProto payload = VmcSddcVCenterAssocationProto.parseFrom(inputSDM.getPayloads(0));
        ModelKey vcMk = ModelKey.create(payload.getVcMk());
        ModelKey sddcMk = ModelKey.create(payload.getSddcMk());

        // The session is opened at the message timestamp, so the VC manager is read as it was at
        // that time.
        ISession session = SessionFactory.getInstance().getInitTimeSession(
                configStore, dataModel, inputSDM.getTimestamp(), changeEventQueue);
        VCManager vcManager = session.<VCManager>get(vcMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (vcManager == null) {
            logger.warn("No VMC VC found for modelKey {}", vcMk);
            return Optional.absent();
        } else if (!VCenterSddcType.VMC.equals(vcManager.getSddcType())) {
            logger.warn("VC with modelKey {} is not a VMC VCenter", vcMk);
            return Optional.absent();
        }
        vcManager.setSddc(new Reference(sddcMk));
        // The store has to happen before delegation so the updated VC manager is saved whatever
        // the base processing returns.
        session.store(inputSDM.getCustomerId(), BaseCoreEntity.PropertyName._canonical.name(), vcManager, DebugContext.create(this.getClass().getName()));
        return super.execute(inputSDM);
    }

}
