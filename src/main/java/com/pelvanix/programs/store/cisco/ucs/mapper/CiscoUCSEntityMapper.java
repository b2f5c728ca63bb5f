/*
 * Base class for the mappers that turn UCS vendor entities into canonical objects, holding the
 * shared helpers. The constructor writes a vendor id, built from the vendor entity's type and id,
 * onto the core object's data object, so every subclass starts with it already set. The
 * lookup-or-create helpers fetch ports by guid and, when none exist, build new ones with a guid
 * and a model key from the config store, but they do not store them. Other helpers set the manager
 * reference, the port status and the port mode from vendor strings.
 */
package com.pelvanix.programs.store.cisco.ucs.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.ucs.UCSEntityData;
import com.pelvanix.model.cisco.ucs.UCSEntity;
import com.pelvanix.model.cisco.ucs.core.UCSEntityModel;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.BundledSwitchPort;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.SwitchPortMode;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.mapper.AbstractModelObjectMapper;
import com.pelvanix.storage.session.ISession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CiscoUCSEntityMapper<T extends BaseCoreEntity> extends AbstractModelObjectMapper<T> {

    protected final static String UP = "up";
    protected final static String DISABLED = "disabled";
    protected final static String FABRIC = "fabric";
    /**
     * Unlike the other constants this one is upper case, but it is only compared ignoring case.
     */
    protected final static String DOWN = "DOWN";
    protected final static String ENABLED = "enabled";
    /**
     * The logger name uses the runtime subclass's simple name, so each concrete mapper logs under
     * its own name.
     */
    public final Logger logger = LoggerFactory.getLogger("com.pelvanix.model.cisco.ucs.mapper." + getClass().getSimpleName());

    protected CiscoUCSEntityMapper(T coreObj, ISession session, int customerId, ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
        UCSEntity vendorObject = (UCSEntity) coreObj.getVendorObject();
        String entityId = CiscoUtils.getEntityId(vendorObject.getEntityType(), vendorObject.getEntityId());
        coreObj.getDataObject().setVendorId(entityId);
    }

    protected void setModelKey(BaseDataEntity entity) {
        try {
            // Gets the existing object id for the entity's guid or creates a new one. Any failure,
            // including a checked exception from the future, is wrapped in a RuntimeException.
            long objectId = (Long) session.getConfigStore().getOrCreateObjectId(customerId, entity.getObjectGuid()).get();
            CiscoUtils.setModelKey(entity, customerId, objectId);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected final void updateManagerRef(BaseDataEntity entity, UCSEntityModel obj, int customerId) {
        UCSEntity vendorObject = (UCSEntity) obj.getVendorObject();
        // The reference is keyed and named by the hostname taken from the manager id, not by the
        // raw id.
        String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
        logger.info("Storing UCS manager ref {} for {}", managerId, ((UCSEntityData) obj.getDataObject()).getObjectGuid());
        entity.setManager(sessionUtils.createRefWithName(customerId, managerId, ObjectType.UCS_MANAGER, managerId));

    }

    protected SwitchPort getORCreateSwitchPort(String vifGuid) throws Exception {
        SwitchPort sp = (SwitchPort) sessionUtils.get(customerId, vifGuid, ObjectType.SWITCH_PORT,
                                                      BaseCoreEntity.PropertyName._canonical.name()).get();

        if (sp != null) {
            // The STANDARD_SWITCH_PORT subtype is set on a port that was found as well as on a new
            // one, and it replaces any subtypes already there.
            sp.setObjectSubTypesEnum(new ObjectType[] { ObjectType.STANDARD_SWITCH_PORT });
            return sp;
        }
        sp = new SwitchPort();
        sp.setObjectSubTypesEnum(new ObjectType[] { ObjectType.STANDARD_SWITCH_PORT });
        sp.setObjectGuid(vifGuid);
        // A new port gets a guid and a model key but is not stored here. The caller has to store
        // it.
        setModelKey(sp);
        return sp;
    }

    protected BundledSwitchPort getORCreateBSP(String pcGuid) throws Exception {
        BundledSwitchPort bsp = (BundledSwitchPort) sessionUtils.get(customerId, pcGuid,
                                                                     ObjectType.BUNDLED_SWITCH_PORT, BaseCoreEntity.PropertyName._canonical.name()).get();
        // Unlike the switch-port helper, this one sets no subtypes. A new bundle is returned
        // without being stored.
        if (bsp == null) {
            bsp = new BundledSwitchPort();
            bsp.setObjectGuid(pcGuid);
            setModelKey(bsp);
        }
        return bsp;
    }

    protected void setStatus(SwitchPort switchPort, String adminStatus, String opStatus) {

        // If either status is null or empty, or the port is null, the port is left unchanged.
        if (switchPort == null || NullOrEmpty.isTrue(adminStatus) || NullOrEmpty.isTrue(opStatus))
            return;
        try {
            // The checks run in order of precedence. An operational "up" sets both to UP whatever
            // the admin value, so admin "disabled" with op "up" gives UP/UP. Otherwise admin
            // "disabled" sets both to DOWN. Op "down" with admin "enabled" gives admin UP and op
            // DOWN. Any other pair leaves both statuses as they were.
            if (opStatus.equalsIgnoreCase(UP)) {
                switchPort.setOperationalStatus(OperationalStatus.UP);
                switchPort.setAdministrativeStatus(AdministrativeStatus.UP);
            } else if (adminStatus.equalsIgnoreCase(DISABLED)) {
                switchPort.setAdministrativeStatus(AdministrativeStatus.DOWN);
                switchPort.setOperationalStatus(OperationalStatus.DOWN);
            } else if (opStatus.equalsIgnoreCase(DOWN) && adminStatus.equalsIgnoreCase(ENABLED)) {
                switchPort.setAdministrativeStatus(AdministrativeStatus.UP);
                switchPort.setOperationalStatus(OperationalStatus.DOWN);
            }
        } catch (Exception ex) {
            logger.error("Couldn't map admin status {} and operational status {} to switch port {}", adminStatus, opStatus,
                         switchPort.getName(), ex);
        }

    }

    protected void setMode(SwitchPort switchPort, String mode) {

        // A port without a guid is skipped, and its mode stays as it was.
        if (switchPort == null || NullOrEmpty.isTrue(mode) || NullOrEmpty.isTrue(switchPort.getObjectGuid()))
            return;
        // The enum names are compared ignoring case, so "Access" and "TRUNK" both match, and
        // "fabric" maps to FEX_FABRIC.
        if (SwitchPortMode.ACCESS.toString().equalsIgnoreCase(mode)) {
            switchPort.setMode(SwitchPortMode.ACCESS);
        } else if (SwitchPortMode.TRUNK.toString().equalsIgnoreCase(mode)) {
            switchPort.setMode(SwitchPortMode.TRUNK);
        } else if (FABRIC.equalsIgnoreCase(mode)) {
            switchPort.setMode(SwitchPortMode.FEX_FABRIC);
        } else {
            // Any other non-empty value is logged and stored as OTHER, so an unrecognised mode
            // still overwrites the one the port had.
            logger.warn("Mapping switch port mode {} to OTHER for switch port {}", mode, switchPort.getObjectGuid());
            switchPort.setMode(SwitchPortMode.OTHER);
        }

    }
}
