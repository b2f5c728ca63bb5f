/*
 * Builds or refreshes the canonical HPServerDevice for one C7K blade from its text dump and
 * attaches it to its chassis. map() loads or creates the server and fills in the model, serial,
 * manufacturer, CPU, core and memory figures parsed from the dump. It then derives the chassis
 * guid from the manager's hostname. When that chassis is stored, the blade is added to the chassis
 * and the chassis is referenced from the server. The server itself is always stored last.
 */
package com.pelvanix.programs.store.hp.c7k.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.ucs.core.UCSEntityModel;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.hp.HPChassis;
import com.pelvanix.model.hp.HPServerDevice;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * HP C7K server mapper; links the server to its chassis when the chassis exists
 */
public class C7KChassisServerMapper extends C7KChassisEntityMapper<UCSEntityModel> {

    public C7KChassisServerMapper(UCSEntityModel coreObj, ISession session, int customerId, ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }

    @Override
    public void map() {
        logger.debug("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
                coreObj.getObjectGuid(), coreObj.getEntityType(), coreObj.getDataObject().getVendorId(),
                coreObj.getVendorObject().getEntityType());

        final String entityData = coreObj.getVendorObject().getEntityData();

        try {
            // Fetches the existing canonical server by this object's guid. A new one gets that
            // guid and a model key, so later runs find and update it.
            HPServerDevice hpServer = sessionUtils.<HPServerDevice>get(customerId, coreObj.getObjectGuid(), ObjectType.HP_SERVER_DEVICE,
                            BaseCoreEntity.PropertyName._canonical.name()).get();
            if (null == hpServer) {
                hpServer = new HPServerDevice();
                hpServer.setObjectGuid(coreObj.getObjectGuid());
                setModelKey(hpServer);
            }

            updateManagerRef(hpServer, coreObj, customerId);

            populateServerInfo(hpServer, entityData);

            // The chassis guid is built from the manager hostname passed as both arguments. This
            // matches the guid of the chassis mapped for the same manager only if that mapper
            // keyed it the same way.
            String managerId = CommonUtils.extractHostname(coreObj.getVendorObject().getManagerId());
            String chassisGuid = CiscoUtils.getObjectGuid(managerId, managerId);

            HPChassis chassis = sessionUtils.<HPChassis>get(customerId, chassisGuid, ObjectType.HP_CHASSIS, BaseCoreEntity.PropertyName._canonical.name()).get();
            // With no chassis stored yet, the server is still saved but without a chassis
            // reference.
            if (chassis != null) {
                // The chassis is stored with the new blade reference before the server is stored.
                // A failure at the server store therefore leaves the chassis already updated.
                chassis.addBlade(Reference.createCanonicalRef(hpServer));
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), chassis, debugContext); //update
                hpServer.setChassis(Reference.createCanonicalRef(chassis));
            }
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), hpServer, debugContext);

        } catch (Exception e) {
            // Logs and wraps every exception in a RuntimeException, so the caller sees the failure
            // and the server may be left unstored.
            logger.error("mapping chassis threw exception", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets the name to the object guid, then runs the dump through the rules. CPU and core totals
     * are kept in single-element lists because the anonymous actions cannot reassign local
     * variables.
     */
    private void populateServerInfo(final HPServerDevice hpServer, String entityData) {

        hpServer.setName(coreObj.getObjectGuid());

        final List<Integer> cpuCountHolder = new ArrayList<Integer>();
        // Both counters start at zero, so a dump with no CPU lines yields 0 CPUs and 0 cores.
        cpuCountHolder.add(0);
        final List<Integer> coresCountHolder = new ArrayList<Integer>();
        coresCountHolder.add(0);

        TextProcessor tp = new TextProcessorBuilder()

                .rule(new TextProcessorBuilder.Rule().pattern("Product Name:").action(new Action() {
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                        // Takes the text after the label, so the line must start with "Product
                        // Name:"; a later match overwrites the earlier value.
                        String model = LINE.substring("Product Name:".length()).trim();
                        hpServer.setModel(model);
                    }
                }))

                .rule(new TextProcessorBuilder.Rule().pattern("Serial Number:").action(new Action() {
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                        String serial = LINE.substring("Serial Number:".length()).trim();
                        hpServer.setSerial(serial);
                    }
                }))

                .rule(new TextProcessorBuilder.Rule().pattern("Manufacturer:").action(new Action() {
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                        String manufacturer = LINE.substring("Manufacturer:".length()).trim();
                        // An unrecognised manufacturer is logged, and the vendor type keeps
                        // whatever value the loaded or new server already had.
                        VendorType vendorType = null;
                        try {
                            vendorType = VendorType.getTypeFromVendorName(VendorType.getNormalizedVendorName(manufacturer));
                        } catch (IllegalArgumentException ex) {
                            logger.error("Unknown Vendor {}", manufacturer);
                        }
                        if (null != vendorType) {
                            hpServer.setVendorType(vendorType);
                        }
                    }
                }))

                .rule(new TextProcessorBuilder.Rule().pattern("^CPU \\d:").action(new Action() {
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                        // Each line that starts with "CPU", a digit and a colon adds one to the
                        // CPU count, by replacing the counter's only element.
                        cpuCountHolder.add(0, cpuCountHolder.remove(0) + 1);

                        // core count is taken from the last parenthesised part, e.g. "(8 cores)"
                        if (LINE.contains("cores")) {
                            // For "CPU 1: Xeon (8 cores)" the last "(" starts "(8 cores)".
                            // Stripping "cores" and the brackets leaves "8", which is added to the
                            // core total. Two such lines give 2 CPUs and 16 cores.
                            int index = LINE.lastIndexOf("(");
                            if (index != -1) {
                                String coresInfo = LINE.substring(index).replace("cores", "").replace("(", "").replace(")", "")
                                                .trim();
                                if (NumberUtils.isNumber(coresInfo)) {
                                    coresCountHolder.add(0, coresCountHolder.remove(0) + Integer.parseInt(coresInfo));
                                }
                            }
                        }

                    }
                }))

                .rule(new TextProcessorBuilder.Rule().pattern("Memory:").action(new Action() {
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                        // Reads the second field of the line and skips the line when there is no
                        // second field or the field is not numeric.
                        if (FIELDS.length < 2) {
                            return;
                        }
                        if (NumberUtils.isNumber(FIELDS[1])) {
                            // The number is stored as a long with no unit conversion, and any
                            // fraction is dropped.
                            hpServer.setTotalMemory(NumberUtils.createNumber(FIELDS[1]).longValue());
                        }
                    }
                }))

                .build();
        tp.process(new StringReader(entityData));
        hpServer.setVendorId(coreObj.getDataObject().getVendorId());
        // The CPU total is narrowed to a short and the core total is stored as an int.
        hpServer.setNumOfCpus(cpuCountHolder.get(0).shortValue());
        hpServer.setNumOfCores(coresCountHolder.get(0));

    }

}
