/*
 * Reports a host's firewall state name by reading the host's runtime property through the read
 * session and asking that runtime for its firewall state.
 */
package com.pelvanix.model.mapper.converter;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.HostFirewallState;
import com.pelvanix.model.core.HostRuntime;
import com.pelvanix.model.mapper.PropertyMap;
import com.pelvanix.model.mapper.SchemaToProtoTypeMapper;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.storage.session.IReadSession;

public class HostFirewallStatusConverter implements PropertyConverter<HostData, String> {
    @Override
    public String convert(IReadSession session, Schema sourceSchema, HostData source, PropertyMap propertyMap,
        SchemaToProtoTypeMapper typeMapper) {
        try {
            HostRuntime runtime = (HostRuntime) session.get(source.getModelKey(),
                BaseCoreEntity.PropertyName._runtime.name())
                .get();
            // A host with no stored runtime yields null rather than a name.
            if (runtime == null) {
                return null;
            }
            HostFirewallState hostFwState = runtime.getFirewallState();
            return hostFwState.getName();
        } catch (Exception e) {
            // Any failure in the lookup, checked or not, is rethrown wrapped in a
            // RuntimeException, so callers see conversion errors as unchecked.
            throw new RuntimeException(e);
        }
    }
}
