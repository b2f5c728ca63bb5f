/*
 * Parses the text of an interface status listing into one info holder per port and passes each
 * holder to processSwitchPort as a switch port. map() reads the vendor object's entity data and
 * returns early when it is empty. It then parses the data with processEthernetInterfaceContent and
 * rejects any entry that looks like a routed interface. Parsing runs two text-processor rules over
 * every line, and they share a small flag map. One rule watches header and blank lines to turn the
 * expected table layout on or off; the other turns data lines into holders, reading columns
 * counted from the end of the line.
 */
package com.pelvanix.programs.store.dell.powerconnect.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.cisco.catalyst4500.core.EthernetInterfaceInfoHolder;
import com.pelvanix.model.cisco.core.CiscoL3SwitchEntityData;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.DuplexType;
import com.pelvanix.model.core.IfSpeedStatus;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.programs.store.common.switchentity.mapper.AbstractEthernetInterfaceMapper;
import com.pelvanix.programs.store.common.switchentity.mapper.MapperUtils;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EthernetInterfaceMapper extends AbstractEthernetInterfaceMapper {

    public EthernetInterfaceMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId, ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }

   @Override
   public void map() {
       logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}", coreObj.getObjectGuid(), 
               coreObj.getEntityType(), 
               ((CiscoL3SwitchEntityData) coreObj.getDataObject()).getVendorId(),
               coreObj.getVendorObject().getEntityType());

       final String content = coreObj.getVendorObject().getEntityData();
       // isEmpty comes from the superclass; when it reports the content empty, nothing is parsed
       // or mapped.
       if (isEmpty(content, coreObj.getVendorObject().getEntityType(), coreObj.getVendorObject().getEntityId())) return;

       try {

           List<EthernetInterfaceInfoHolder> ethernetInterfaceInfoHolders = processEthernetInterfaceContent(content);

           for (EthernetInterfaceInfoHolder ethIntfInfoHolder : ethernetInterfaceInfoHolders) {

               String entityId = ethIntfInfoHolder.entityId;

               // An entry with IP addresses on an Ethernet interface that is neither a channel
               // sub-interface nor a management port counts as routed, which the exception message
               // says this switch does not support. The whole mapping stops at that entry; it is
               // not skipped.
               if (NullOrEmpty.isFalse(ethIntfInfoHolder.ipAddresses) && CiscoUtils.isEthernetInterface(entityId) && !CiscoUtils.isCiscoEthChannelSubInterface(entityId) && !isManagementInterface(entityId)) {
                   logger.info("Interface {} is a RoutedInterface", entityId);
                   throw new IllegalArgumentException("Dell PCM8024 switches do not have routed interfaces");
               } else {
                   logger.info("Interface {} is a SwitchPort", entityId);
                   // Every other entry is handled as a switch port, with null passed as the second
                   // argument.
                   processSwitchPort(ethIntfInfoHolder, null);
               }
           }
       } catch (Exception e) {
           // RuntimeExceptions are rethrown unchanged, including the routed-interface
           // IllegalArgumentException and any parse failure. Only checked exceptions reach the
           // wrapping below, which names the vendor and canonical types in its message.
           Throwables.propagateIfInstanceOf(e, RuntimeException.class);
           String msg = String.format("Error in mapping vendor type [%s] canonical type [%s]", coreObj.getVendorObject().getEntityType(), SwitchPort.ENTITY_TYPE);
           logger.error(msg);
           throw new RuntimeException(msg, e);
       }
   }


    @Override
    protected EthernetInterfaceInfoHolder processContent(String content) {
        // map() is overridden and parses through processEthernetInterfaceContent instead, so it
        // does not call this; any direct call fails.
        throw new UnsupportedOperationException("This method shoud not get called as we have overriden the map method of the super class");
    }

    /**
     * This method will process contents which have the following two line formats
     *
     * Port               Name               Duplex  Speed Neg     MTU   Admin
     * ----               ----               ------  ----- ---     ---   -----
     * Gi1/1              MEP                Full    1000  Auto    1500  Up
     * Gi1/3                                 N/A     Auto  N/A     1500  Down
     * Te1/1              NEW_TO_ME_PC_GLOBAL Full   Unknown Auto  1500  Up
     *
     * Port      Type     MTU    Admin
     * ----      ----     ---    -----
     * Gi1/7     Regular  9216   Up
     * Gi2/1     Regular  9216   Up
     * Gi2/2     Regular  9216   Up
     * Po1       Regular  9216   Up
     */
    protected List<EthernetInterfaceInfoHolder> processEthernetInterfaceContent(final String content) {

        final List<EthernetInterfaceInfoHolder> retVal = new ArrayList<EthernetInterfaceInfoHolder>();
        // The flags live in a map because anonymous Action classes can capture only effectively
        // final locals; the map reference stays fixed while its entries change from line to line.
        // lineType1 marks the seven-column layout as active and lineType2 the four-column one.
        // Both start false, so any text before the first header is ignored.
        final Map<String,Boolean> expectedLineTypes = new HashMap<String,Boolean>();
        expectedLineTypes.put("lineType1", false);
        expectedLineTypes.put("lineType2", false);

        // Both rules use the pattern .* and so see every line. The first turns data lines into
        // holders, and the second updates the layout flags from header and blank lines.
        TextProcessor tp = new TextProcessorBuilder().

                rule(new TextProcessorBuilder.Rule().
                        pattern(".*").
                        action(new Action() {
                            @Override
                            public void execute(String[] FIELDS, String LINE, /*read-only*/int LINE_NUM) {

                                // Blank lines carry no data for this rule; the second rule uses
                                // them to end a table.
                                if (NullOrEmpty.isTrue(LINE)) return;

                                boolean lineType1Expected = expectedLineTypes.get("lineType1");
                                boolean lineType2Expected = expectedLineTypes.get("lineType2");

                                // Lines are ignored when no header has been seen yet, or after a
                                // blank line has reset the flags.
                                if (!lineType1Expected && !lineType2Expected) return;

                                // A lone State word and dashed separator rows under a header are
                                // skipped rather than parsed as data.
                                if (FIELDS.length == 1 && "State".equalsIgnoreCase(FIELDS[0])) return;
                                if (MapperUtils.isSeparatorLine(LINE)) return;

                                // When both flags are true, the seven-column bounds apply. Six to
                                // eight fields are allowed because the Name column may be blank or
                                // hold one space. For example, Gi1/3 N/A Auto N/A 1500 Down splits
                                // into six fields. A malformed line is logged and dropped without
                                // stopping the parse.
                                if (lineType1Expected && (FIELDS.length < 6 || FIELDS.length > 8)) {
                                    logger.error("Expecting a line of lineType1. Got Invalid input {}", LINE);
                                    return;
                                } else if (lineType2Expected && FIELDS.length < 3) {
                                    logger.error("Expecting a line of lineType2. Got Invalid input {}", LINE);
                                    return;
                                }

                                // Get hold of the info holder object. Set the name and duplex fields. Add it to retVal
                                int length = FIELDS.length;
                                EthernetInterfaceInfoHolder ethIntfInfoHolder = new EthernetInterfaceInfoHolder();
                                ethIntfInfoHolder.name = FIELDS[0]; // interface name in the first field

                                // Check the Admin status
                                if (FIELDS[length-1].toLowerCase().startsWith("up")) {
                                    ethIntfInfoHolder.administrativeStatus = AdministrativeStatus.UP;
                                    ethIntfInfoHolder.operationalStatus = OperationalStatus.UP;
                                } else {
                                    ethIntfInfoHolder.administrativeStatus = AdministrativeStatus.DOWN;
                                    ethIntfInfoHolder.operationalStatus = OperationalStatus.DOWN;
                                }

                                // A non-numeric value here makes parseInt throw
                                // NumberFormatException.
                                ethIntfInfoHolder.mtu = Integer.parseInt(FIELDS[length-2]); // MTU is expected to exist in the second last field

                                // If line type 1 was detected, get the speed and duplex mode
                                if (lineType1Expected) {
                                    // "Unknown" or "Auto" leaves ifSpeed and its status unset. Any
                                    // other value must parse as a long.
                                    if (!"unknown".equalsIgnoreCase(FIELDS[length-4]) && !"auto".equalsIgnoreCase(FIELDS[length-4])) {
                                        // Counting from the end keeps columns aligned whatever the
                                        // name length. For Gi1/1 MEP Full 1000 Auto 1500 Up, which
                                        // has seven fields, length-4 is index 3 and gives a speed
                                        // of 1000; a name containing one space adds a field but
                                        // leaves this offset unchanged.
                                        ethIntfInfoHolder.ifSpeed = Long.parseLong(FIELDS[length-4]);  // speed is expected to be in the fourth last field
                                        ethIntfInfoHolder.ifSpeedStatus = IfSpeedStatus.SET;
                                    }

                                    // N/A leaves duplex unset, as for the Gi1/3 row in the sample
                                    // above.
                                    if (!"N/A".equalsIgnoreCase(FIELDS[length-5])) {
                                        // For the Gi1/1 row, length-5 is index 2, so Full is
                                        // upper-cased to FULL for valueOf. A value with no
                                        // matching DuplexType constant makes valueOf throw
                                        // IllegalArgumentException.
                                        ethIntfInfoHolder.duplex = DuplexType.valueOf(FIELDS[length-5].toUpperCase()); // duplex is expected to be in the fifth last field
                                    }
                                }

                                ethIntfInfoHolder.entityId = FIELDS[0]; // fixed entity Id in the first field
                                ethIntfInfoHolder.vendorId = CiscoUtils.getEntityId(coreObj.getVendorObject().getEntityType(), FIELDS[0]); // concatenate entity type and the entity Id
                                String managerId = coreObj.getVendorObject().getManagerId();
                                // The GUID combines the vendor object's manager id, used as given,
                                // with the vendorId built above.
                                ethIntfInfoHolder.guid = CiscoUtils.getObjectGuid(managerId, ethIntfInfoHolder.vendorId);
                                ethIntfInfoHolder.isPortChannel = CiscoUtils.isCiscoPortChannelPort(FIELDS[0]); // mark port-channel interfaces
                                // Holders are appended in line order, which is also the order in
                                // which map() processes them.
                                retVal.add(ethIntfInfoHolder);
                            }
                        })).

                rule(new TextProcessorBuilder.Rule().
                        pattern(".*").
                        action(new Action() {
                            @Override
                            public void execute(String[] FIELDS, String LINE, /*read-only*/int LINE_NUM) {

                                // A blank line ends the current table, so later lines are ignored
                                // until another header appears.
                                if (NullOrEmpty.isTrue(LINE)) {
                                    expectedLineTypes.put("lineType1", false);
                                    expectedLineTypes.put("lineType2", false);
                                    return;
                                }

                                String[] lineType1HeaderFields = {"Port", "Name", "Duplex", "Speed", "Neg", "MTU", "Admin"};
                                String[] lineType1HeaderFieldsv2 = {"Port", "Description", "Duplex", "Speed", "Neg", "MTU", "Admin"};

                                // A header matches only with exactly these seven fields in this
                                // exact case. Either the Name or the Description variant turns on
                                // the seven-column layout. lineType2 is not cleared here, so both
                                // flags can end up true.
                                if (isHeaderLine(FIELDS, lineType1HeaderFields) || isHeaderLine(FIELDS, lineType1HeaderFieldsv2)) {
                                    expectedLineTypes.put("lineType1", true);
                                    return;
                                }

                                String[] lineType2HeaderFields = {"Port", "Type", "MTU", "Admin"};
                                String[] lineType2HeaderFieldsv2 = {"Port", "Description", "MTU", "Admin"};

                                // A four-column header turns the seven-column layout off and the
                                // four-column one on.
                                if (isHeaderLine(FIELDS, lineType2HeaderFields) || isHeaderLine(FIELDS, lineType2HeaderFieldsv2)) {
                                    expectedLineTypes.put("lineType1", false);
                                    expectedLineTypes.put("lineType2", true);
                                }
                            }
                        })).
                build();

        tp.process(new StringReader(content));

        return retVal;
    }

    private boolean isHeaderLine(String[] FIELDS, String[] expectedHeaderFields) {

        // Null fields or a different field count fail at once; otherwise each position must equal
        // its expected word exactly, case included.
        if (null == FIELDS || FIELDS.length != expectedHeaderFields.length) return false;

        for (int i = 0; i < expectedHeaderFields.length; i++) {
            if (!expectedHeaderFields[i].equals(FIELDS[i])) return false;
        }

        return true;
    }

    @Override
    protected boolean isManagementInterface(String interfaceName) {
        // map() calls this to keep management ports out of the routed-interface check.
        return CiscoUtils.isMgmtInterface(interfaceName);
    }
}
