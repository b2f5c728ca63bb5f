/*
 * Counts the distinct virtual machines behind an endpoint group. It loads each associated vnic's
 * canonical entity from the read session and collects the virtual machine reference each vnic
 * points to.
 */
package com.pelvanix.model.mapper.converter;

import com.google.common.base.Throwables;
import com.pelvanix.model.cisco.core.aci.ACIEndPointGroupData;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.mapper.PropertyMap;
import com.pelvanix.model.mapper.SchemaToProtoTypeMapper;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.storage.session.IReadSession;

import java.util.HashSet;
import java.util.Set;

public class EPGNumVMsConverter implements PropertyConverter<ACIEndPointGroupData, Integer> {
    @Override
    public Integer convert(IReadSession session, Schema sourceSchema, ACIEndPointGroupData source,
        PropertyMap propertyMap, SchemaToProtoTypeMapper typeMapper) {
        // Using a set means several vnics on the same machine count once, relying on Reference
        // equality. For example, three vnics spread over two machines gives 2.
        Set<Reference> vmRefs = new HashSet<>();
        try {
            for (Reference vnicRef : source.getAssociatedVnics()) {
                IEntity entity = session.get(vnicRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
                    .get();
                // Vnics the session returns as null, and vnics without a machine reference, add
                // nothing to the count.
                if (entity != null) {
                    Reference vmRef = ((Vnic) entity).getVirtualMachine();
                    if (null != vmRef) {
                        vmRefs.add(vmRef);
                    }
                }
            }
        } catch (Exception e) {
            // Checked failures from the lookup reach the caller wrapped in an unchecked exception.
            throw Throwables.propagate(e);
        }
        return vmRefs.size();
    }
}
