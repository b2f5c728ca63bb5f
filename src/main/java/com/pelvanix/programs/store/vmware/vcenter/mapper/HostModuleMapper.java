/*
 * Turns text command output from a host into Module objects keyed by module name, for either
 * kernel modules or userspace modules. doMap seeds the caller's presence map with false for the
 * expected modules, builds a TextProcessor for the chosen type and feeds it the data. The rules of
 * each processor share a flag set that marks when the rows being read follow a recognised header
 * line. Each accepted row is checked against a fixed list of supported names, a check that also
 * records true in the presence map; the module is then filled in and given a GUID, manager and
 * server by updateModule. A data-error flag on the instance, raised while parsing userspace
 * output, makes doMap return null.
 */
package com.pelvanix.programs.store.vmware.vcenter.mapper;

import com.google.common.collect.Sets;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Module;
import com.pelvanix.model.core.ModuleType;
import com.pelvanix.model.core.NetworkConnection;
import com.pelvanix.model.core.NetworkProtocol;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.TCPState;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.denormalized.IPAddressType;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostModuleMapper {

    /**
     * Raised only by the error-line rule of the userspace processor and read by doMap after
     * processing; no code in this class clears it, so it stays set for later calls on the same
     * instance.
     */
    private boolean dataError = false;
    /**
     * Manager and host references; their model keys feed the module GUID, and both are attached to
     * every module that passes through updateModule.
     */
    private Reference vcRef;
    private Reference hostRef;

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * The only entry ever placed in a processor's flag set; while it is present, rows are treated
     * as data following a header line.
     */
    private static final String NEXT_READ_KEY = "next_read_key";

    /**
     * Kernel module names accepted after renaming, matched case-insensitively. initModulesPresent
     * seeds only the first five as absent, so the others enter the presence map only once a row
     * for them is seen.
     */
    private static final String[] supportedKernelModules = {
            "vsip",
            "vdl2",
            "vdrb",
            "traceflow",
            "dvfilter-switch-security",
            "switch-security",
            "ipfix",
            "core",
            "fc",
            "vswitch",
            "bfd",
            "kcp",
            "dne",
            "ens"
    };

    /**
     * Userspace world names accepted by isSupportedUserspaceModule; a row value of netcpa is
     * renamed to netcpa-worker before this check.
     */
    private static final String[] supportUserspaceModules = {
            "vsfwd",
            "netcpa-worker"
    };

    /**
     * Maps names with the nsx- prefix to the plain names used in the supported lists and as result
     * keys; the lookup is exact-case, so NSX-VSIP stays unchanged and then fails the supported
     * check.
     */
    private static final Map<String, String> moduleNewNames = new HashMap<>();
    static {
        moduleNewNames.put("nsx-vsip", "vsip");
        moduleNewNames.put("nsx-vdl2", "vdl2");
        moduleNewNames.put("nsx-vdrb", "vdrb");
        moduleNewNames.put("nsx-traceflow", "traceflow");
        moduleNewNames.put("nsx-dvfilter-switch-security", "dvfilter-switch-security");
        moduleNewNames.put("nsx-switch-security", "switch-security");
        moduleNewNames.put("nsx-ipfix", "ipfix");
        moduleNewNames.put("nsx-core", "core");
        moduleNewNames.put("nsx-fc", "fc");
        moduleNewNames.put("nsx-vswitch", "vswitch");
        moduleNewNames.put("nsx-bfd", "bfd");
        moduleNewNames.put("nsx-kcp", "kcp");
        moduleNewNames.put("nsx-dne", "dne");
        moduleNewNames.put("nsx-ens", "ens");
    }

    public HostModuleMapper(Reference vcRef, Reference hostRef) {
        this.vcRef = vcRef;
        this.hostRef = hostRef;
    }

    /**
     * Case-insensitive linear search that records the lowercased name as present and returns on
     * the first match; a name outside the list leaves the presence map untouched.
     */
    private boolean isSupportedKernelModule(String name, HashMap<String, Boolean> modulePresent) {
        for (String module : supportedKernelModules) {
            if (module.toLowerCase().equals(name.toLowerCase())) {
                modulePresent.put(name.toLowerCase(), true);
                return true;
            }
        }
        return false;
    }

    /**
     * Same search and side effect as the kernel check, run over the userspace list.
     */
    private boolean isSupportedUserspaceModule(String name, HashMap<String, Boolean> modulePresent) {
        for (String module : supportUserspaceModules) {
            if (module.toLowerCase().equals(name.toLowerCase())) {
                modulePresent.put(name.toLowerCase(), true);
                return true;
            }
        }
        return false;
    }

    /*
     * Kernel module rows (name, loaded, enabled) are read only after a header line.
     */
    private TextProcessor getHostKernelModuleTextProcessor(final HashMap<String, Boolean> modulePresent,
            final HashMap<String, Module> modules) {
        // State shared by both rules of this processor: the header rule adds NEXT_READ_KEY, an
        // empty line removes it, and the row rule reads only while it is present.
        final Set<String> nextRead = Sets.newHashSet();
        return new TextProcessorBuilder()
            .rule(new TextProcessorBuilder.Rule()
                .pattern(".*")
                .action(new Action() {
                    @Override
                    public void execute(String[] row, String line, int lineNum) {
                        if (lineNum < 3) return; // Skip the first lines of the output.
                        // Only three-token rows (name, loaded, enabled) are parsed; the five-token
                        // header and any other shapes are logged at debug level and skipped by
                        // this rule.
                        if (row.length != 3) {
                            logger.debug("Invalid host kernel module list length {}: {} ", row.length, row);
                            return;
                        }
                        if (!nextRead.contains(NEXT_READ_KEY)) return;
                        int column = 0;
                        String moduleName = row[column];

                        // convert the new module name (nsx-xxx) to old module name (xxx).
                        moduleName = moduleNewNames.get(moduleName) != null ?
                                     moduleNewNames.get(moduleName) :
                                     moduleName;

                        // Unsupported names stop here, so they reach neither the result map nor
                        // the presence map.
                        if (!isSupportedKernelModule(moduleName, modulePresent)) {
                            return;
                        }
                        // A repeated name reuses the existing Module, so a later row overwrites
                        // its loaded, enabled and status values.
                        Module module = modules.get(moduleName);
                        if (module == null) {
                            module = new Module();
                            module.setName(moduleName);
                            modules.put(moduleName, module);
                        }
                        module.setName(moduleName);
                        ++column;
                        String isLoaded = row[column];
                        // Boolean.valueOf yields true only for the text true, in any letter case;
                        // values such as yes or 1 read as false.
                        module.setLoaded(Boolean.valueOf(isLoaded));
                        ++column;
                        String isEnabled = row[column];
                        module.setEnabled(Boolean.valueOf(isEnabled));

                        // A module is up only when it is both loaded and enabled.
                        if (module.isLoaded() && module.isEnabled()) {
                            module.setOperationalStatus(OperationalStatus.UP);
                        } else {
                            module.setOperationalStatus(OperationalStatus.DOWN);
                        }

                        // The module type is looked up by the renamed name, so nsx-vsip and vsip
                        // rows get the same type.
                        module.setModuleType(ModelConstants.moduleTypeMap.get(moduleName));
                        updateModule(moduleName, module);
                    }
            }))
            .rule(new TextProcessorBuilder.Rule()
                .pattern(".*")
                .action(new Action() {
                    @Override
                    public void execute(String[] fields, String line, int lineNum) {
                        // A Name Is Loaded Is Enabled line opens a block of rows, and the next
                        // empty line closes it.
                        if (isHeaderLine(fields)) {
                            nextRead.add(NEXT_READ_KEY);
                        } else if (NullOrEmpty.isTrue(line) && nextRead.contains(NEXT_READ_KEY)) {
                            nextRead.remove(NEXT_READ_KEY);
                        }
                    }
            }))
        .build();
    }

    /*
     * Userspace module rows are connection listings whose last column is the world name.
     */
    private TextProcessor getHostUserspaceModuleTextProcessor(final HashMap<String, Boolean> modulePresent,
            final HashMap<String, Module> modules) {
        final Set<String> nextRead = Sets.newHashSet();
        return new TextProcessorBuilder()
            .rule(new TextProcessorBuilder.Rule()
                .pattern(".*")
                .action(new Action() {
                    @Override
                    public void execute(String[] row, String line, int lineNum) {
                        if (lineNum < 3) return; // Skip the first lines of the output.
                        // Rows must split into the nine columns of the listing: protocol, receive
                        // queue, send queue, local address, foreign address, state, world id,
                        // congestion algorithm and world name.
                        if (row.length != 9) {
                            logger.debug("Invalid host userspace module list length {}: {} ", row.length, row);
                            return;
                        }
                        if (!nextRead.contains(NEXT_READ_KEY)) return;
                        // Columns are read from the right: 8 is the world name, then 5 the state,
                        // 4 the foreign address, 3 the local address and 0 the protocol.
                        int column = 8;
                        String moduleName = row[column];
                        // A netcpa row counts toward netcpa-worker, both in the presence map and
                        // as the result key.
                        if ("netcpa".equalsIgnoreCase(moduleName)){
                            moduleName = "netcpa-worker";
                        }
                        if (!isSupportedUserspaceModule(moduleName, modulePresent)) {
                            return;
                        }
                        Module module = modules.get(moduleName);
                        if (module == null) {
                            module = new Module();
                            module.setName(row[column]);
                            modules.put(moduleName, module);
                        }
                        column -= 3;
                        NetworkConnection netConn = new NetworkConnection();
                        // TCPState.valueOf needs the exact constant name; any other state text
                        // throws IllegalArgumentException.
                        TCPState tcpState = TCPState.valueOf(row[column]);
                        netConn.addState(tcpState);
                        --column;
                        // The lookahead splits only at the last colon, so ::1:443 gives ::1 and
                        // 443; the value must contain a colon for index 1 to exist.
                        String[] dstIPPort = row[column].split(":(?=[^:]*$)");
                        --column;
                        netConn.setDstIP(IpAddress.create(dstIPPort[0], 32,
                                                IPAddressType.ENDPOINT));
                        // Integer.parseInt throws NumberFormatException if the port part is not a
                        // decimal number.
                        netConn.setDstPort(Integer.parseInt(dstIPPort[1]));
                        // Only the address part of the local column is used; the source port is
                        // dropped.
                        String[] srcIPPort = row[column].split(":(?=[^:]*$)");
                        column -= 3;
                        netConn.setSrcIP(IpAddress.create(srcIPPort[0], 32,
                                                IPAddressType.ENDPOINT));
                        // The protocol text is uppercased before the enum lookup, so a value of
                        // tcp matches TCP.
                        NetworkProtocol protocol = NetworkProtocol.valueOf(row[column].toUpperCase());
                        netConn.setProtocol(protocol);
                        // The key combines source, destination, destination port and protocol.
                        String netConnKey = String.format("[%s]-[%s]-[%s]-[%s]",
                                                          srcIPPort[0], dstIPPort[0], dstIPPort[1],
                                                          protocol);
                        netConn.setKey(netConnKey);
                        module.addConnection(netConn);

                        // For now treat all user-modules as up and running
                        setModuleRuntimeStatus(module, true, true, OperationalStatus.UP);

                        // The module type is looked up by the renamed name, so it matches the
                        // result key.
                        module.setModuleType(ModelConstants.moduleTypeMap.get(moduleName));
                        updateModule(moduleName, module);
                    }
            }))
            .rule(new TextProcessorBuilder.Rule()
                .pattern(".*")
                .action(new Action() {
                    @Override
                    public void execute(String[] fields, String line, int lineNum) {
                        if (isHeaderLine(fields)) {
                            nextRead.add(NEXT_READ_KEY);
                        } else if (NullOrEmpty.isTrue(line) && nextRead.contains(NEXT_READ_KEY)) {
                            nextRead.remove(NEXT_READ_KEY);
                        }
                    }
            }))

        .rule(new TextProcessorBuilder.Rule()
                .pattern(".*")
                .action(new Action() {
                    @Override
                    public void execute(String[] fields, String line, int lineNum) {
                        // Any line containing error, in any letter case, marks the whole input as
                        // failed. Otherwise an empty line clears the flag and any other line sets
                        // it, so this rule also turns row reading on without a header.
                        if (isDataError(line)) {
                            logger.error("Got error in command data {}", line);
                            dataError = true;
                        } else if (NullOrEmpty.isTrue(line) && nextRead.contains(NEXT_READ_KEY)) {
                            nextRead.remove(NEXT_READ_KEY);
                        }
                        else {
                            nextRead.add(NEXT_READ_KEY);
                        }
                    }
            }))
        .build();
    }

    private boolean isDataError(String line){
        // Null or empty lines never count; the test is a case-insensitive substring match, so a
        // word such as errors or a world name containing error also counts.
        return NullOrEmpty.isFalse(line) && line.toLowerCase().contains("error");
    }

    private boolean isHeaderLine(String[] fields) {
        // Accepts two header shapes: the kernel listing's five tokens, or the userspace listing's
        // sixteen. Tokens must match exactly and case-sensitively, and the length is tested first
        // so every index read stays in range.
        return (fields.length == 5 &&
               "Name".equals(fields[0]) &&
               "Is".equals(fields[1]) &&
               "Loaded".equals(fields[2]) &&
               "Is".equals(fields[3]) &&
               "Enabled".equals(fields[4])) ||
               (fields.length == 16 && // Userspace header has 16 fields
               "Proto".equals(fields[0]) &&
               "Recv".equals(fields[1]) &&
               "Q".equals(fields[2]) &&
               "Send".equals(fields[3]) &&
               "Q".equals(fields[4]) &&
               "Local".equals(fields[5]) &&
               "Address".equals(fields[6]) &&
               "Foreign".equals(fields[7]) &&
               "Address".equals(fields[8]) &&
               "State".equals(fields[9]) &&
               "World".equals(fields[10]) &&
               "ID".equals(fields[11]) &&
               "CC".equals(fields[12]) &&
               "Algo".equals(fields[13]) &&
               "World".equals(fields[14]) &&
               "Name".equals(fields[15]));
    }

    private void updateModule(String moduleName, Module module) {
        // The GUID is built from the manager key, the host key and the renamed module name.
        String vibGuid = Module.getModuleGuid(vcRef.getModelKey().getKey(), hostRef.getModelKey().getKey(), moduleName);

        module.setObjectGuid(vibGuid);

        module.setManager(vcRef);
        module.setServer(hostRef);
    }

    private void setModuleRuntimeStatus(Module module, boolean loaded, boolean enabled, OperationalStatus opStatus) {
        module.setLoaded(loaded);
        module.setEnabled(enabled);
        module.setOperationalStatus(opStatus);
    }

    /**
     * Seeds false for the modules callers expect to find, and parsing later overwrites these with
     * true. Existing entries for these names are reset to false, so a map reused across calls
     * starts fresh for them.
     */
    private void initModulesPresent(ModuleType moduleType, HashMap<String, Boolean> modulePresent) {
        switch(moduleType) {
        case KERNEL:
            modulePresent.put("vsip", false);
            modulePresent.put("vdl2", false);
            modulePresent.put("vdrb", false);
            modulePresent.put("traceflow", false);
            modulePresent.put("dvfilter-switch-security", false);
            break;
        case USER_SPACE:
            modulePresent.put("vsfwd", false);
            modulePresent.put("netcpa-worker", false);
            break;
        }
    }

    /**
     * Returns null when data is null or when the data-error flag is set after parsing. An
     * unhandled type returns an empty map and leaves modulePresent untouched. Otherwise it returns
     * the supported modules found, keyed by renamed name; empty data gives an empty map, with the
     * seeded false entries in modulePresent.
     */
    public HashMap<String, Module> doMap(ModuleType moduleType, HashMap<String, Boolean> modulePresent,
            String data) {
        HashMap<String, Module> modules = new HashMap<String, Module>();
        if (data == null) {
            return null;
        }

        TextProcessor tp;
        switch(moduleType) {
        case KERNEL:
            initModulesPresent(moduleType, modulePresent);
            tp = getHostKernelModuleTextProcessor(modulePresent, modules);
            break;
        case USER_SPACE:
            initModulesPresent(moduleType, modulePresent);
            tp = getHostUserspaceModuleTextProcessor(modulePresent, modules);
            break;
        default:
            logger.error("Invalid module type {}", moduleType);
            return modules;
        }
        // Results reach this method only through the modules and modulePresent maps captured by
        // the rules.
        tp.process(new StringReader(data));

        if(dataError) {
            return null;
        }

        return modules;
    }
}
