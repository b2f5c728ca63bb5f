package com.pelvanix.model.mapper.converter;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vrni.datasource.core.CiscoSwitchType;
import com.pelvanix.model.vrni.datasource.core.SwitchDataSource;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.session.IReadSession;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The WAN routers of a customer and the data sources they are collected from, as of a read
 * session. A WAN router is a Cisco ASR/ISR router added as a generic switch data source: the
 * data source's guid is "GENERICSWITCH_CISCOASRISR_" followed by the manager id of the router's
 * objects, and the router is the Cisco L3 switch device whose manager is that manager (by host
 * name). The data source holds the router's site and region.
 */
public class WanDataSourceUtils {

    /** Guid prefix of the WAN router data sources, as the generic switch programs build it. */
    public static final String WAN_DATA_SOURCE_GUID_PREFIX =
            SupportedDataSourceEnum.GENERICSWITCH.name() + "_" + CiscoSwitchType.CISCOASRISR.name() + "_";

    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();

    private final int customerId;
    private final IReadSession session;
    private final DataModel dataModel;

    public WanDataSourceUtils(int customerId, IReadSession session, DataModel dataModel) {
        this.customerId = customerId;
        this.session = session;
        this.dataModel = dataModel;
    }

    public int getCustomerId() {
        return customerId;
    }

    public IReadSession getSession() {
        return session;
    }

    /** @return the model keys of the customer's WAN router data sources */
    public Set<ModelKey> getWanRouterDataSources() throws Exception {
        Set<ModelKey> dataSources = new LinkedHashSet<>();
        for (ModelKey mk : session.getAllModelKeys(customerId, ObjectType.CISCO_SWITCH_DATA_SOURCE, CANONICAL).get()) {
            IEntity dataSource = session.get(mk, CANONICAL).get();
            if (dataSource != null && getManagerHost(dataSource) != null) {
                dataSources.add(mk);
            }
        }
        return dataSources;
    }

    /** @return the router the WAN data source is collected from, or null when it is not stored */
    public Reference getDeviceRefForDataSource(ModelKey dataSourceMk) throws Exception {
        IEntity dataSource = session.get(dataSourceMk, CANONICAL).get();
        String managerHost = dataSource == null ? null : getManagerHost(dataSource);
        if (managerHost == null) {
            return null;
        }
        for (ModelKey deviceMk : session.getAllModelKeys(customerId, ObjectType.CISCO_L3SWITCH_DEVICE, CANONICAL).get()) {
            CiscoL3SwitchDevice device = session.<CiscoL3SwitchDevice>get(deviceMk, CANONICAL).get();
            if (device != null && managerHost.equals(getManagerGuid(device))) {
                return Reference.createRef(deviceMk, device.getObjectGuid(), CANONICAL, device.getName());
            }
        }
        return null;
    }

    /** @return the site of the WAN router, or null when no WAN data source is stored for it */
    public String getSiteForWanDevice(ModelKey deviceMk) throws Exception {
        SwitchDataSource dataSource = getDataSourceForDevice(deviceMk);
        return dataSource == null ? null : dataSource.getSite();
    }

    /** @return the hardware model of the WAN router, or null when it is not stored or not known */
    public String getWanDeviceModel(ModelKey deviceMk) throws Exception {
        CiscoL3SwitchDevice device = session.<CiscoL3SwitchDevice>get(deviceMk, CANONICAL).get();
        return device == null ? null : device.getModel();
    }

    /**
     * @param routers model keys of WAN routers
     * @return the region of the first of the routers whose data source places it at the site, or
     * null when none does
     */
    public String getRegionForSiteRouters(String site, Set<String> routers) throws Exception {
        for (String router : routers) {
            SwitchDataSource dataSource = getDataSourceForDevice(new ModelKey(router));
            if (dataSource != null && site != null && site.equals(dataSource.getSite())) {
                return dataSource.getRegion();
            }
        }
        return null;
    }

    private SwitchDataSource getDataSourceForDevice(ModelKey deviceMk) throws Exception {
        CiscoL3SwitchDevice device = session.<CiscoL3SwitchDevice>get(deviceMk, CANONICAL).get();
        String deviceManager = device == null ? null : getManagerGuid(device);
        if (deviceManager == null) {
            return null;
        }
        for (ModelKey dataSourceMk : getWanRouterDataSources()) {
            IEntity dataSource = session.get(dataSourceMk, CANONICAL).get();
            if (dataSource instanceof SwitchDataSource && deviceManager.equals(getManagerHost(dataSource))) {
                return (SwitchDataSource) dataSource;
            }
        }
        return null;
    }

    /** @return the host name of the manager a WAN data source names, null for other data sources */
    private static String getManagerHost(IEntity dataSource) {
        String guid = dataSource.getObjectGuid();
        if (guid == null || !guid.startsWith(WAN_DATA_SOURCE_GUID_PREFIX)) {
            return null;
        }
        return CommonUtils.extractHostname(guid.substring(WAN_DATA_SOURCE_GUID_PREFIX.length()));
    }

    private static String getManagerGuid(CiscoL3SwitchDevice device) {
        return device.getManager() == null ? null : device.getManager().getObjectGuid();
    }
}
