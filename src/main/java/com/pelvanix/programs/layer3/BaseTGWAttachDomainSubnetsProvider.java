/*
 * Given a transit gateway attachment key, returns the keys of the other attachments on the same
 * transit gateway. It loads the attachment and then its gateway from the canonical property. If
 * the attachment, its gateway reference or the gateway is missing, it logs an error and returns an
 * empty set. One rule filters peers when the gateway is a VMware transit gateway.
 */
package com.pelvanix.programs.layer3;

import com.pelvanix.model.aws.core.AWSTGWAttachment;
import com.pelvanix.model.aws.core.AWSTransitGateway;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.storage.session.ISession;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseTGWAttachDomainSubnetsProvider implements IHybridDomainSubnetsProvider {

    /**
     * The logger is named after the runtime class, so each concrete subclass logs under its own
     * name.
     */
    protected final Logger logger = LoggerFactory.getLogger(this.getClass().getName());
    /**
     * The session is supplied by the subclass constructor and used for every read in getPeers.
     */
    protected final ISession session;

    public BaseTGWAttachDomainSubnetsProvider(ISession session) {
        this.session = session;
    }


    @Override
    public Set<ModelKey> getPeers(ModelKey source) throws Exception {
        AWSTGWAttachment awstgwAttachment = session.<AWSTGWAttachment>get(source,
                BaseCoreEntity.PropertyName._canonical.name()).get();
        if (awstgwAttachment == null) {
            logger.error("AWS TGW Attachment is null for mk = {}", source);
            return Collections.emptySet();
        }

        if (awstgwAttachment.getTgw() == null) {
            logger.error("TGW not set in TGW Attachment mk={}", source);
            return Collections.emptySet();
        }

        AWSTransitGateway tgw = session.<AWSTransitGateway>get(awstgwAttachment.getTgw().getModelKey(),
                BaseCoreEntity.PropertyName._canonical.name()).get();
        if (tgw == null) {
            logger.error("Transit Gateway is null for mk={}", awstgwAttachment.getTgw().getModelKey());
            return Collections.emptySet();
        }

        Set<ModelKey> results = new HashSet<>();
        // Example: a gateway has attachments A (the source, an AWS TGW attachment), B (also an AWS
        // TGW attachment) and C (another kind). For a VMware gateway the result is {C}; for any
        // other gateway it is {B, C}.
        for (Reference peerAttachmentRef : tgw.getAttachments()) {
            // The source is excluded by comparing only the key part of each model key, so an entry
            // with the same key is skipped even if other key fields differ.
            if (peerAttachmentRef.getModelKey().getKey().equals(source.getKey())) {
                continue;
            }

            // If tgw is vgw
            if (ModelUtils.isVMWareTransitGateway(awstgwAttachment.getTgw().getModelKey())
                    && ModelUtils.isAWSTGWAttachment(peerAttachmentRef.getModelKey())
                    && ModelUtils.isAWSTGWAttachment(source)) {
                continue;
            }

            results.add(peerAttachmentRef.getModelKey());
        }

        return results;
    }
}
