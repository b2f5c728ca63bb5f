/*
 * Maps one NSX ALB cloud from vendor JSON onto an NSXALBCloud entity and returns it in a list. The
 * parsed object must contain "config", or nothing is produced. From it come the base properties,
 * type, vCenter and NSX manager references, DHCP, MTU, static-route preference and tenant. The
 * state comes from "status". A tenant that is not stored yet is left null, and a deferred
 * reference message is added to sdms instead. Any failure is logged and rethrown unchecked.
 */
package com.pelvanix.programs.store.vmware.nsxalb;

import com.google.common.base.Throwables;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.nsxalb.NSXALBCloud;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;
import com.pelvanix.model.vmware.nsxalb.NSXALBCloudState;
import com.pelvanix.model.vmware.nsxalb.NSXALBCloudType;

import java.util.ArrayList;
import java.util.List;

public class NSXALBCloudStoreProgram extends BaseNSXALBStoreConfigProgram {

    /**
     * Used when "mtu" is absent from the config.
     */
    private static final int DEFAULT_MTU = 1500;

    @Override
    protected List<IEntity> transform(BaseCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        List<IEntity> ret = new ArrayList<>();
        BaseEntity baseEntity = newObj.getVendorObject();
        logger.info("Starting transform for {} customerId {}", baseEntity.getEntityId(), customerId);
        try {
            JsonParser parser = new JsonParser();
            JsonObject obj = parser.parse(baseEntity.getEntityData()).getAsJsonObject();
            String managerId = CommonUtils.extractHostname(baseEntity.getManagerId());
            String guid = newObj.getObjectGuid();
            JsonObject configObj = CommonUtils.getJsonObject(obj, "config");
            // Without a "config" object, an empty list is returned and nothing is stored for this
            // cloud.
            if(configObj==null) {
                logger.info("Unable to map nsx alb cloud {} as configObj is null", guid);
                return ret;
            }
            NSXALBCloud cloud = (NSXALBCloud) sessionUtils.getOrCreateObject(customerId, guid, ObjectType.NSX_ALB_CLOUD,
                com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());
            // Must run before getTenantRef. It sets the vendor id from "uuid", which is used below
            // as the hash key of any deferred tenant message.
            setBaseProperties(cloud, configObj, customerId, newObj, ObjectType.NSX_ALB_CLOUD);
            String vType = CommonUtils.getAsString(configObj, "vtype");
            cloud.setType(NSXALBCloudType.getCloudType(vType));

            JsonObject vcObj = CommonUtils.getJsonObject(configObj, "vcenter_configuration");
            Reference vcRef = null;
            // When there is no vCenter configuration or URL, vcRef stays null and is still set,
            // clearing any earlier reference.
            if (vcObj != null) {
                String vcGuid = CommonUtils.getAsString(vcObj, "vcenter_url");
                if (NullOrEmpty.isFalse(vcGuid)) {
                    vcRef = sessionUtils.createRef(customerId, vcGuid, ObjectType.VC_MANAGER);
                }
            }
            cloud.setVcRef(vcRef);
            Boolean dhcpEnabled = CommonUtils.getAsBoolean(configObj, "dhcp_enabled", false);
            cloud.setEnableDHCP(dhcpEnabled);
            cloud.setMtu(CommonUtils.getAsInt(configObj, "mtu", DEFAULT_MTU));
            Boolean enableStaticRoutes = CommonUtils.getAsBoolean(configObj, "prefer_static_routes", false);
            cloud.setEnableStaticRoutes(enableStaticRoutes);
            Reference nsxRef = null;
            JsonObject nsxObj = CommonUtils.getJsonObject(configObj, "nsx_configuration");
            if (nsxObj != null) {
                String nsxGuid = CommonUtils.getAsString(nsxObj, "nsx_manager_name");
                if (NullOrEmpty.isFalse(nsxGuid)) {
                    nsxRef = sessionUtils.createRef(customerId, nsxGuid, ObjectType.NSX_MANAGER);
                }
            }
            // Checked after "nsx_configuration", so an NSX-T manager URL wins when both are
            // present.
            nsxObj = CommonUtils.getJsonObject(configObj, "nsxt_configuration");
            if (nsxObj != null) {
                String nsxGuid = CommonUtils.getAsString(nsxObj, "nsxt_url");
                if (NullOrEmpty.isFalse(nsxGuid)) {
                    nsxRef = sessionUtils.createRef(customerId, nsxGuid, ObjectType.NSXT_MANAGER);
                }
            }
            cloud.setNsxManagerRef(nsxRef);
            // The cloud's model key is the source of any deferred tenant reference.
            Reference tenantRef = getTenantRef(configObj, customerId, managerId, cloud.getModelKey().getKey(), cloud.getVendorId(), sdms);
            cloud.setTenantRef(tenantRef);

            JsonObject statusObj = CommonUtils.getJsonObject(obj, "status");
            // Stays CLOUD_STATE_UNKNOWN when "status" is missing.
            NSXALBCloudState cloudState = NSXALBCloudState.CLOUD_STATE_UNKNOWN;
            if(statusObj != null) {
                cloudState = NSXALBCloudState.getState(CommonUtils.getAsString(statusObj, "state"));
            }
            cloud.setState(cloudState);
            ret.add(cloud);

        } catch (Exception e) {
            logger.error("Error in mapping nsx alb cloud entity", e);
            // Checked exceptions are wrapped in a RuntimeException; unchecked ones are rethrown as
            // they are.
            throw Throwables.propagate(e);
        }
        return ret;
    }
}
