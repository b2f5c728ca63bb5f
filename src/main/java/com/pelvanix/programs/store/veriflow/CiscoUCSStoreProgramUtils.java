/*
 * Converts a Veriflow Interface into UCS entity data for fabric-extender host ports and host port
 * channels. getByteString first picks the entity type from the shape of the entity ID.
 * getEntityData then builds either an EtherServerIntFIo for a single port or an
 * EtherServerIntFIoPc for a port channel from the interface's status flags and serializes it to
 * JSON. That JSON is wrapped in a UCSEntity and serialized again. IDs that match neither pattern
 * yield null, and every member is static and holds no state.
 */
package com.pelvanix.programs.store.veriflow;

import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.ucs.EtherServerIntFIo;
import com.pelvanix.model.cisco.ucs.EtherServerIntFIoPc;
import com.pelvanix.model.cisco.ucs.EtherServerIntFIoPcEp;
import com.pelvanix.model.cisco.ucs.UCSEntity;
import com.pelvanix.model.veriflow.core.Interface;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CiscoUCSStoreProgramUtils {

    protected static final Logger logger = LoggerFactory.getLogger(CiscoUCSStoreProgramUtils.class.getName());
    /**
     * Both patterns are used through String.matches, so the whole ID must fit, e.g.
     * sys/chassis-1/slot-2/host/port-7. The port- and pc- endings keep the two patterns from both
     * matching one ID.
     */
    private static final String FEX_HOST_PORT_GUID_TEMPLATE_REGEX = "sys/chassis-(\\d+)/slot-(\\d+)/host/port-(\\d+)";
    private static final String FEX_HOST_PC_PORT_GUID_TEMPLATE_REGEX = "sys/chassis-(\\d+)/slot-(\\d+)/host/pc-(\\d+)";
    /**
     * Used to rebuild a host port ID from the three numbers taken out of an Ethernet interface
     * name.
     */
    private static String FEX_HOST_PORT_GUID_TEMPLATE = "sys/chassis-%s/slot-%s/host/port-%s";
    public static final String TOP_SYSTEM_EQUIPMENT_CHASSIS_EQUIPMENT_IOCARD_PORT_GROUP_ETHER_SERVER_INT_FIO
            = "topSystem/equipmentChassis/equipmentIOCard/portGroup/etherServerIntFIo";
    public static final String TOP_SYSTEM_EQUIPMENT_CHASSIS_EQUIPMENT_IOCARD_PORT_GROUP_ETHER_SERVER_INT_FIO_PC
            = "topSystem/equipmentChassis/equipmentIOCard/portGroup/etherServerIntFIoPc";
    public static final String UP = "up";
    public static final String DOWN = "down";
    public static final String DISABLED = "disabled";
    public static final String TRUNK = "trunk";
    public static final String ENABLED = "enabled";
    public static final String ADMIN_DOWN = "admin-down";

    /**
     * Returns null when the ID has no known type or no data could be built. Otherwise it returns
     * the JSON of a UCSEntity holding the manager ID, type, ID and nested JSON data, encoded in
     * the platform default charset.
     */
    public static ByteString getByteString(Interface vfIntf, String managerId, String entityId) {
        String entityType = getEntityType(entityId);
        if (NullOrEmpty.isTrue(entityType)) {
            return null;
        }
        UCSEntity ucsfiEntity = new UCSEntity();
        ucsfiEntity.setManagerId(managerId);
        String entityData = getEntityData(entityId, vfIntf);
        if (NullOrEmpty.isTrue(entityData)) {
            return null;
        }
        ucsfiEntity.setEntityType(entityType);
        ucsfiEntity.setEntityData(entityData);
        ucsfiEntity.setEntityId(entityId);
        return ByteString.copyFrom(CommonUtils.serializeToJson(ucsfiEntity).getBytes());
    }

    public static String getEntityData(String entityId, Interface vfIntf) {
        // The null or empty check comes first because matches on a null ID would throw.
        if (NullOrEmpty.isFalse(entityId) && entityId.matches(FEX_HOST_PORT_GUID_TEMPLATE_REGEX)) {
            EtherServerIntFIo etherServerIntFIo = new EtherServerIntFIo();
            // Protocol status maps to oper state up or down, and admin status maps to enabled or
            // disabled. Mode is set only for trunks and is otherwise left unset.
            if (vfIntf.isProtocolStatus()) {
                etherServerIntFIo.setOperState(UP);
            } else {
                etherServerIntFIo.setOperState(DOWN);
            }
            if (vfIntf.isAdminStatus()) {
                etherServerIntFIo.setAdminState(ENABLED);
            } else {
                etherServerIntFIo.setAdminState(DISABLED);
            }
            if (vfIntf.isTrunk()) {
                etherServerIntFIo.setMode(TRUNK);
            }
            etherServerIntFIo.setDn(entityId);
            return CommonUtils.serializeToJson(etherServerIntFIo);
        } else if (NullOrEmpty.isFalse(entityId) && entityId.matches(FEX_HOST_PC_PORT_GUID_TEMPLATE_REGEX)) {
            EtherServerIntFIoPc etherServerIntFIoPc = new EtherServerIntFIoPc();
            // A protocol-up channel is up whatever its admin status. Otherwise admin off gives
            // admin-down and admin on gives down, so exactly one state is always set.
            if (vfIntf.isProtocolStatus()) {
                etherServerIntFIoPc.setOperState(UP);
            } else if (!(vfIntf.isAdminStatus())) {
                etherServerIntFIoPc.setOperState(ADMIN_DOWN);
            } else if (vfIntf.isAdminStatus()) {
                etherServerIntFIoPc.setOperState(DOWN);
            }
            Collection<String> activePortChannelMembers = vfIntf.getMembers(true);
            try {
                Set<EtherServerIntFIoPcEp> activeMembers = new HashSet<>();
                // A null member collection counts as empty. A member whose name does not convert
                // still gets an endpoint, just without a DN.
                for (String activeMember : CollectionUtils.emptyIfNull(activePortChannelMembers)) {
                    EtherServerIntFIoPcEp etherServerIntFIoPcEp = new EtherServerIntFIoPcEp();
                    String convertedName = transformToTemplate(activeMember);
                    if (convertedName != null) {
                        etherServerIntFIoPcEp.setDn(convertedName);
                    }
                    activeMembers.add(etherServerIntFIoPcEp);
                }
                etherServerIntFIoPc.getEtherServerIntFIoPcEp().addAll(activeMembers);
            } catch (Exception e) {
                CommonUtils
                        .logException(logger, e, "Error while processing active members of UCS entity: " + entityId);
            }
            etherServerIntFIoPc.setDn(entityId);
            return CommonUtils.serializeToJson(etherServerIntFIoPc);
        }
        // IDs that match neither pattern produce no data.
        return null;
    }

    /**
     * Maps an Ethernet name with three numeric parts, e.g. Ethernet101/1/5, to
     * sys/chassis-101/slot-1/host/port-5. A null, empty or non-matching name gives null.
     */
    private static String transformToTemplate(String interfaceName) {
        if (NullOrEmpty.isTrue(interfaceName)) {
            return null;
        }
        String convertedName = null;
        try {
            // The pattern is compiled on every call and must match the whole name.
            Pattern pattern = Pattern.compile("Ethernet(\\d+)/(\\d+)/(\\d+)");
            Matcher matcher = pattern.matcher(interfaceName);
            if (matcher.matches()) {
                convertedName = String.format(FEX_HOST_PORT_GUID_TEMPLATE, matcher.group(1), matcher.group(2),
                        matcher.group(3));
            }
        } catch (Exception ex) {
            CommonUtils.logException(logger, ex,
                    String.format("Error while converting %s to UCS FEX port name template", interfaceName));
        }
        return convertedName;
    }

    /**
     * Runs the same tests in the same order as getEntityData, so a non-null type here means
     * getEntityData also takes a branch.
     */
    private static String getEntityType(String entityId) {
        if (NullOrEmpty.isTrue(entityId)) {
            return null;
        }
        if (entityId.matches(FEX_HOST_PORT_GUID_TEMPLATE_REGEX)) {
            return TOP_SYSTEM_EQUIPMENT_CHASSIS_EQUIPMENT_IOCARD_PORT_GROUP_ETHER_SERVER_INT_FIO;
        } else if (entityId.matches(FEX_HOST_PC_PORT_GUID_TEMPLATE_REGEX)) {
            return TOP_SYSTEM_EQUIPMENT_CHASSIS_EQUIPMENT_IOCARD_PORT_GROUP_ETHER_SERVER_INT_FIO_PC;
        }
        return null;
    }
}
