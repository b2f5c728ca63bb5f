package com.pelvanix.programs.store.aws.ec2.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.model.aws.AWSUtils;
import com.pelvanix.model.aws.ec2.AWSEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.mapper.AbstractModelObjectMapper;
import com.pelvanix.storage.session.ISession;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract aws mapper to store logger.
 * 
 */
public abstract class AbstractAWSMapper<T extends BaseCoreEntity> extends AbstractModelObjectMapper<T> {

    protected final List<SelfDescribingMessageDO> sdms;

    /**
     * The logger name is a fixed prefix plus the runtime subclass's simple name, e.g.
     * "com.pelvanix.model.aws.ec2.mapper.AWSVpnGatewayMapper", whatever package the subclass lives
     * in.
     */
    public final Logger logger = LoggerFactory.getLogger("com.pelvanix.model.aws.ec2.mapper." + this.getClass().getSimpleName());

    /**
     * The vendor object must be an AWSEntity. The vendor id is set before any subclass map() runs,
     * and subclasses may overwrite it.
     */
    public AbstractAWSMapper(T coreObj, ISession session, int customerId, ListeningExecutorService executor, List<SelfDescribingMessageDO> sdms) {
        super(coreObj, session, customerId, executor);
        //Setting the vendor ID
        AWSEntity vendorObject = (AWSEntity)coreObj.getVendorObject();
        String entityId = AWSUtils.getEntityId(vendorObject.getEntityType(), vendorObject.getEntityId());
        coreObj.getDataObject().setVendorId(entityId);
        this.sdms = sdms;
    }
}
