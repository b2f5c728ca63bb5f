/*
 * Turns a JSON array of named teaming policy names from one vendor entity into NSXT named team
 * policy objects, one per distinct name. Each name serves as both name and vendor id, and the guid
 * is built from the name and the manager hostname. That is the same way the logical switch program
 * builds its uplink teaming policy reference, which is how the two link up. The sdms list is not
 * touched, and any failure is rethrown unchecked.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Throwables;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.model.vmware.nsxt.core.NSXTNamedTeamPolicy;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NSXTNamedTeamPolicyStoreConfigProgram extends BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity> {
    @Override
    protected List<IEntity> transform(BaseNsxtCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        List<IEntity> ret = new ArrayList<>();
        NSXTEntity nsxtEntity = newObj.getVendorObject();
        logger.info("Starting transform for {} customerId {}", nsxtEntity.getEntityId(), customerId);

        try {
            String managerId = CommonUtils.extractHostname(nsxtEntity.getManagerId());
            Reference managerRef = getManagerRef(newObj, customerId);

            Gson gson = CommonUtils.getGsonBuilder().create();
            Type setType = new TypeToken<HashSet<String>>(){}.getType();
            // Parsing into a HashSet collapses duplicate names; a null result is treated as empty
            // and yields no objects.
            Set<String> namedTeamPolicySet = gson.fromJson(nsxtEntity.getEntityData(), setType);

            for (String name : CollectionUtils.emptyIfNull(namedTeamPolicySet)) {
                String namedPolicyGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_NAMED_TEAM_POLICY, name, managerId);
                NSXTNamedTeamPolicy namedTeamPolicy =
                        (NSXTNamedTeamPolicy) sessionUtils.getOrCreateObject(customerId, namedPolicyGuid, ObjectType.NSXT_NAMED_TEAM_POLICY, BaseCoreEntity.PropertyName._canonical.name());
                // Existing objects found in the session are updated in place, so a renamed policy
                // gets a new guid rather than changing an old one.
                namedTeamPolicy.setName(name);
                namedTeamPolicy.setVendorId(name);
                namedTeamPolicy.setManager(managerRef);
                ret.add(namedTeamPolicy);
            }
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }

        return ret;
    }
}
