/*
 * Builds or updates the canonical Cisco N5K device record from a vendor object whose entity data
 * is JSON carrying an XML "Hostname" document plus optional "Role" and "FabricId" strings. map()
 * first extracts hostname, version and OS name from the XML, then stores the device, links it to
 * its manager and, when a fabric id is given, to a DeviceFabric. It then reads the same XML again
 * for FEX rows, creating or updating one CiscoN2KDevice per row and replacing the switch's N2K
 * reference set. For each N2K that was linked before but is no longer reported, it appends a
 * deletion message to the caller-supplied sdms list.
 */
package com.pelvanix.programs.store.cisco.n5k.mapper;

import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.common.utils.XMLUtils;
import com.pelvanix.features.FeatureManager;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.CiscoN2KDevice;
import com.pelvanix.model.cisco.core.CiscoN5KDevice;
import com.pelvanix.model.cisco.core.DeviceFabric;
import com.pelvanix.model.cisco.n5k.FexSummary;
import com.pelvanix.model.cisco.n5k.HostInfo;
import com.pelvanix.model.cisco.n5k.core.N5KEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.programs.cisco.DeleteN5KRefFromN2K;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.InventoryUtils;

import java.io.StringReader;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class HostnameMapper extends CiscoN5KEntityMapper<N5KEntity> {

    InventoryUtils inventoryUtils;
    /**
     * Caller-supplied list that receives N2K removal messages; the constructor stores the
     * reference itself, so the caller sees every message appended here.
     */
    final List<SelfDescribingMessageDO> sdms;

    public HostnameMapper(
            N5KEntity coreObj,
            ISession session,
            int customerId,
            ListeningExecutorService executor,
            List<SelfDescribingMessageDO> sdms) {
        super(coreObj, session, customerId, executor);
        this.inventoryUtils = new InventoryUtils(session);
        this.sdms = sdms;
    }

    @Override
    public void map() {
        com.pelvanix.model.cisco.n5k.N5KEntity vendorObject = coreObj.getVendorObject();
        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
                coreObj.getObjectGuid(), coreObj.getEntityType(),
                coreObj.getDataObject().getVendorId(), vendorObject.getEntityType());

        // The JSON values are cast to String, so Hostname, Role and FabricId must be strings when
        // present; Hostname holds the XML text parsed below.
        Map<String, Object> info = CommonUtils.jsonObjectToHashMap(vendorObject.getEntityData());
        String content = (String)info.get("Hostname");

        String role = null;
        if (null != info.get("Role")) {
            role = (String)info.get("Role");
        }
        logger.info("role is {}", role);

        String fabricId = null;
        if (null != info.get("FabricId")) {
            fabricId = (String)info.get("FabricId");
        }
        logger.info("fabricId is {}", fabricId);

        HostInfo hostInfo = new HostInfo();
        String version = "";
        String osFullName = "";
        try {
            DocumentBuilder db = XMLUtils.getDocumentBuilderFactory().newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(content));
            Document doc=db.parse(is);
            // Name search
            String name = (String) XMLUtils.eval("//*[name() = 'hostname']", doc, String.class);
            if (name != null) {
                name = name.trim();
            }
            logger.info("Setting host as guid {} name {}", coreObj.getObjectGuid(), name);
            hostInfo.setHostname(name);
            // Version
            version = (String) XMLUtils.eval("//*[name() = 'sys_ver_str']", doc, String.class);
            // Falls back to rr_sys_ver when NullOrEmpty reports sys_ver_str as missing.
            if (NullOrEmpty.isTrue(version))
            {
                version = (String) XMLUtils.eval("//*[name() = 'rr_sys_ver']", doc, String.class);
                logger.info("sys_ver_str is empty getting rr_sys_ver, host guid {} rr_sys_ver {}", coreObj.getObjectGuid(), version);
            }
            logger.info("Setting version as guid {} version {}", coreObj.getObjectGuid(), version);
            // OS Full name
            osFullName = (String) XMLUtils.eval("//*[name() = 'header_str']", doc, String.class);
            logger.info("Setting osFullName as guid {} osFullName {}", coreObj.getObjectGuid(), osFullName);
        } catch (Exception e ) {
            String msg = String.format("Error in parsing hostname, version and osFullName content [%s] error [%s]",
                    content, e.getMessage());
            logger.error(msg, e);
            // On any parse failure the hostname becomes "[default]", while version and osFullName
            // keep whatever was assigned before the failure, starting from empty strings; mapping
            // continues with these values.
            hostInfo.setHostname("[default]");
        }

        CiscoN5KDevice n5KDevice;
        try {
            IPolicyManager policyManager = PolicyManager.loadFromSystemProperties(session.getConfigStore());
            DataModel dataModel = DataModelFactory.createFromResources();
            FeatureManager.createFrom(policyManager, dataModel);

            // Looked up or created under this vendor object's guid, so repeated runs work on the
            // same device record.
            n5KDevice =
                    (CiscoN5KDevice) sessionUtils.getOrCreateObject(
                            customerId, coreObj.getObjectGuid(), ObjectType.CISCO_N5K_DEVICE,
                            BaseCoreEntity.PropertyName._canonical.name());

            n5KDevice.setVendorId(coreObj.getDataObject().getVendorId());

            updateManagerRef(n5KDevice, vendorObject.getManagerId(), customerId, ObjectType.L3SWITCH_MANAGER);
            n5KDevice.setName(hostInfo.getHostname());
            n5KDevice.setHostname(hostInfo.getHostname());
            // The asset identifier copies the name just set, which is the parsed hostname or
            // "[default]".
            n5KDevice.setAssetIdentifier(n5KDevice.getName());
            n5KDevice.setVersion(version);
            n5KDevice.setOsFullName(osFullName);
            n5KDevice.setVendorType(VendorType.cisco);
            logger.info("Setting role {} ", role);
            n5KDevice.setRole(role);

            session.store(
                    customerId,
                    BaseCoreEntity.PropertyName._canonical.name(),
                    n5KDevice,
                    debugContext);
            updateDeviceInventoryInManager(n5KDevice, customerId, "com.pelvanix.model.core.N5KSwitchDevice.inventory");

            // Create a fabric with this switch in this scenario
            if (null != fabricId) {
                DeviceFabric fabric =
                        (DeviceFabric) sessionUtils.getOrCreateObject(
                                customerId, CiscoUtils.getFabricGuid(fabricId), ObjectType.DEVICE_FABRIC,
                                BaseCoreEntity.PropertyName._canonical.name());
                Reference n5KDeviceRef = new Reference(n5KDevice.getModelKey());
                // The fabric is renamed, extended and stored only when this switch is not yet
                // among its switches, so reruns do not rewrite an unchanged fabric.
                if (!fabric.getSwitches().contains(n5KDeviceRef)) {
                    fabric.setName(fabricId);
                    fabric.addSwitch(n5KDeviceRef);
                    session.store(
                            customerId,
                            BaseCoreEntity.PropertyName._canonical.name(),
                            fabric,
                            debugContext);
                }

                Reference fabricRef = new Reference(fabric.getModelKey());
                // The device is stored a second time only when its fabric reference differs, which
                // keeps the device and the fabric pointing at each other.
                if (!fabricRef.equals(n5KDevice.getFabric())) {
                    logger.info("Adding fabric Ref {} in device {}", fabricRef.getModelKey(),
                            n5KDevice.getModelKey());
                    n5KDevice.setFabric(fabricRef);
                    session.store(
                            customerId,
                            BaseCoreEntity.PropertyName._canonical.name(),
                            n5KDevice,
                            debugContext);
                }
            } else {
                logger.info("fabric id is null");
            }

        } catch (Exception e) {
            // Runtime exceptions leave unchanged and checked ones are wrapped with a message
            // naming the target type; because every path out of this catch throws, the FEX mapping
            // below runs only after the device was stored.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            String msg = String.format("Error in mapping vendor type [%s] canonical type [%s]",
                    hostInfo.getClass(), "com.pelvanix.model.core.CiscoN5KDevice.config");
            logger.error(msg);
            throw new RuntimeException(msg, e);
        }

        // Uses the same XML string as the host fields, and the device instance just stored, whose
        // current N2K references become the old set for removal detection.
        mapN2KFexDevices(content, n5KDevice);
    }

    private void mapN2KFexDevices(String content, CiscoN5KDevice n5KDevice) {
        try {
            // Each TABLE_fex/ROW_fex element becomes one FexSummary; if the list comes back empty,
            // the switch's N2K set is cleared and every previously linked N2K gets a removal
            // message.
            List<FexSummary> fexList =
                    XMLUtils.reflectAndPopulateAsList(FexSummary.class,
                            "//*[name() = 'TABLE_fex']/*[name() = 'ROW_fex']",
                            content);
            Set<Reference> n2kRefs = new HashSet<>();
            // Snapshot taken before setN2kDevices replaces the set, so it still holds the links
            // from the previous run.
            Set<Reference> oldN2kRefs = new HashSet<>(n5KDevice.getN2kDevices());
            Reference n5kReference = new Reference(n5KDevice.getModelKey());
            for(FexSummary fexSummary : fexList) {
                com.pelvanix.model.cisco.n5k.N5KEntity vendorObject = coreObj.getVendorObject();

                // The FEX guid is built from the fex number and the chassis serial only.
                String fexGuid = VMwareModelUtils.getObjectGuid(fexSummary.getFexNumber()+"", fexSummary.getChasSer());
                logger.info("Found fex {} in switch {}", fexGuid, n5kReference.getModelKey());
                CiscoN2KDevice n2KDevice =
                        ( CiscoN2KDevice) sessionUtils.getOrCreateObject(
                                customerId, fexGuid, ObjectType.CISCO_N2K_DEVICE,
                                BaseCoreEntity.PropertyName._canonical.name());

                n2KDevice.setVendorId(fexSummary.getFexNumber()+"");
                n2KDevice.setModel(fexSummary.getFexModel());
                n2KDevice.setSerial(fexSummary.getFexSer());
                n2KDevice.setChassisNumber(fexSummary.getChasSer());
                n2KDevice.setVendor(VendorType.getNormalizedVendorName(fexSummary.getChasVendor()));

                // A device with no manager gets this one as primary; a different manager, with the
                // guid compared case-insensitively, is added as associated; the same manager
                // changes nothing.
                if (n2KDevice.getManager() == null) {
                    updateManagerRef(n2KDevice, vendorObject.getManagerId(), customerId, ObjectType.L3SWITCH_MANAGER);
                } else if (!n2KDevice.getManager().getObjectGuid().equalsIgnoreCase(vendorObject.getManagerId())) {
                    // device already has another manager, record this one as an associated manager
                    updateAssociatedManagerRef(n2KDevice, vendorObject.getManagerId(), customerId, ObjectType.L3SWITCH_MANAGER);
                }

                n2KDevice.setName(fexSummary.getFexDescr());

                n2KDevice.setAssetIdentifier(n2KDevice.getName());
                n2KDevice.setFexNumber(fexSummary.getFexNumber());

                n2KDevice.addUplinkSwitch(n5kReference);

                //add details in inventory store
                session.store(
                        customerId,
                        BaseCoreEntity.PropertyName._canonical.name(),
                        n2KDevice,
                        debugContext);

                n2kRefs.add(Reference.createRef(n2KDevice.getModelKey(), n2KDevice.getObjectGuid(),
                        BaseCoreEntity.PropertyName._canonical.name(), n2KDevice.getName()));

            }
            // The new set replaces the old one rather than merging with it, so FEXes missing from
            // this output are unlinked from the switch here.
            n5KDevice.setN2kDevices(n2kRefs);
            session.store(
                    customerId,
                    BaseCoreEntity.PropertyName._canonical.name(),
                    n5KDevice,
                    debugContext);

            try {
                // References are compared by their model key strings, so old and new entries match
                // on key alone.
                Set<String> oldModelKeys = oldN2kRefs.stream().map(modelKey -> modelKey.getModelKey().getKey()).collect(Collectors.toSet());
                Set<String> currentModelKeys =
                        n5KDevice.getN2kDevices().stream().map(modelKey -> modelKey.getModelKey().getKey()).collect(Collectors.toSet());
                // Keys in the old set but not the new one are the N2Ks that this switch no longer
                // reports.
                Set<String> keys = Sets.difference(oldModelKeys, currentModelKeys);

                logger.info("oldModelKeys {}, currentModelKeys {}, difference {}", oldModelKeys, currentModelKeys, keys);

                Set<SelfDescribingMessageDO> sdms = new HashSet<>();
                // Each message is appended to the sdms field for the caller to deliver; nothing is
                // sent from here.
                for(String mk : keys) {
                    // message asking to remove this N5K's reference from the N2K device that is no longer attached
                    SelfDescribingMessageDO deleteN5KFromN2KSDM = generateN5KRemovalSDM(mk, n5kReference.getModelKey());
                    if (null != deleteN5KFromN2KSDM)
                        this.sdms.add(deleteN5KFromN2KSDM);
                }
            } catch (Exception e) {
                // A failure here is only logged, so devices and links already stored stay as they
                // are.
                logger.error("Exception in handling deletion logic", e);
            }
        } catch (Exception ex) {
            // Parse or store failures are logged with the content and not rethrown, so map() still
            // returns normally; N2Ks stored before the failure remain, and the switch's N2K set is
            // unchanged if the failure came before it was stored.
            logger.error("Failed to parse fex summary {}", content, ex);
        }
    }

    /**
     * Builds a removal message for one N2K: the payload is a serialized DeleteN5KRefFromN2K
     * holding both model keys, the hash key is the N2K key so messages for the same N2K share it,
     * and the customer id comes from the N5K model key.
     */
    public SelfDescribingMessageDO generateN5KRemovalSDM(String n2kMK, ModelKey n5kMK) {
        DeleteN5KRefFromN2K.Builder deleteRefBuilder = DeleteN5KRefFromN2K.newBuilder();
        deleteRefBuilder.setN2KModelKey(n2kMK);
        deleteRefBuilder.setN5KModelKey(n5kMK.toString());
        SelfDescribingMessageDO sdm =
                SelfDescribingMessageDO.newBuilder()
                        .setType("N2KN5KDeletionMessage")
                        .setSourceId(getClass().getSimpleName())
                        .setCustomerId(n5kMK.getCustomerId())
                        .setHashKey(n2kMK)
                        .setTimestamp(Clock.instance().getCurrentTimeMillis())
                        .addPayloads(deleteRefBuilder.build().toByteString())
                        .build();
        return sdm;
    }
}
