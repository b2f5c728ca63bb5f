/*
 * Delegates conversion of NSX Tag objects into GenericTag lists to the shared NSXTagMapperUtils in
 * the utils package.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.vmware.nsx.model.Tag;
import com.pelvanix.model.core.GenericTag;
import com.pelvanix.programs.store.vmware.utils.NSXTagMapperUtils;

import java.util.List;

public class NSXTTagMapperUtils {
    public static List<GenericTag> genericTagList(List<Tag> tags) {
        return NSXTagMapperUtils.genericTagList(tags);
    }
}
