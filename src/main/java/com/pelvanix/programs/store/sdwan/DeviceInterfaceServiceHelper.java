/*
 * Turns a device/interface/service key into a stored denormalized device-interface-service object,
 * and on delete clears that object's denormalized data. parseDeviceInterfaceServiceData validates
 * the key and resolves the device IP, interface id, switch port model key, layer-3 domain and
 * service endpoint attributes into one immutable holder, which both create and delete start from.
 * Both paths derive the object's GUID from device IP, interface id and endpoint GUID, so a delete
 * reaches the object a create wrote. Every read and write is stamped with the session's init time.
 * Create also returns a new service endpoint message, but only when no denormalized endpoint
 * record is stored yet.
 */
package com.pelvanix.programs.store.sdwan;

import com.google.common.annotations.VisibleForTesting;
import com.pelvanix.common.utils.ByteUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.DeviceInterfaceServiceDO;
import com.pelvanix.model.denormalized.Range;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.SepSdmPayload;
import com.pelvanix.model.denormalized.ServiceEndpointDO;
import com.pelvanix.model.flow.base.DeviceInterfaceServiceKey;
import com.pelvanix.model.flow.base.ServiceKey;
import com.pelvanix.model.protobufs.IpAddress;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.Protocol;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.UserIpTags;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.flow.FlowStoreProgramUtils;
import com.pelvanix.programs.flow.ServiceEndpointHelper;
import com.pelvanix.programs.store.velocloud.VeloCloudUtils;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.flowstore.IpTagsHelper;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  DeviceInfSvc = Device, DeviceInterface, and Service
 */
class DeviceInterfaceServiceHelper {

    private final Logger logger = LoggerFactory.getLogger(getClass().getName());
    private final ServiceEndpointHelper srvcEpHelper = new ServiceEndpointHelper(logger);
    /**
     * Customer id that scopes every object id lookup, model key and tag check made by this helper.
     */
    private final int cid;
    private final ISession session;
    private final SessionUtils sessionUtils;
    private final IpTagsHelper ipTagsHelper;
    private final Layer3DomainHelper l3DomainHelper;
    private final ConfigStore configStore;
    private final EntityAssociationService.EntityMap entityMap;

    DeviceInterfaceServiceHelper(int cid, ISession session, Layer3DomainHelper l3DomainHelper,
                                 IpTagsHelper ipTagsHelper, ConfigStore configStore) {
        this.cid = cid;
        this.session = session;
        sessionUtils = new SessionUtils(session);
        // Association map read through the same session; parseDeviceInterfaceServiceData uses it
        // to find the switch port for a device IP and interface id.
        entityMap = new EntityAssociationService.EntityMap(session);
        this.l3DomainHelper = l3DomainHelper;
        this.ipTagsHelper = ipTagsHelper;
        this.configStore = configStore;
    }

    /**
     * Returns null when no switch port association exists or any object id cannot be obtained, and
     * throws IllegalArgumentException from parsing when the key lacks a required field. Otherwise
     * it writes the denormalized object if it changed. It returns a service endpoint message only
     * when that endpoint has no stored record.
     */
    final SelfDescribingMessageDO createDeviceInterfaceService(DeviceInterfaceServiceKey key, int numberOfPartitions) throws Exception {

        DeviceInterfaceServiceData deviceInfSvcData = parseDeviceInterfaceServiceData(key);
        if (deviceInfSvcData == null)  {
            logger.warn("deviceInfSvcData not found for key {}", key);
            return null;
        }
        // DeviceInfSvc object
        String devInfSvcGuid = GuidUtils.getDeviceInterfaceServiceGuid(deviceInfSvcData.deviceIp, deviceInfSvcData.infId, deviceInfSvcData.sepGuid);
        // The future yields the object id on the left, created if absent; the Boolean status on
        // the right is not used here.
        Pair<Long, Boolean> devInfSvcOid = (Pair<Long, Boolean>) configStore.getOrCreateObjectIdWithStatus(cid, devInfSvcGuid).get();
        if (devInfSvcOid == null || devInfSvcOid.getLeft() == null) {
            logger.error("Failed to get or create deviceInfSvc objectId for customerId: {} deviceInfSvcGuid: {}", cid, devInfSvcGuid);
            return null;
        }
        ModelKey deviceInfSvcMk = ModelKey.create(cid, ObjectType.DEVICE_INTERFACE_SERVICE.getNumber(), devInfSvcOid.getLeft());
        // device reference
        Pair<Long, Boolean> deviceOid = (Pair<Long, Boolean>) configStore.getOrCreateObjectIdWithStatus(cid, deviceInfSvcData.deviceGuid).get();
        if (deviceOid == null || deviceOid.getLeft() == null) {
            logger.error("Failed to get or create device objectId for customerId: {} deviceGuid: {}", cid, deviceInfSvcData.deviceGuid);
            return null;
        }
        // Device GUID was built from the device IP during parsing; if the session has no stored
        // name for the device, the reference falls back to the dotted IP string.
        ReferenceDO deviceRef = getReferenceDO(ModelKey.create(cid, ObjectType.CISCO_L3SWITCH_DEVICE.getNumber(), deviceOid.getLeft()), deviceInfSvcData.deviceIp);
        // device interface reference
        ReferenceDO infRef = getReferenceDO(deviceInfSvcData.switchPortMk, deviceInfSvcData.infId);
        // Service EndPoint Reference
        Pair<Long, Boolean> sepOid = (Pair<Long, Boolean>) configStore.getOrCreateObjectIdWithStatus(cid, deviceInfSvcData.sepGuid).get();
        if (sepOid == null || sepOid.getLeft() == null) {
            logger.error("Failed to get or create sep objectId for customerId: {} sepGuid: {}", cid, deviceInfSvcData.sepGuid);
            return null;
        }
        ModelKey sepMk = ModelKey.create(cid, ObjectType.SERVICE_ENDPOINT.getNumber(), sepOid.getLeft());
        // Endpoint reference is named with the derived IP-and-port name rather than a name read
        // from storage.
        ReferenceDO sepRef = ReferenceDO.newBuilder().setModelKey(sepMk.getKey()).setName(deviceInfSvcData.sepName).build();
        // DeviceInfSvc Object
        DeviceInterfaceServiceDO devInfSvcDO = DeviceInterfaceServiceDO.newBuilder()
                .setModelKey(deviceInfSvcMk.getKey())
                .setName(VeloCloudUtils.getDeviceInfSvcName(deviceInfSvcData.deviceIp, deviceInfSvcData.infId, deviceInfSvcData.sepName))
                .setDevice(deviceRef)
                .setDeviceInterface(infRef)
                .setServiceEndPoint(sepRef)
                .setPublicIp(deviceInfSvcData.isSepPublicIp)
                .build();

        // Store DeviceInfSvc
        DeviceInterfaceServiceDO existing = (DeviceInterfaceServiceDO) ConfigStoreUtils.retrieveDenormObjectAsync(configStore, deviceInfSvcMk,
                DeviceInterfaceServiceDO.newBuilder(), session.getSessionInitTime()).get();
        // Skips the write when the stored message equals the new one; a null existing never
        // equals, so a first create always writes. The name is rewritten only for a new object or
        // a changed name.
        if (!devInfSvcDO.equals(existing)) {
            boolean storeName = (existing == null) || !existing.getName().equals(devInfSvcDO.getName());
            ConfigStoreUtils.storeDenormObject(configStore, deviceInfSvcMk, devInfSvcDO,
                    BaseCoreEntity.PropertyName._denorm.name(), session.getSessionInitTime(), storeName);
        }
        // generate sep sdm
        ServiceEndpointDO existingSep = (ServiceEndpointDO) ConfigStoreUtils.retrieveDenormObjectAsync(configStore, sepMk,
                ServiceEndpointDO.newBuilder(), session.getSessionInitTime()).get();
        // A stored endpoint record means its message was already produced, so null is returned and
        // the caller adds nothing.
        return existingSep == null ? generateSepSdm(deviceInfSvcData, numberOfPartitions) : null;
    }

    /**
     * Never throws: every failure, including an invalid key, is logged and the call simply
     * returns.
     */
    final void deleteDeviceInterfaceService(DeviceInterfaceServiceKey key) {
        try {
            DeviceInterfaceServiceData deviceInfSvcData = parseDeviceInterfaceServiceData(key);
            if (deviceInfSvcData == null)  {
                logger.warn("deviceInfSvcData not found for key {}", key);
                return;
            }
            // DeviceInfSvc object
            String deviceInfSvcGuid = GuidUtils.getDeviceInterfaceServiceGuid(deviceInfSvcData.deviceIp, deviceInfSvcData.infId, deviceInfSvcData.sepGuid);
            // Looks the model key up instead of using getOrCreate, so deleting an unknown object
            // allocates no new id and just logs and returns.
            ModelKey deviceInfSvcMk = sessionUtils.getModelKey(cid, deviceInfSvcGuid, ObjectType.DEVICE_INTERFACE_SERVICE);
            if (deviceInfSvcMk == null) {
                logger.info("DeviceInfSvc model key not found for guid {} and customer {}", deviceInfSvcGuid, cid);
                return;
            }
            // clear the denorm data of the DeviceInfSvc
            ConfigStoreUtils.delete(cid, configStore, deviceInfSvcMk, BaseCoreEntity.PropertyName._denorm.name(), session.getSessionInitTime(), true);
        } catch (Exception e) {
            logger.error("Error in deleting device interface service for key {}", key, e);
        }
    }

    @SuppressWarnings("unchecked")
    private SelfDescribingMessageDO generateSepSdm(DeviceInterfaceServiceData deviceInfSvcData, int numberOfPartitions) throws Exception {

        // Repeats the endpoint id lookup from the create path; for an existing GUID it yields the
        // same id, so both messages carry one model key.
        Pair<Long, Boolean> oidAndStatus = (Pair<Long, Boolean>) configStore.getOrCreateObjectIdWithStatus(cid, deviceInfSvcData.sepGuid).get();
        if (oidAndStatus == null || oidAndStatus.getLeft() == null) {
            logger.error("Failed to get or create sep objectId for customerId: {} sepGuid: {}", cid, deviceInfSvcData.sepGuid);
            return null;
        }
        ModelKey sepMk = ModelKey.create(cid, ObjectType.SERVICE_ENDPOINT.getNumber(), oidAndStatus.getLeft());
        ReferenceDO sepRef = ReferenceDO.newBuilder().setModelKey(sepMk.getKey()).setName(deviceInfSvcData.sepName).build();

        String ipDomainName = l3DomainHelper.getIpDomainName(cid, session.getSessionInitTime(), deviceInfSvcData.sepDomainMk);
        // Domain name is set only when the helper returns a non-empty name; otherwise the
        // reference carries just the model key.
        ReferenceDO domainRef = NullOrEmpty.isFalse(ipDomainName) ? ReferenceDO.newBuilder().setModelKey(deviceInfSvcData.sepDomainMk.getKey()).setName(ipDomainName).build() :
                ReferenceDO.newBuilder().setModelKey(deviceInfSvcData.sepDomainMk.getKey()).build();

        // The IP-and-port name serves both as the endpoint name and as its single search tag.
        ServiceEndpointDO sepDO = ServiceEndpointDO.newBuilder().setModelKey(sepMk.getKey()).setName(sepRef.getName())
                .setIp(IpAddress.newBuilder().setIpAddress(deviceInfSvcData.sepIp).build())
                .setPort(deviceInfSvcData.sepPortRange).setProtocol(deviceInfSvcData.sepProtocol).setIpDomain(domainRef)
                .addSearchTags(sepRef.getName()).build();

        SepSdmPayload sdmPayload = SepSdmPayload.newBuilder().setSepDO(sepDO).setTs(session.getSessionInitTime()).build();

        // Bucket number is chosen by the endpoint helper from the IP, the port display text and
        // the partition count, and it selects the partition of the outgoing message.
        int n = srvcEpHelper.getBucketNumberForSep(deviceInfSvcData.sepIp, deviceInfSvcData.sepPortRange.getIanaPortDisplay(), numberOfPartitions);
        SelfDescribingMessageDO.Builder sepSdmBuilder = srvcEpHelper.generateSepSdmBuilder(cid, n, session.getSessionInitTime(), getClass().getSimpleName());
        // Holds exactly one payload, the serialized bytes of the endpoint payload stamped with the
        // session init time.
        sepSdmBuilder.addPayloads(sdmPayload.toByteString());
        return sepSdmBuilder.build();
    }

    /**
     * Returns null, not an exception, when the device interface has no switch port association;
     * only a structurally invalid key throws.
     */
    private DeviceInterfaceServiceData parseDeviceInterfaceServiceData(DeviceInterfaceServiceKey key) throws Exception {

        if (!validateKey(key)) {
            throw new IllegalArgumentException(String.format("Incorrect deviceInterfaceServiceKey %s for cid %s", key, cid));
        }
        String deviceIp = IpAddressUtils.intToIp(key.getDeviceIp());
        // Interface bytes are read as one int and rendered in decimal, so an interface whose bytes
        // decode to 12 yields "12".
        String infId = String.valueOf(ByteUtils.bytesToInt(key.getDeviceInterface()));
        String deviceGuid = CiscoUtils.getL3SwitchDeviceObjectGuid(deviceIp);
        // create entity map and get interface model key
        IdAssociationEntity switchPortIndexAssociationEntity = entityMap.get(cid, deviceIp, infId, ObjectType.SWITCH_PORT_INDEX_ASSOCIATION_ENTITY);
        if (switchPortIndexAssociationEntity == null || NullOrEmpty.isTrue(switchPortIndexAssociationEntity.getAssociatedEntities())) {
            return null;
        }
        // Only the first associated entity is used; when several exist, which one wins depends on
        // the collection's iteration order.
        ModelKey switchPortMk = ((Reference) switchPortIndexAssociationEntity.getAssociatedEntities().iterator().next()).getModelKey();
        // sep
        ServiceKey sep = key.getService();
        // The domain field is narrowed to a char before the unique-identity lookup, so only its
        // low 16 bits take part.
        ModelKey sepDomainMk = l3DomainHelper.getL3ForUniqueIdentity(cid, session.getSessionInitTime(), (char)sep.getIpDomain());
        String sepIp = IpAddressUtils.intToIp(sep.getIp());
        Protocol sepProtocol = sep.getProtocol();
        // The endpoint GUID combines IP, domain object id, the start/end port pair and protocol,
        // so the same IP on ports 443-443 and 443-444 gives two GUIDs.
        String sepGuid = GuidUtils.getServiceEpGuid(IpAddressUtils.intToIp(sep.getIp()), sepDomainMk.getObjectId(), Pair.of(sep.getDstPortStart(), sep.getDstPortEnd()), sepProtocol);
        Range sepPortRange = FlowStoreProgramUtils.getPort(sep.getDstPortStart(), sep.getDstPortEnd());
        boolean isSepPublicIp = isPublicIp(sep.getIp());
        String sepName = ServiceEndpointHelper.getName(sepIp, sepPortRange.getIanaPortDisplay());
        return new DeviceInterfaceServiceData(deviceIp, infId, deviceGuid, sepGuid, sepIp, isSepPublicIp, sepDomainMk, sepProtocol, sepPortRange, sepName, switchPortMk);
    }

    /**
     * All three key fields and all five service fields must be present; a default value alone does
     * not count as present.
     */
    private boolean validateKey(DeviceInterfaceServiceKey key) {

        if (null == key || !key.hasDeviceIp() || !key.hasDeviceInterface() || !key.hasService())
            return false;
        ServiceKey svcKey = key.getService();
        return svcKey.hasIp() && svcKey.hasDstPortStart() && svcKey.hasDstPortEnd() && svcKey.hasIpDomain() && svcKey.hasProtocol();
    }

    @VisibleForTesting
    boolean isPublicIp(int ip) {
        try {
            if (ipTagsHelper.isTagSetOnIp(cid, ip, UserIpTags.Tag.INTERNET))
                return true;
            if (ipTagsHelper.isTagSetOnIp(cid, ip, UserIpTags.Tag.NON_INTERNET))
                return false;
            return IpAddressUtils.isInternetIPAddress(IpAddressUtils.intToIp(ip));
        } catch (Exception ex) {
            logger.error("Error while checking sep IP: {} is public or not for cid: {}", ip, cid, ex);
            return false;
        }
    }

    /**
     * Immutable result of parsing one key, shared by the create and delete paths.
     */
    private static final class DeviceInterfaceServiceData {

        private final String deviceGuid;
        private final String sepGuid;
        private final String deviceIp;
        private final String infId;
        private final String sepIp;
        private final String sepName;
        private final ModelKey sepDomainMk;
        private final boolean isSepPublicIp;
        private final Protocol sepProtocol;
        private final Range sepPortRange;
        private final ModelKey switchPortMk;

        private DeviceInterfaceServiceData(String deviceIp, String infId, String deviceGuid, String sepGuid, String sepIp, boolean isSepPublicIp,
                                          ModelKey sepDomainMk, Protocol sepProtocol, Range sepPortRange, String sepName, ModelKey switchPortMk) {
            this.deviceIp = deviceIp;
            this.infId = infId;
            this.deviceGuid = deviceGuid;
            this.sepGuid = sepGuid;
            this.sepIp = sepIp;
            this.isSepPublicIp = isSepPublicIp;
            this.sepDomainMk = sepDomainMk;
            this.sepProtocol = sepProtocol;
            this.sepPortRange = sepPortRange;
            this.sepName = sepName;
            this.switchPortMk = switchPortMk;
        }
    }

    /**
     * Name precedence is the session's stored _name, then defaultName, else no name; it blocks on
     * the session retrieve future.
     */
    private ReferenceDO getReferenceDO(ModelKey mk, String defaultName) throws Exception {

        ReferenceDO.Builder refDO = ReferenceDO.newBuilder().setModelKey(mk.getKey());
        String name = (String) session.retrieve(mk, BaseCoreEntity.PropertyName._name.name()).get();
        if (NullOrEmpty.isFalse(name)) {
            refDO.setName(name);
        } else if (NullOrEmpty.isFalse(defaultName)) {
            refDO.setName(defaultName);
        }
        return refDO.build();
    }
}
