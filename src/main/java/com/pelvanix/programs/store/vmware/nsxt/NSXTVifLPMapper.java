/*
 * Links an NSX-T logical port to the NIC attached to it, and usually to that NIC's virtual
 * machine, from a change message that carries one LPortAttachmentMapping payload. execute sets the
 * shared session state, looks the port up in the config store by its guid, and hands it to
 * setVmNNIRef. setVmNNIRef picks the VNIC or the AWS interface path. The port is then stored back
 * as its canonical object. The helper methods read the fields that execute sets, so they only work
 * once execute has started a call.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.pelvanix.model.aws.core.AwsInterface;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.NSXTLogicalPort;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.protobufs.LPortAttachmentMapping;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NSXTVifLPMapper extends BaseSDMProcessor {
    protected final Logger logger = LoggerFactory.getLogger(getClass().getName());
    /**
     * Per-call state that execute overwrites on every message and that the private helpers read
     * for lookups and reference creation.
     */
    protected long currentTime;
    protected int customerId;
    protected ISession session;
    protected SessionUtils sessionUtils;

    /**
     * The only message type that execute accepts; any other type throws.
     */
    public final static String CREATE_REF_IN_LP = "com.pelvanix.model.change.MapVif";

    @Override
    public Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {
        logger.info("Create ref to VIF and VM in LogicalPort Change {}", inputSDM.getType());
        currentTime = inputSDM.getTimestamp();
        customerId = inputSDM.getCustomerId();
        session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, currentTime, changeEventQueue);
        sessionUtils = new SessionUtils(session);

        NSXTLogicalPort lp;
        // Accepts exactly one payload; a count of zero or two or more is logged and yields an
        // absent result.
        if (inputSDM.getPayloadsCount() <= 1 && inputSDM.getPayloadsCount() != 0) {
            ByteString payload = inputSDM.getPayloads(0);
            String inputSdmType = inputSDM.getType();
            List<SelfDescribingMessageDO> sdms = new ArrayList<>();
            try {
                // A payload that fails to parse throws here and goes to the catch block below.
                LPortAttachmentMapping lpMap = LPortAttachmentMapping.parseFrom(payload);
                switch (inputSdmType) {
                    case CREATE_REF_IN_LP:
                        Optional<NSXTLogicalPort> lpOp = ConfigStoreUtils.retrieveCanonicalObjectByGuid(customerId, configStore, lpMap.getLogicalPortId(), NSXTLogicalPort.ENTITY_TYPE, NSXTLogicalPort.class, currentTime);
                        // When no logical port exists for the guid, nothing is stored and the call
                        // still returns an empty list.
                        if (lpOp.isPresent()) {
                            lp = lpOp.get();
                            logger.info("Storing reference of Vnic {} in LP {}", lpMap.getNicId(), lpMap.getLogicalPortId());
                            setVmNNIRef(lpMap, lp);
                            ConfigStoreUtils.store(lp.getModelKey(), configStore, lp, BaseCoreEntity.PropertyName._canonical.name(), currentTime, true, changeEventQueue);
                        }
                        break;
                    default:
                        // This exception is also caught below, logged and rethrown.
                        throw new IllegalArgumentException("Incorrect Mapping type " + inputSdmType);
                }

            } catch (Exception ex) {
                logger.error("Exception occurred", ex);
                // Throwables.propagate rethrows runtime exceptions unchanged and wraps checked
                // ones in a RuntimeException, so callers see only unchecked failures.
                throw Throwables.propagate(ex);
            }

            // Nothing is ever added to sdms, so a successful call returns an empty immutable list.
            return Optional.of(ImmutableList.copyOf(sdms.toArray(new SelfDescribingMessageDO[sdms.size()])));
        } else {
            logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
            return Optional.absent();
        }
    }


    /**
     * A NIC type, when present, must name a NSXTSupportedManagerTypes constant, or valueOf throws
     * IllegalArgumentException up through execute. The aws constant selects the AWS interface
     * path; any other constant, or no type at all, selects the VNIC path.
     */
    private void setVmNNIRef(LPortAttachmentMapping lpMap, NSXTLogicalPort lp) throws Exception {
        if (lpMap.hasNicType()) {
            ModelConstants.NSXTConstants.NSXTSupportedManagerTypes key = ModelConstants.NSXTConstants.NSXTSupportedManagerTypes.valueOf(lpMap.getNicType());
            switch (key) {
                case aws:
                    setVmRefNNIFromAwsInterface(lpMap, lp);
                    break;
                default:
                    setVmNNIRefFromVnic(lpMap, lp);
                    break;
            }
        } else {
            setVmNNIRefFromVnic(lpMap, lp);
        }
    }


    /**
     * For a parent NIC only the port's parent VNIC reference is set. Otherwise the port gets the
     * VNIC's virtual machine and a numbered-interface reference to the VNIC. A null lookup result
     * leaves the port unchanged.
     */
    private void setVmNNIRefFromVnic(LPortAttachmentMapping lpMap, NSXTLogicalPort lp) throws Exception {
        Vnic vnic = sessionUtils.<Vnic>get(customerId, lpMap.getNicId(), ObjectType.VNIC, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (null != vnic) {
            if (lpMap.getIsParentNic()) {
                lp.setParentVNIC(sessionUtils.createRef(customerId, vnic.getObjectGuid(), ObjectType.VNIC));
                logger.info("Storing parent vnic {} in lp {}", vnic.getModelKey(), lp.getModelKey());
            } else {
                lp.setVirtualMachine(vnic.getVirtualMachine());
                lp.setNumberedInterface(sessionUtils.createRef(customerId, lpMap.getNicId(), ObjectType.VNIC));
                logger.info("Storing vnic {} in lp {}", vnic.getModelKey(), lp.getModelKey());
            }
        }

    }

    /**
     * Sets the port's virtual machine and numbered interface from the AWS interface. There is no
     * parent-NIC case here, and a null lookup result leaves the port unchanged.
     */
    private void setVmRefNNIFromAwsInterface(LPortAttachmentMapping lpMap, NSXTLogicalPort lp) throws Exception {
        AwsInterface awsInterface = sessionUtils.<AwsInterface>get(customerId, lpMap.getNicId(), ObjectType.AWS_INTERFACE, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (null != awsInterface) {
            lp.setVirtualMachine(awsInterface.getVirtualMachine());
            lp.setNumberedInterface(sessionUtils.createRef(customerId, lpMap.getNicId(), ObjectType.AWS_INTERFACE));
            logger.info("Storing aws interface {} in lp {}", awsInterface.getModelKey(), lp.getModelKey());
        }
    }

}
