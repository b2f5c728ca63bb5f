package com.pelvanix.programs.store.vmware.utils;

import com.vmware.nsx.model.Tag;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.model.core.GenericTag;
import com.pelvanix.model.core.TagSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Utility class for NSX Tag
 */

public class NSXTagMapperUtils {

    /**
     * Maps NSX tags to generic tags with NSXT source.
     * @param tags List<Tag>
     * @return List<GenericTag>, one generic tag Scope->Tag per NSX tag
     */
    public static List<GenericTag> genericTagList(List<Tag> tags) {
        return genericTagList(tags, TagSource.NSXT);
    }

    /**
     * A null tag list yields an empty list. Each tag becomes one GenericTag keyed by its scope
     * with a single value, and tags with the same scope are not merged.
     */
    public static List<GenericTag> genericTagList(List<Tag> tags, TagSource tagSource) {
        List<GenericTag> tagsList = new ArrayList<>();
        for (Tag tag : CollectionUtils.emptyIfNull(tags)) {
            GenericTag genTag = new GenericTag(tagSource, tag.getScope(), Collections.singletonList(tag.getTag()));
            tagsList.add(genTag);
        }
        return tagsList;
    }

}
