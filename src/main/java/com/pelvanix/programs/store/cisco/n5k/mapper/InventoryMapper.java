/*
 * Reads the XML inventory output in an N5K vendor object's entity data, picks the chassis row and
 * copies its product id and serial number onto an already stored CiscoN5KDevice.
 * BlockProcessorUtil splits the text into one block per ROW_inv element, extractData pulls single
 * tag values from each block, and map() chooses the device subtype from the product id before
 * storing. Nothing is stored when no chassis row exists, the device is absent, or the product id
 * contains none of the checked substrings.
 */
package com.pelvanix.programs.store.cisco.n5k.mapper;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.BlockProcessorUtil;
import com.pelvanix.model.cisco.core.CiscoN5KDevice;
import com.pelvanix.model.cisco.n5k.core.N5KEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.storage.session.ISession;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class InventoryMapper extends CiscoN5KEntityMapper<N5KEntity> {

    public InventoryMapper(
            N5KEntity coreObj,
            ISession session,
            int customerId,
            ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }

    private List<String> processInvData(String fetchedData) throws InterruptedException {

        BlockProcessorUtil blockProcessorUtil = new BlockProcessorUtil();
        // Each call builds a new action with its own counter, so block numbering starts again from
        // 1 for every input; only the block texts are returned.
        Map<String, String> invMap = blockProcessorUtil.processBlockData(fetchedData, getRowProcessingRuleAction());

        return Lists.newArrayList(invMap.values());
    }

    /**
     * Splits the inventory output into blocks, one per ROW_inv element, numbered in order of appearance.
     */
    private BlockProcessorUtil.AbstractBlockProcessorAction getRowProcessingRuleAction() {
        // Held outside the anonymous class so that numbering continues across blocks; the first
        // block is named "1".
        final AtomicInteger count = new AtomicInteger();
        return new BlockProcessorUtil.AbstractBlockProcessorAction() {
            @Override
            protected Pattern getIgnoreRemainingBlockPattern() {
                return null;
            }

            @Override
            protected boolean isStartOfBlock(String[] fields, String line, int lineNum) {
                return line.contains("<ROW_inv>");
            }

            @Override
            protected boolean isEndOfBlock(String[] fields, String line, int lineNum) {
                return line.contains("</ROW_inv>");
            }

            @Override
            protected boolean canExistInvalidOutputAtStart() {
                return false;
            }

            @Override
            protected boolean canExistInvalidOutputAtEnd() {
                return false;
            }

            @Override
            protected void extractBlockName(String line, String[] fields) {
                blockDetails.blockNumber = String.valueOf(count.incrementAndGet());
            }
        };
    }

    /**
     * Returns the text between the first start tag and the first end tag, e.g.
     * extractData("<name>Chassis</name>", "name") starts at 0 + 6 and ends at 13, giving
     * "Chassis". A row without the end tag makes indexOf return -1, so substring throws
     * StringIndexOutOfBoundsException, which map() catches and logs.
     */
    private String extractData(String xmlNode, String tagString) {
        String startTag = String.format("<%s>", tagString);
        String endTag = String.format("</%s>", tagString);
        return xmlNode.substring(xmlNode.indexOf(startTag) + startTag.length(), xmlNode.indexOf(endTag));
    }

    @Override
    public void map() {
        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
                coreObj.getObjectGuid(), coreObj.getEntityType(),
                coreObj.getDataObject().getVendorId(), coreObj.getVendorObject().getEntityType());

        // Parse the "rows" data and find the chassis attributes. We need the object type unique ID i.e.
        // productId here
        String content = coreObj.getVendorObject().getEntityData();
        try {

            List<String> inventoryRows = processInvData(content);

            /*
             * <ROW_inv>
             *   <name>&quot;Chassis&quot;</name>
             *   <productid>...</productid>
             *   <serialnum>...</serialnum>
             * </ROW_inv>
             */
            String productId = null;
            String serial = null;
            // The first row whose name equals chassis in any of the three raw forms wins and ends
            // the loop; later chassis rows are ignored.
            for (String row : inventoryRows) {
                // The text is not XML-decoded, so an escaped quote still appears as "&quot;" and
                // the comparison below lists the raw forms.
                String name = extractData(row, "name");
                // TODO - figure out what name data should we use, it varies across models and could be "2Port 10G Expansion Module", "Chassis", "&quot;Chassis&quot;" etc
                if (name.equalsIgnoreCase("chassis") || name.equalsIgnoreCase("&quot;Chassis&quot;") || name.equalsIgnoreCase("\"Chassis\"")) {
                    // use this object to extract productid
                    productId = extractData(row, "productid");
                    serial = extractData(row, "serialnum");
                    logger.info("Picked productid and serial from row: {}", row);
                    break;
                }
            }

            // At this point we should have the productId
            if (productId == null) {
                // Without a chassis row, nothing is read from or written to the device store.
                logger.error("Failed to get the productid from inventory info {}", content);
                return;
            }

            logger.info("For vendor object {} type {} vendor id {}, got productId = {}",
                    coreObj.getObjectGuid(), coreObj.getEntityType(),
                    coreObj.getDataObject().getVendorId(), productId);

            String managerId = coreObj.getVendorObject().getManagerId();
            // The device is only looked up, not created, under a guid built from the manager id
            // used twice, so this mapper updates only a device that already exists.
            CiscoN5KDevice device =
                    (CiscoN5KDevice) sessionUtils.get(
                            customerId, VMwareModelUtils.getObjectGuid(managerId, managerId),
                            ObjectType.CISCO_N5K_DEVICE,
                            BaseCoreEntity.PropertyName._canonical.name()).get();

            boolean deviceTypeSet = true;
            if (device != null) {
                device.setSerial(serial);
                device.setModel(productId);
                // Tested in order on the lowercased product id, so "N5K-C5548UP" matches "n5k" and
                // becomes N5K before the later tests run.
                if (productId.toLowerCase().contains("n5k")) {
                    device.setObjectSubTypesEnum(new ObjectType[] {ObjectType.N5K});
                } else if (productId.toLowerCase().contains("n7")) {
                    device.setObjectSubTypesEnum(new ObjectType[] {ObjectType.N7K});
                } else if (productId.toLowerCase().contains("n9")) {
                    device.setObjectSubTypesEnum(new ObjectType[] {ObjectType.N7K});
                } else if (productId.toLowerCase().contains("n3")) {
                    device.setObjectSubTypesEnum(new ObjectType[] {ObjectType.N7K});
                } else {
                    logger.error("Unknown device type {} for vendor object {}", productId,
                            coreObj.getObjectGuid());
                    deviceTypeSet = false;
                }
                // An unmatched product id skips the store entirely, so the serial and model set
                // above are not saved either.
                if (deviceTypeSet) {
                    logger.info("Storing device {} after setting deviceType {}", device.getObjectGuid(), productId);
                    session.store(
                            customerId,
                            BaseCoreEntity.PropertyName._canonical.name(),
                            device,
                            debugContext);
                } else {
                    logger.info("Skipping storage of device {} as no deviceType to set", device.getObjectGuid());
                }
            } else {
                logger.error("CiscoL3SwitchDevice not yet present for device {}", managerId);
            }
        } catch (Exception e) {
            String msg =
                    String.format("Error in parsing productid content [%s] error [%s]",
                            content, e.getMessage());
            // Errors are logged with the raw content and not rethrown, so a failed inventory parse
            // leaves the stored device unchanged and map() returns normally.
            logger.error(msg,e);
        }
    }
}
