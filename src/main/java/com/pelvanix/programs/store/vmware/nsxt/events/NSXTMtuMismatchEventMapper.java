/*
 * Decodes the payload text as a JSON list of MtuInterfaceMap and stores that list on the event
 * unchanged.
 */
package com.pelvanix.programs.store.vmware.nsxt.events;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.events.nsx.MtuInterfaceMap;
import com.pelvanix.model.core.events.nsxt.NSXTMtuMismatchEvent;

import java.util.List;

public class NSXTMtuMismatchEventMapper extends BaseEventMapper<NSXTMtuMismatchEvent>{
    @Override
    public void map(NSXTMtuMismatchEvent baseProblem, ByteString payload) {
        // new String decodes the bytes with the platform default charset before JSON parsing.
        List<MtuInterfaceMap> list= (List<MtuInterfaceMap>) CommonUtils.parseObject(new String(payload.toByteArray()),new TypeReference<List<MtuInterfaceMap>>(){});
        baseProblem.setMtuInterfaceMaps(list);
    }
}
