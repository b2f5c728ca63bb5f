/*
 * Fills an LB pool-member-down event from a payload that holds a JSON list of model keys, turning
 * the first two keys into pool and virtual-server references.
 */
package com.pelvanix.programs.store.genericdevice.genericlb.events;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.LBPoolMemberDownEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.programs.store.vmware.nsxt.events.BaseEventMapper;

import java.util.List;

public class LBPoolMemberDownEventMapper extends BaseEventMapper<LBPoolMemberDownEvent> {

    @Override
    public void map(final LBPoolMemberDownEvent baseProblem, ByteString payload) {
        List<ModelKey> referenceList = CommonUtils.parseObject(new String(payload.toByteArray()), new TypeReference<List<ModelKey>>() {
        });
        // The order is fixed: index 0 is the pool and index 1 is the virtual server, so a list
        // with fewer than two keys makes List.get throw IndexOutOfBoundsException.
        ModelKey poolMK = referenceList.get(0);
        ModelKey vsMK = referenceList.get(1);
        baseProblem.setPool(new Reference(poolMK));
        baseProblem.setVirtualServer(new Reference(vsMK));
    }
}
