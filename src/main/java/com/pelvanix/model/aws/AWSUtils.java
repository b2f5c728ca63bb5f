package com.pelvanix.model.aws;

import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.ec2.model.TransitGatewayAttachment;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.GenericTag;
import com.pelvanix.model.core.TagSource;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.ISession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * Helpers for mapping AWS resources: reading the AWS SDK objects the collector sends as JSON, and
 * building the guids of AWS entities.
 */
public final class AWSUtils {

    /** The AWS tag whose value is the resource's display name. */
    public static final String NAME_TAG = "Name";

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private AWSUtils() {
    }

    /**
     * Guid of an AWS entity: account id, object type and resource id joined by ':', leaving out
     * the parts that are null. For example (123, AWS_VPC, vpc-1) gives "123:AWS_VPC:vpc-1", and
     * (123, AWS_ACCOUNT_MANAGER, null) gives "123:AWS_ACCOUNT_MANAGER", the guid of the account.
     */
    public static String getAWSEntityGuid(String accountId, ObjectType objectType, String id) {
        return Joiner.on(':').skipNulls().join(accountId, objectType.name(), id);
    }

    /**
     * Reads a transit gateway attachment from the JSON of the AWS SDK object, e.g.
     * {"transitGatewayAttachmentId":"tgw-attach-1","transitGatewayId":"tgw-1","resourceType":"vpc",...}.
     */
    public static TransitGatewayAttachment getTransitGatewayAttachment(String entityData) throws IOException {
        return MAPPER.readValue(entityData, TransitGatewayAttachment.class);
    }

    /**
     * Copies the AWS tags of a resource onto its entity and names the entity after its "Name" tag,
     * or after its resource id when it has no such tag.
     */
    public static void setAWSTagsAndName(BaseDataEntity entity, String resourceId, List<Tag> tags, ISession session,
                                         int customerId, Logger logger) {
        String name = resourceId;
        List<GenericTag> genericTags = new ArrayList<>();
        if (tags != null) {
            for (Tag tag : tags) {
                genericTags.add(new GenericTag(TagSource.AWS, tag.getKey(), Collections.singletonList(tag.getValue())));
                if (NAME_TAG.equals(tag.getKey()) && tag.getValue() != null && !tag.getValue().isEmpty()) {
                    name = tag.getValue();
                }
            }
        }
        entity.setTags(genericTags);
        entity.setName(name);
        logger.debug("Customer {}: AWS entity {} named {} with {} tags", customerId, resourceId, name,
                genericTags.size());
    }
}
