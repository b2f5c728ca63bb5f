/*
 * Converts a tenant record's JSON into a canonical NSXALBTenant entity in the session, filling
 * base properties and copying three flags from config_settings. Any failure is logged and rethrown
 * unchecked.
 */
package com.pelvanix.programs.store.vmware.nsxalb;

import com.google.common.base.Throwables;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.nsxalb.NSXALBTenant;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;

import java.util.ArrayList;
import java.util.List;

public class NSXALBTenantStoreProgram extends BaseNSXALBStoreConfigProgram {

    @Override
    protected List<IEntity> transform(BaseCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        List<IEntity> ret = new ArrayList<>();
        BaseEntity baseEntity = newObj.getVendorObject();
        logger.info("Starting transform for {} customerId {}", baseEntity.getEntityId(), customerId);
        try {
            JsonParser parser = new JsonParser();
            JsonObject obj = parser.parse(baseEntity.getEntityData()).getAsJsonObject();
            String guid = newObj.getObjectGuid();
            NSXALBTenant tenant = (NSXALBTenant) sessionUtils.getOrCreateObject(customerId, guid, ObjectType.NSX_ALB_TENANT, com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());
            setBaseProperties(tenant, obj, customerId, newObj, ObjectType.NSX_ALB_TENANT);
            JsonObject configObj = CommonUtils.getJsonObject(obj, "config_settings");
            // The flags start as null, so a record without config_settings sets all three to null
            // on the entity rather than keeping earlier values.
            Boolean tenantVRF = null;
            Boolean seProviderContext = null;
            Boolean tenantProvider = null;
            if (configObj != null) {
                // Each flag is read on its own; a key missing from config_settings leaves only
                // that flag null.
                tenantVRF = CommonUtils.getAsBoolean(configObj, "tenant_vrf");
                seProviderContext = CommonUtils.getAsBoolean(configObj, "se_in_provider_context");
                tenantProvider = CommonUtils.getAsBoolean(configObj, "tenant_access_to_provider_se");
            }
            tenant.setTenantVRF(tenantVRF);
            tenant.setSeInProviderContext(seProviderContext);
            tenant.setAccessToProviderSE(tenantProvider);
            // Only one entity is ever returned, the tenant looked up or created by guid.
            ret.add(tenant);
        } catch (Exception e) {
            logger.error("Error in mapping nsx alb tenant entity", e);
            throw Throwables.propagate(e);
        }
        return ret;
    }
}
