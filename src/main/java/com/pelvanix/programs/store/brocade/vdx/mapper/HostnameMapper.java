/*
 * Fills a switch device from JSON text. The text is read into a map, and the entries whose keys
 * contain "Unit Name" or "Chassis Name" set the hostname, name, asset identifier and model. The
 * device's vendor type and subtype are then set as well. Hostname extraction is done entirely in
 * setDeviceInfo, and getHostname throws on any call.
 */
package com.pelvanix.programs.store.brocade.vdx.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.common.switchentity.mapper.AbstractHostnameMapper;
import com.pelvanix.storage.session.ISession;

import java.util.Map;

public class HostnameMapper extends AbstractHostnameMapper {

  private static final String HOSTNAME = "hostname";

  public HostnameMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId,
      ListeningExecutorService executor) {
    super(coreObj, session, customerId, executor);
  }

  @Override
  protected void setDeviceInfo(CiscoL3SwitchDevice device, String content) {
    try {
      // Keys are matched by substring, not by equality. If several keys match, they are handled in
      // the map's iteration order and the last one wins.
      Map<String, Object> info = CommonUtils.jsonObjectToHashMap(content);
      logger.info("Mapping device info from content {}", content);
      for (Map.Entry<String, Object> entry : info.entrySet()) {
        if (entry.getKey().contains("Unit Name")) {
          String hostname = String.valueOf(entry.getValue());
          // Only the first line of the value is used, split on the platform line separator and
          // trimmed. The same text becomes the name, the hostname and the asset identifier.
          hostname = hostname.split(System.getProperty("line.separator"))[0].trim();
          device.setName(hostname);
          device.setHostname(hostname);
          device.setAssetIdentifier(device.getName());
          logger.info("Setting hostname as {}", hostname);
        } else if (entry.getKey().contains("Chassis Name")) {
          String modelName = String.valueOf(entry.getValue());
          modelName = modelName.split(System.getProperty("line.separator"))[0].trim();
          // The "BR-" prefix is dropped from the model, so "BR-X1" becomes "X1".
          if (modelName.startsWith("BR-")) {
            modelName = modelName.replaceFirst("BR-", "");
          }
          device.setModel(modelName);
          logger.info("Setting modelName as {}", modelName);
        }
      }
      // Vendor type and subtype are set even when neither key is present in the map.
      device.setVendorType(VendorType.brocade);
      device.setObjectSubTypesEnum(new ObjectType[] {getDeviceSubType()});
    } catch (Exception e) {
      String msg =
          String.format("Error processing hostname and device info for Brocade Switch %s", content);
      logger.error(msg);
      // Runtime exceptions are rethrown unchanged. Checked exceptions are wrapped in a
      // RuntimeException that carries the full content in its message.
      Throwables.propagateIfInstanceOf(e, RuntimeException.class);
      throw new RuntimeException(msg, e);
    }
  }

  @Override
  protected String getHostname(String content) {
    // Always throws, because the hostname is taken inside setDeviceInfo instead.
    throw new UnsupportedOperationException(
        "This method should not be called as we have overriden setDeviceInfo method " +
            " which called this method in the base class ");
  }

  @Override
  protected ObjectType getDeviceSubType() {
    return ObjectType.BROCADE_SWITCH;
  }
}
