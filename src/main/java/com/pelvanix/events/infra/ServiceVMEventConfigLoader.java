/*
 * Loads the service VM event rules from a protobuf text-format config and caches them as a map
 * keyed by each rule's role object type. The config is read from the file named by a system
 * property if one is set, otherwise from the classpath resource of the same name. The cached map
 * is returned once it passes the NullOrEmpty check.
 */
package com.pelvanix.events.infra;

import com.google.common.collect.Maps;
import com.google.protobuf.TextFormat;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.events.ServiceVMEventRule;
import com.pelvanix.events.ServiceVMEventRules;
import com.pelvanix.model.protobufs.ObjectType;

import java.io.IOException;
import java.util.Map;

public class ServiceVMEventConfigLoader {

  /**
   * Used both as the system property key and as the classpath resource name.
   */
  private static final String SERVICE_VM_EVENT_RULES_FILE = "service-vm-event-rules.txt";
  /**
   * Volatile, so a map built by one thread is visible to other callers.
   */
  private static volatile Map<ObjectType, ServiceVMEventRule> rulesMap;

  /**
   * Returns service vm event rules mapped by their role object type
   *
   * @return  service vm event rules mapped by their role object type
   */
  public static Map<ObjectType, ServiceVMEventRule> getRulesMap() {

    if (NullOrEmpty.isFalse(rulesMap)) {
      return rulesMap;
    }

    String rulesConfig;

    try {
      // A blank default means the bundled resource is used unless the property names a file.
      String confFile = System.getProperty(SERVICE_VM_EVENT_RULES_FILE, "");
      if (!NullOrEmpty.isTrue(confFile, true)) {
        rulesConfig = CommonUtils.readFile(confFile);
      } else {
        // new String(bytes) decodes with the platform default charset.
        rulesConfig = new String(CommonUtils.loadResource(SERVICE_VM_EVENT_RULES_FILE));
      }
    } catch (IOException ex) {
      throw new RuntimeException("Unable to read configuration for service vm event rules ", ex);
    }

    ServiceVMEventRules.Builder builder = ServiceVMEventRules.newBuilder();

    try {
      // Read and parse failures are wrapped as unchecked RuntimeExceptions, so a bad config fails
      // the caller rather than yielding an empty map.
      TextFormat.merge(rulesConfig, builder);
    } catch (TextFormat.ParseException e) {
      throw new RuntimeException("Unable to parse service vm event rules configuration", e);
    }

    ServiceVMEventRules rules = builder.build();
    Map<ObjectType, ServiceVMEventRule> map = Maps.newHashMap();
    for (ServiceVMEventRule serviceVMEventRule : rules.getServiceVMEventRuleList()) {
      // If two rules share a role object type, the later one in the file replaces the earlier.
      map.put(serviceVMEventRule.getRoleObjectType(), serviceVMEventRule);
    }

    // The map is published only after it is fully built.
    rulesMap = map;
    return map;
  }
}
