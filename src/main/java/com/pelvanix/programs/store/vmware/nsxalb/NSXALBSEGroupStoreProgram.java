/*
 * Maps one NSX ALB service engine group record, held as JSON in the vendor object, onto a stored
 * SE group. transform parses the JSON and gets or creates the group under newObj's own guid. It
 * then sets base properties, followed by tenant and cloud refs, which read the group's model key
 * and vendor id. The remaining settings are copied from the JSON, each falling back to a fixed
 * value when its field is missing. Any failure is logged and rethrown unchecked.
 */
package com.pelvanix.programs.store.vmware.nsxalb;

import com.google.common.base.Throwables;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.nsxalb.NSXALBSEGroup;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;
import com.pelvanix.model.vmware.nsxalb.NSXALBSEGroupHAMode;
import com.pelvanix.model.vmware.nsxalb.NSXALBVSPlacementAlgorithm;

import java.util.ArrayList;
import java.util.List;

public class NSXALBSEGroupStoreProgram extends BaseNSXALBStoreConfigProgram {
    /**
     * Each constant here is the value transform stores when the matching JSON field is missing.
     */
    private static final int DEFAULT_TUNNEL_MODE = 0;

    private static final int DEFAULT_VS_PER_SE = 10;
    private static final int DEFAULT_MIN_SCALEOUT_PER_VS = 1;
    private static final int DEFAULT_MAX_SCALEOUT_PER_VS = 4;
    private static final int DEFAULT_MAX_SE = 10;
    private static final int DEFAULT_VCPUS_PER_SE = 1;
    private static final int DEFAULT_MEMORY_PER_SE = 2048;
    private static final int DEFAULT_DISK_PER_SE = 10;
    private static final int DEFAULT_MAX_CPU_USAGE = 80;
    private static final int DEFAULT_MIN_CPU_USAGE = 30;

    @Override
    protected List<IEntity> transform(final BaseCoreEntity newObj, final int customerId,
            final List<SelfDescribingMessageDO> sdms) {
        final List<IEntity> ret = new ArrayList<>();
        final BaseEntity baseEntity = newObj.getVendorObject();

        logger.info("Starting transform for {} customerId {}", baseEntity.getEntityId(), customerId);

        try {
            final JsonParser parser = new JsonParser();
            final JsonObject obj = parser.parse(baseEntity.getEntityData()).getAsJsonObject();
            final String managerId = CommonUtils.extractHostname(baseEntity.getManagerId());

            // Unlike the pool program, the guid is taken from newObj directly rather than derived
            // from the entity id and manager.
            final String guid = newObj.getObjectGuid();
            final NSXALBSEGroup nsxalbseGroup = (NSXALBSEGroup) sessionUtils.getOrCreateObject(customerId, guid,
                    ObjectType.NSX_ALB_SE_GROUP, com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());

            setBaseProperties(nsxalbseGroup, obj, customerId, newObj, ObjectType.NSX_ALB_SE_GROUP);

            nsxalbseGroup.setTenantRef(getTenantRef(obj, customerId, managerId, nsxalbseGroup.getModelKey().getKey(),
                    nsxalbseGroup.getVendorId(), sdms));
            nsxalbseGroup.setCloudRef(getCloudRef(obj, customerId, managerId, nsxalbseGroup.getModelKey().getKey(),
                    nsxalbseGroup.getVendorId(), sdms));

            String haMode = CommonUtils.getAsString(obj, "ha_mode");
            // Only a missing ha_mode falls back to shared; unlike the pool's algorithm check, an
            // empty string is not replaced and goes to getHAMode as it is.
            if (haMode == null) {
                haMode = NSXALBSEGroupHAMode.HA_MODE_SHARED.name();
            }
            nsxalbseGroup.setHaMode(NSXALBSEGroupHAMode.getHAMode(haMode));

            String placementAlgo = CommonUtils.getAsString(obj, "algo");
            // Same rule as ha_mode: only a missing algo falls back to packed placement.
            if (placementAlgo == null) {
                placementAlgo = NSXALBVSPlacementAlgorithm.PLACEMENT_ALGO_PACKED.name();
            }
            nsxalbseGroup.setPlacementAlgorithm(NSXALBVSPlacementAlgorithm.getAlgorithm(placementAlgo));

            // Active standby is off unless the field is present and says otherwise.
            nsxalbseGroup.setEnableActiveStandby(CommonUtils.getAsBoolean(obj, "active_standby",false));
            nsxalbseGroup.setTunnelMode(CommonUtils.getAsInt(obj, "se_tunnel_mode", DEFAULT_TUNNEL_MODE));
            nsxalbseGroup.setMaxVSPerSE(CommonUtils.getAsInt(obj, "max_vs_per_se", DEFAULT_VS_PER_SE));
            nsxalbseGroup.setMinActivePerVS(CommonUtils.getAsInt(obj, "min_scaleout_per_vs", DEFAULT_MIN_SCALEOUT_PER_VS));
            nsxalbseGroup.setMaxActivePerVS(CommonUtils.getAsInt(obj, "max_scaleout_per_vs", DEFAULT_MAX_SCALEOUT_PER_VS));
            nsxalbseGroup.setMaxSE(CommonUtils.getAsInt(obj, "max_se", DEFAULT_MAX_SE));
            nsxalbseGroup.setVcpucPerSE(CommonUtils.getAsInt(obj, "vcpus_per_se", DEFAULT_VCPUS_PER_SE));
            nsxalbseGroup.setMemoryPerSE(CommonUtils.getAsInt(obj, "memory_per_se", DEFAULT_MEMORY_PER_SE));
            nsxalbseGroup.setDiskPerSE(CommonUtils.getAsInt(obj, "disk_per_se", DEFAULT_DISK_PER_SE));
            nsxalbseGroup.setMaxCPUUsage(CommonUtils.getAsInt(obj, "max_cpu_usage", DEFAULT_MAX_CPU_USAGE));
            nsxalbseGroup.setMinCPUUsage(CommonUtils.getAsInt(obj, "min_cpu_usage", DEFAULT_MIN_CPU_USAGE));
            // When absent, CPU reservation defaults to off and memory reservation to on.
            nsxalbseGroup.setCpuReserve(CommonUtils.getAsBoolean(obj,"cpu_reserve", false));
            nsxalbseGroup.setMemReserve(CommonUtils.getAsBoolean(obj,"mem_reserve", true));

            ret.add(nsxalbseGroup);
        } catch (Exception e) {
            logger.error("Error in mapping the nsx alb se group entity", e);
            // Rethrown unchecked after logging, so the caller sees the failure instead of an empty
            // list.
            throw Throwables.propagate(e);
        }

        return ret;
    }
}
