/*
 * Decodes the payload text as a JSON list of Reference and sets its first and second entries as
 * the current and external L2 references.
 */
package com.pelvanix.programs.store.vmware.nsxt.events;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.nsxt.NSXTDoubleVlanTaggingEvent;

import java.util.List;

public class NSXTDoubleVlanEventMapper extends BaseEventMapper<NSXTDoubleVlanTaggingEvent> {

    @Override
    public void map(NSXTDoubleVlanTaggingEvent baseProblem, ByteString payload) {
        List<Reference> referenceList = (List<Reference>) CommonUtils.parseObject(new String(payload.toByteArray()),new TypeReference<List<Reference>>(){});

        // The list must hold at least two entries; a shorter list makes get throw
        // IndexOutOfBoundsException.
        baseProblem.setCurrentL2Ref(referenceList.get(0));
        baseProblem.setExternalL2Ref(referenceList.get(1));
    }
}
