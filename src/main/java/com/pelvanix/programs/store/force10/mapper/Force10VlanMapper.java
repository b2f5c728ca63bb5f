/*
 * Reads a Force10 VLAN listing and writes the VLAN membership it finds onto stored switch ports
 * and port bundles. Parsing starts after the line containing "Description". Each line containing
 * "ctive" opens a VLAN row, and port text on later lines is attached to the most recent VLAN; text
 * marked "U" is also recorded as access membership. The VLAN-to-pattern maps are then inverted
 * into port-to-VLAN-id sets. Each port found is loaded, given one single-value VLAN per id and an
 * access VLAN when exactly one exists, and stored, while bundles also copy their VLANs to their
 * member ports.
 */
package com.pelvanix.programs.store.force10.mapper;

import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BundledSwitchPort;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.force10.Force10SwitchEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Force10VlanMapper extends Force10SwitchEntityMapper<Force10SwitchEntity> {

    public Force10VlanMapper(Force10SwitchEntity coreObj, ISession session, int customerId, ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }

    @Override
    public void map() {
        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}", coreObj.getObjectGuid(),
                coreObj.getEntityType(), coreObj.getDataObject().getVendorId(), coreObj.getVendorObject().getEntityType());

        try {
            String content = coreObj.getVendorObject().getEntityData();

            // A one-element array lets the anonymous actions share and change the header flag.
            final Boolean[] seenHeader = new Boolean[] { false };
            //vlan to ports map
            final List<String> vlans = new ArrayList<>();
            final Map<String, List<String>> vlansMap = new LinkedHashMap<>();
            final Map<String, List<String>> accessVlansMap = new LinkedHashMap<>();

            TextProcessor tp = new TextProcessorBuilder().rule(new TextProcessorBuilder.Rule().pattern("ctive").action(new Action() {
                @Override
                public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                    if (seenHeader[0]) {
                        String vlan;
                        // A row starting with a digit has the VLAN id first; otherwise a leading
                        // marker column comes before it and the id is the second field.
                        if (Character.isDigit(FIELDS[0].charAt(0))) {    // VLAN <Joining> VLAN-Actual Name
                            vlan = FIELDS[0];
                        } else {                                         // VLAN <Joined> VLAN-Actual Name
                            vlan = FIELDS[1];
                        }
                        vlans.add(vlan);
                        // A VLAN id seen twice gets new empty lists here, so patterns gathered
                        // under its earlier row are dropped.
                        vlansMap.put(vlan, new ArrayList<String>());
                        accessVlansMap.put(vlan, new ArrayList<String>());
                    }
                }
            })).rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {
                @Override
                public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                    if (!seenHeader[0]) {
                        return;
                    }
                    // Port lines seen before any VLAN row have no VLAN to join, so they are logged
                    // and skipped.
                    if (vlans.size() == 0) {
                        logger.error("No vlan found for Switch Port.");
                        return;
                    }

                    // The first token starting with Gi, Fo, Po or Te marks where the port text
                    // begins; a line with no such token is logged and skipped.
                    int fieldIndex = -1;
                    for (int i = 0; i < FIELDS.length; i++) {
                        if (FIELDS[i].startsWith("Gi") || FIELDS[i].startsWith("Fo") || FIELDS[i].startsWith("Po")
                                || FIELDS[i].startsWith("Te")) {
                            fieldIndex = i;
                            break;
                        }
                    }
                    if (fieldIndex == -1) {
                        logger.error("Unable to process the line....{}", LINE);
                        return;
                    }

                    // That token and all later ones are joined with no separator. For example, the
                    // fields "U", "Gi" and "1/1" give fieldIndex 1 and the pattern "Gi1/1".
                    StringBuilder patternBuilder = new StringBuilder();
                    for (int i = fieldIndex; i < FIELDS.length; i++) {
                        patternBuilder.append(FIELDS[i]);
                    }
                    String pattern = patternBuilder.toString();
                    // The pattern joins the VLAN of the most recent VLAN row.
                    String currentVlan = vlans.get(vlans.size() - 1);
                    List<String> spList = vlansMap.get(currentVlan);
                    spList.add(pattern);
                    // Only the token directly before the port text is checked. In the example
                    // above it is "U", so the pattern is also added to the access map.
                    if ((fieldIndex > 0)) {
                        String taggedOrUntagged = FIELDS[fieldIndex - 1];
                        if (("U".equals(taggedOrUntagged))) {
                            accessVlansMap.get(currentVlan).add(pattern);
                        }
                    }
                }
            })).rule(new TextProcessorBuilder.Rule().pattern("Description").action(new Action() {
                @Override
                public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                    seenHeader[0] = true;
                }
            })).build();

            tp.process(new StringReader(content));

            // switchPortId -> setOfVlanIds
            Map<String, Set<String>> vlanSpMap = new HashMap<>();
            // Two separate inversions give, for each port, all its VLAN ids and, apart from those,
            // only the ids it holds with a "U" mark.
            processVlansMap(vlansMap, vlanSpMap);

            Map<String, Set<String>> accessVlanSpMap = new HashMap<>();
            processVlansMap(accessVlansMap, accessVlanSpMap);

            // The port map is a HashMap, so ports are handled in no fixed order. A VLAN id that is
            // not a whole number makes parseInt throw, which ends the loop through the outer
            // catch.
            for (String port : vlanSpMap.keySet()) {
                String portGuid = CiscoUtils.getObjectGuid(coreObj.getVendorObject().getManagerId(), port);
                logger.info("Processing SP {} ", portGuid);

                // Ports named with "Po" are loaded as bundles and all others as single switch
                // ports; ports not found in the store are skipped.
                if (port.startsWith("Po")) {
                    BundledSwitchPort bspData = sessionUtils.<BundledSwitchPort>get(customerId, portGuid,
                            ObjectType.BUNDLED_SWITCH_PORT, BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (bspData != null) {
                        Set<String> vlanIds = vlanSpMap.get(port);
                        logger.info("SwitchPort {} updating VLANs {}", portGuid, vlanIds);
                        // The bundle's VLAN set is cleared first, so it ends up with exactly the
                        // VLANs in this listing. Each id becomes a range with equal start and end,
                        // so 10 becomes 10 to 10.
                        bspData.setVlans(Sets.<Vlan>newHashSet());
                        for (String vlanId : vlanIds) {
                            int vlan = Integer.parseInt(vlanId);
                            Vlan v = new Vlan();
                            v.setStart(vlan);
                            v.setEnd(vlan);
                            bspData.addVlan(v);
                        }
                        setAccessVlanForPort(bspData, accessVlanSpMap.get(port));
                        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), bspData, debugContext);

                        // Active and passive members are gathered into one set, then each is
                        // loaded and stored.
                        Set<Reference> sps = new HashSet<>();
                        sps.addAll(bspData.getActivePorts());
                        sps.addAll(bspData.getPassivePorts());
                        for (Reference spRef : sps) {
                            SwitchPort sp = (SwitchPort) session.get(spRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                            if (sp != null) {
                                // Member ports keep their existing VLANs, and the bundle's VLANs
                                // are added on top.
                                sp.getVlans().addAll(bspData.getVlans());
                                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), sp, debugContext);
                            }
                        }
                    }
                } else {
                    SwitchPort sp = sessionUtils.<SwitchPort>get(customerId, portGuid, ObjectType.SWITCH_PORT,
                            BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (sp != null) {
                        Set<String> vlanIds = vlanSpMap.get(port);
                        logger.info("SwitchPort {} updating VLANs {}", portGuid, vlanIds);
                        // Unlike a bundle, a single port's existing VLANs are not cleared before
                        // the listed ones are added.
                        for (String vlanId : vlanIds) {
                            int vlan = Integer.parseInt(vlanId);
                            Vlan v = new Vlan();
                            v.setStart(vlan);
                            v.setEnd(vlan);
                            sp.addVlan(v);
                        }
                        setAccessVlanForPort(sp, accessVlanSpMap.get(port));
                        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), sp, debugContext);
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets a port's access VLAN from its "U" VLAN ids. Null leaves the port unchanged, one id
     * becomes a single-value access VLAN, and more than one clears the access VLAN and logs an
     * error. Sets built by addVlanPortPair always hold at least one id.
     */
    private void setAccessVlanForPort(SwitchPort sp, Set<String> accessVlanIds) {
        if (accessVlanIds != null) {
            if (accessVlanIds.size() == 1) {
                int vlanId = Integer.parseInt(accessVlanIds.iterator().next());
                sp.setAccessVlan(Vlan.create(vlanId, vlanId));
            } else {
                sp.setAccessVlan(null);
                logger.error("{} access vlans found for sp {}", accessVlanIds.size(), sp.getModelKey().getKey());
            }
        }
    }

    /**
     * Expands each VLAN's patterns into single port ids and records the VLAN against every one. A
     * pattern that CiscoUtils cannot parse is logged and skipped, and the other patterns still
     * count.
     */
    private void processVlansMap(Map<String, List<String>> vlansMap, Map<String, Set<String>> vlanSpMap) {
        for (String vlan : vlansMap.keySet()) {
            List<String> patterns = vlansMap.get(vlan);
            for (String pattern : patterns) {
                List<String> portIds;
                try {
                    portIds = CiscoUtils.getPortIdsFromPattern(pattern);
                } catch (Exception e) {
                    logger.error("Pattern can not be parsed.... {}", pattern);
                    continue;
                }

                for (String portId : portIds) {
                    addVlanPortPair(vlan, portId, vlanSpMap);
                }
            }
        }
    }

    /**
     * Creates the port's set on first use; the set keeps a VLAN only once even if two patterns
     * name the same port.
     */
    private void addVlanPortPair(String vlan, String spId, Map<String, Set<String>> vlanSpMap) {
        Set<String> vlans = vlanSpMap.get(spId);
        if (vlans == null) {
            vlans = new HashSet<>();
            vlanSpMap.put(spId, vlans);
        }
        vlans.add(vlan);
    }
}
