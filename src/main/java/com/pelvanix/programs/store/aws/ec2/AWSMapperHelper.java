/*
 * Gives AWS data entities a display name taken from their EC2 tags, falling back to the resource
 * id.
 */
package com.pelvanix.programs.store.aws.ec2;

import com.amazonaws.services.ec2.model.Tag;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseDataEntity;

import java.util.List;

public class AWSMapperHelper {

    public void setName(BaseDataEntity entity, List<Tag> tags, String id) {
        String name = getInstanceName(tags);
        if (NullOrEmpty.isFalse(name)) {
            entity.setName(name);
        }
        else {
            entity.setName(id);
        }
    }

    /**
     * Values of every tag whose key is "Name" are concatenated. Tags "a" and "b" give "ab", and no
     * such tag gives "".
     */
    public String getInstanceName(List<Tag> tags) {
        String name = "";
        for (Tag tag : tags) {
            if (tag.getKey().equals("Name")) {
                name += tag.getValue();
            }
        }
        return name;
    }

}
