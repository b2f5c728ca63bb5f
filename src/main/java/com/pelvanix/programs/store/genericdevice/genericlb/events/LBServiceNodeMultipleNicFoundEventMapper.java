/*
 * Fills an LB service-node multiple-NIC event by parsing the payload as a JSON set of NIC
 * references and storing them on the event as a list.
 */
package com.pelvanix.programs.store.genericdevice.genericlb.events;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.LBServiceNodeMultipleNicFoundEvent;
import com.pelvanix.programs.store.vmware.nsxt.events.BaseEventMapper;

import java.util.ArrayList;
import java.util.Set;

public class LBServiceNodeMultipleNicFoundEventMapper extends BaseEventMapper<LBServiceNodeMultipleNicFoundEvent> {

    @Override
    public void map(final LBServiceNodeMultipleNicFoundEvent baseProblem, ByteString payload) {
        Set<Reference> nicRefs = CommonUtils.parseObject(new String(payload.toByteArray()), new TypeReference<Set<Reference>>() {
        });
        // Because the references are read into a Set and then copied, the list order follows the
        // set's iteration order and need not match the payload order.
        baseProblem.setNics(new ArrayList<>(nicRefs));
    }

}
