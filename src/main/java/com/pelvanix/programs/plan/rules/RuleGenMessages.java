/*
 * Holds the lines of text that rule generation writes to its output files, in one list per output
 * category. Each MessageType constant pairs a file name with an optional CSV header and a format
 * string. The constructor creates a synchronized list for every constant and puts the header first
 * when there is one. Callers get a list through getMessageList and append their own lines to it.
 */
package com.pelvanix.programs.plan.rules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuleGenMessages {

   private static final String SECURITY_GROUP_MESSAGE_HEADER = "NSX_MANAGER,SECURITY_GROUP_NAME,MEMBERS";
   private static final String IPSET_MESSAGE_HEADER = "NSX_MANAGER,IPSET_NAME,MEMBERS";
   private static final String SECURITY_TAG_MESSAGE_HEADER = "NSX_MANAGER,SECURITY_TAG_NAME";
   /**
    * This is the only header with a REMARK column, giving three columns to match the three
    * placeholders of UNIVERSAL_SECURITY_TAG_MESSAGE.
    */
   private static final String UNIVERSAL_SECURITY_TAG_MESSAGE_HEADER = "NSX_MANAGER,SECURITY_TAG_NAME, REMARK";
   private static final String SUGGESTED_RULE_MESSAGE_HEADER = "SOURCE,DESTINATION,PROTOCOLS,PORTS";
   /**
    * Has six columns, which matches the six placeholders in the SUGGESTED_P2P_RULES format.
    */
   private static final String SUGGESTED_P2P_RULE_MESSAGE_HEADER = "SOURCE,ALL_IPs,DESTINATION,ALL_IPs,PROTOCOLS,PORTS";
   private static final String SERVICE_MESSAGE_HEADER = "NSX_MANAGER,SERVICE_NAME";
   private static final String RULES_MESSAGE_HEADER = "NSX_MANAGER,RULE_NAME";
   private static final String CONTAINER_RULES_MESSAGE_HEADER = "CLUSTER,RULE_NAME";
   private static final String VM_TAG_MAPPING_HEADER = "VM-NAME,VM-VENDOR-ID,SECURITY-TAG,VC-MANAGER";
   private static final String UNIVERSAL_SG_SECTAG_MAPPING_HEADER = "SG-NAME,SECURITY-TAG";
   private static final String UNIVERSAL_SG_IPSET_MAPPING_HEADER = "SG-NAME,IPSET";
   private static final String CONTAINER_SERVICE_LABELS_MESSAGE_HEADER = "CLUSTER,NAMESPACE,SERVICE,LABEL";
   private static final String CONTAINER_NAMESPACE_LABELS_MESSAGE_HEADER = "CLUSTER,NAMESPACE,LABEL";
   /**
    * Same column text as SUGGESTED_RULE_MESSAGE_HEADER, so container and virtual suggested-rule
    * files share one layout.
    */
   private static final String CONTAINER_SUGGESTED_RULE_MESSAGE_HEADER = "SOURCE,DESTINATION,PROTOCOLS,PORTS";
   private static final String CONTAINER_OTHERS_IP_LABELS_MESSAGE_HEADER = "OTHERS,IPADDRESS";

   /**
    * The format of each constant has one %s for each header column. For example, VM_TAG_MAPPING
    * has a four-column header and "%s,%s,%s,%s".
    */
   public enum MessageType {
      VM_TAG_MAPPING("vm-securitytag-mapping.csv", VM_TAG_MAPPING_HEADER, "%s,%s,%s,%s"),
      RULES_MESSAGE("exported-rules.csv", RULES_MESSAGE_HEADER, "%s,%s"),
      CONTAINER_RULES_MESSAGE("exported-network-policy-rule-names.csv", CONTAINER_RULES_MESSAGE_HEADER, "%s,%s"),
      SERVICE_MESSAGE("exported-services.csv", SERVICE_MESSAGE_HEADER, "%s,%s"),
      UNIVERSAL_SERVICE_MESSAGE("u-exported-services.csv", SERVICE_MESSAGE_HEADER, "%s,%s"),
      SECURITY_GROUP_MESSAGE("exported-security-group.csv", SECURITY_GROUP_MESSAGE_HEADER, "%s,%s,%s"),
      SECURITY_TAG_MESSAGE("exported-security-tag.csv", SECURITY_TAG_MESSAGE_HEADER, "%s,%s"),
      IPSET_MESSAGE("exported-ipset.csv", IPSET_MESSAGE_HEADER, "%s,%s,%s"),
      SUGGESTED_RULES("suggested-virtual-rules.csv", SUGGESTED_RULE_MESSAGE_HEADER, "%s,%s,%s,%s"),
      CONTAINER_SUGGESTED_RULES("recommended-network-policy.csv", CONTAINER_SUGGESTED_RULE_MESSAGE_HEADER, "%s,%s,%s,%s"),
      SUGGESTED_P2P_RULES("suggested-physical-to-physical-rules.csv", SUGGESTED_P2P_RULE_MESSAGE_HEADER, "%s,%s,%s,%s,%s,%s"),
      CONTAINER_SERVICE_LABELS_MESSAGE("recommended-service-labels-to-add.csv",CONTAINER_SERVICE_LABELS_MESSAGE_HEADER, "%s,%s,%s,%s"),
      CONTAINER_NAMESPACE_LABELS_MESSAGE("recommended-namespace-labels-to-add.csv",CONTAINER_NAMESPACE_LABELS_MESSAGE_HEADER, "%s,%s,%s"),
      CONTAINER_OTHERS_IP_LABELS_MESSAGE("network-policy-others-ipaddress.csv",CONTAINER_OTHERS_IP_LABELS_MESSAGE_HEADER, "%s,%s"),
		/**
		 * The universal constants reuse the headers and formats of their non-universal
		 * counterparts and differ only in the "u-" file name prefix.
		 */
		UNIVERSAL_VM_TAG_MAPPING("u-vm-securitytag-mapping.csv", VM_TAG_MAPPING_HEADER, "%s,%s,%s,%s"),
		UNIVERSAL_SECURITY_GROUP_MESSAGE("u-exported-security-group.csv", SECURITY_GROUP_MESSAGE_HEADER, "%s,%s,%s"),
		UNIVERSAL_SECURITY_TAG_MESSAGE("u-exported-security-tag.csv", UNIVERSAL_SECURITY_TAG_MESSAGE_HEADER, "%s,%s,%s"),
		UNIVERSAL_IPSET_MESSAGE("u-exported-ipset.csv", IPSET_MESSAGE_HEADER, "%s,%s,%s"),
		UNIVERSAL_RULES_MESSAGE("u-exported-rules.csv", RULES_MESSAGE_HEADER, "%s,%s"),
		UNIVERSAL_SG_TAG_MAPPING_MESSAGE("u-sg-securitytag-mapping.csv", UNIVERSAL_SG_SECTAG_MAPPING_HEADER,"%s,%s"),
		UNIVERSAL_SG_IPSET_MAPPING_MESSAGE("u-sg-ipset-mapping.csv", UNIVERSAL_SG_IPSET_MAPPING_HEADER,"%s,%s"),
      /**
       * The log types have a null header and a null format. Their lists start empty, and
       * getMessageFormat returns null for them, so they cannot be used as a format string.
       */
      CONTAINER_MESSAGE_LOG("network-policy-rule-generation.log", null, null),
      MESSAGE_LOG("rule-generation.log", null, null),
      UNIVERSAL_MESSAGE_LOG("u-rule-generation.log", null, null);
      private String fileName;
      private String messageHeader;
      private String messageFormat;

      private MessageType(String fileName, String messageHeader, String messageFormat){
         this.fileName = fileName;
         this.messageHeader = messageHeader;
         this.messageFormat = messageFormat;
      }
      public String getMessageHeader() {
         return this.messageHeader;
      }

      public String getMessageFormat() {
         return this.messageFormat;
      }

      public String getFileName() {
         return this.fileName;
      }
   }

   /**
    * Filled only in the constructor and only read afterwards. It ends up with exactly one list for
    * every MessageType constant.
    */
   private final Map<MessageType, List<String>> MESSAGE_TYPE_LIST_MAP = new HashMap<>();

   public RuleGenMessages() {
      Arrays.stream(MessageType.values()).forEach(messageType -> {
         // The synchronized wrapper lets several threads add to the same list. Code that iterates
         // over the list must still synchronize on the list itself.
         final List<String> messageList = Collections.synchronizedList(new ArrayList<>());
         final String messageHeader =  messageType.getMessageHeader();
         // Adding the header first makes it line one of the file's content. Types with a null
         // header get no header entry.
         if (messageHeader != null) messageList.add(messageHeader);
         MESSAGE_TYPE_LIST_MAP.put(messageType, messageList);
      });
   }

   /**
    * Returns the stored list itself, so a caller's additions are seen by every other caller. The
    * result is non-null for any enum constant, and null when messageType is null.
    */
   public List<String> getMessageList(MessageType messageType) {
      return this.MESSAGE_TYPE_LIST_MAP.get(messageType);
   }
}
