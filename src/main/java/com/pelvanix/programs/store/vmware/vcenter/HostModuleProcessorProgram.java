/*
 * Turns host kernel-module command results, gathered through a vCenter manager, into stored Module
 * entities and updated host records. execute parses the message's first payload, resolves each
 * reported host to its model key, and sends the host's two command outputs through the mapper,
 * which marks entries in a fixed table of known module names. Each marked module is stored, then
 * kept in the host's module set, kept in its non-NSX set, or deleted, depending on whether the
 * host feature that owns the module is installed. Delete messages are returned to the caller;
 * everything else is written straight to the config store.
 */
package com.pelvanix.programs.store.vmware.vcenter;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.CommandOutput;
import com.pelvanix.model.EntitiesCommandRecord;
import com.pelvanix.model.EntityCommandRecord;
import com.pelvanix.model.KeyValue;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.FabricFeatureInfo;
import com.pelvanix.model.core.Feature;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.Module;
import com.pelvanix.model.core.ModuleType;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.utils.EntitySource;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.store.vmware.vcenter.mapper.HostModuleMapper;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.InventoryUtils;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostModuleProcessorProgram extends BaseSDMProcessor {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Customer and timestamp of the message being processed; execute sets both before any helper
     * runs, and every fetch and store below reads them, so helpers only make sense inside an
     * execute call.
     */
    private int customerId;
    private long currentTime;

    /**
     * Only payload 0 is read. An absent result means the record held no entities, while an empty
     * list means hosts were processed but no module needed a delete message.
     */
    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {
        logger.info("Host module config message type {}", inputSDM.getType());
        customerId = inputSDM.getCustomerId();
        currentTime = inputSDM.getTimestamp();
        ByteString payload = inputSDM.getPayloads(0);
        EntitiesCommandRecord dataEntitiesRecord = CommonUtils.parseObject(payload.toByteArray(), EntitiesCommandRecord.class);
        List<EntityCommandRecord> entitiesCommandRecords = dataEntitiesRecord.getEntitiesCommandRecords();
        if (entitiesCommandRecords == null || entitiesCommandRecords.isEmpty()) {
            logger.error("null data for entities command records");
            return Optional.absent();
        }

        List<SelfDescribingMessageDO> retSDMs = Lists.newArrayList();

        // Only the hostname part of the manager id is used; it keys both the VC reference and
        // every host guid built below.
        String vcManagerId = CommonUtils.extractHostname(dataEntitiesRecord.getManagerId());
        processDataEntities(vcManagerId, entitiesCommandRecords, retSDMs);
        return Optional.of(ImmutableList.copyOf(retSDMs));
    }

    private void processDataEntities(String vcManagerId, List<EntityCommandRecord> dataEntities,
                                     List<SelfDescribingMessageDO> retSDMs) {
        Reference vcRef = ProgramUtils.createCanonicalRef(configStore, customerId,
                vcManagerId, "com.pelvanix.model.core.VCManager.config");
        for (EntityCommandRecord entityCommandRecord :  dataEntities) {
            String hostMor = entityCommandRecord.getEntityId();
            // The host guid combines the record's managed object reference with the manager
            // hostname, so a host is found only if it was stored under this same manager.
            String hostGuid = VMwareModelUtils.getObjectGuid(hostMor, vcManagerId);
            Long hostId = null;
            try {
                hostId = configStore.getObjectId(customerId, hostGuid).get();
                // A host unknown to the store is skipped without failing the batch, whereas an
                // exception from the lookup aborts the whole batch.
                if (hostId == null) {
                    logger.error("Object Id not found for {}", hostGuid);
                    continue;
                }
            } catch (Exception e) {
                logger.error(String.format("Exception in finding object id for host guid %s: %s",
                                                                hostGuid, e.getMessage()), e);
                throw Throwables.propagate(e);
            }
            ModelKey hostMK = ModelKey.create(customerId, ObjectType.HOST.getNumber(), hostId);
            Reference hostRef = new Reference(hostMK);
            hostRef.setObjectGuid(hostGuid);
            processCommandRecord(vcRef, hostRef, entityCommandRecord, retSDMs);
        }
    }

    private void processCommandRecord(Reference vcRef, Reference hostRef, EntityCommandRecord entityCommandRecord,
                                      List<SelfDescribingMessageDO> retSDMs) {
        // Records whose commands were not fetched leave both the host and its modules unchanged.
        if (!entityCommandRecord.isCommandFetched()){
            return;
        }

        EntitySource entitySource = new EntitySource(currentTime, configStore);
        HostData host = null;
        try {
            // The host is read as of the message time, not the wall clock.
            host = (HostData) entitySource.get(hostRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        } catch (Exception e) {
            String msg = String.format("Failed to fetch Host %s: %s",hostRef.getObjectGuid(), e.getMessage());
            logger.error(msg);
            // propagate wraps the non-runtime Throwable in a RuntimeException and throws it, so a
            // failed fetch never reaches the null check below.
            Throwables.propagate(new Throwable(msg, e));
        }

        if (host == null) {
            logger.error("Failed to find the host for {} at time {}", hostRef.getModelKey().getKey(), currentTime);
            return;
        }

        // Features and stored modules are loaded before the connection check because the
        // disconnected path also needs the stored modules.
        HashMap<String, Feature> features = getHostFeatures(entitySource, host);
        HashMap<String, Boolean> modulesInstalledPrev = initInstalledModules();
        // modulesInstalledPrev starts with every known name set to null; this call marks each
        // stored module's name true and returns the stored modules keyed by name.
        HashMap<String, Module> storedModulesMap = setHostInstalledModules(entitySource, host, modulesInstalledPrev);
        // A disconnected host keeps its module set; only each stored module's connected-state flag
        // is rewritten.
        if (!entityCommandRecord.isEntityConnected()) {
            updateInstalledOnServerConnectedState(hostRef, storedModulesMap, false);
            return;
        }

        Set<Reference> hostModuleRef = processCommandData(vcRef, hostRef, entityCommandRecord.getOutputs(),
                                                    features, modulesInstalledPrev, storedModulesMap, retSDMs, host);
        // Null means the outputs were unusable or nothing was mapped; the host is then left as
        // stored.
        if (hostModuleRef == null) {
            return;
        }
        // Replaces the host's module set; storeModules has already set the non-NSX set on this
        // same object, so the single store below writes both.
        host.setModules(hostModuleRef);

        try {
            ConfigStoreUtils.store(host.getModelKey(), configStore, host, BaseCoreEntity.PropertyName._canonical.name(), currentTime, true, changeEventQueue);
        } catch (Exception e) {
            String msg = String.format("Failed to store Host for %s at time %s: %s", hostRef.getModelKey().getKey(),
                    currentTime, e.getMessage());
            logger.error(msg, e);
            throw Throwables.propagate(e);
        }
    }

    private void updateInstalledOnServerConnectedState(Reference hostRef, HashMap<String, Module> storedModulesMap, boolean state) {
        logger.info("Entity {} not in connected state at time {}", hostRef.getModelKey().getKey(), currentTime);
        // Each module is stored at the message time; the first failure aborts the loop, leaving
        // earlier modules already written.
        for (Module module : storedModulesMap.values()) {
            try {
                module.setInstalledOnServerConnected(state);
                ConfigStoreUtils.store(customerId, configStore, module, BaseCoreEntity.PropertyName._canonical.name(), currentTime,
                        true, changeEventQueue);
            } catch (Exception e) {
                String msg = String.format("Failed to store Module for %s at time %s: %s", module.getModelKey().getKey(),
                        currentTime, e.getMessage());
                logger.error(msg, e);
                throw Throwables.propagate(e);
            }
        }
    }

    private Set<Reference> processCommandData(Reference vcRef, Reference hostRef, List<CommandOutput> data,
                                              HashMap<String, Feature> features, HashMap<String, Boolean> modulesInstalledPrev,
                                              HashMap<String, Module> storedModules, List<SelfDescribingMessageDO> retSDMs,
                                              HostData host) {
        // Exactly two outputs are expected per host; with one, for example, the error is logged,
        // null is returned and the host is not rewritten.
        if (data.size() != 2) {
            logger.error("Invalid command size for Host Modules {}", data.size());
            return null;
        }
        HostModuleMapper mapper = new HostModuleMapper(vcRef, hostRef);
        // A fresh table keeps this run's marks separate from the previous ones collected in
        // modulesInstalledPrev.
        HashMap<String, Boolean> modulesInstalledCurr = initInstalledModules();
        HashMap<String, Module> moduleHashMap = mapModules(data, mapper, modulesInstalledCurr);
        // Covers both the all-outputs-failed null and an empty map from outputs that mapped
        // nothing.
        if (NullOrEmpty.isTrue(moduleHashMap)) {
            return null;
        }
        return storeModules(vcRef, hostRef, modulesInstalledCurr, moduleHashMap, features, modulesInstalledPrev,
                            storedModules, retSDMs, host);
    }

    private Set<Reference> storeModules(Reference vcRef, Reference hostRef, HashMap<String, Boolean> modulesInstalledCurr,
                                        HashMap<String, Module> moduleHashMap, HashMap<String, Feature> features, HashMap<String,
                                        Boolean> modulesInstalledPrev, HashMap<String, Module> storedModules,
                                               List<SelfDescribingMessageDO> retSDMs, HostData host) {
        Set<Reference> hostModuleRef = new HashSet<>();
        Set<Reference> nonNsxModuleRef = new HashSet<>();
        // The loop walks the names in modulesInstalledCurr, so a mapped module whose name has no
        // entry there is never stored.
        for (Map.Entry<String, Boolean> entry : modulesInstalledCurr.entrySet()) {
            String moduleName = entry.getKey();
            // A name left null was not reported by either output; it is neither stored nor
            // deleted, and since the host's module set is replaced afterwards, any module
            // previously linked under that name drops out of it.
            if (entry.getValue() != null) {
                boolean moduleShouldBePresent = moduleShouldBePresent(moduleName, features);
                if (entry.getValue() == true) {
                    // A name marked true but with no mapped Module is skipped the same way.
                    if (moduleHashMap.get(moduleName) == null) {
                        continue;
                    }
                    // A reported module is stored whatever its feature state; the feature only
                    // decides whether the host's module set or its non-NSX set holds the
                    // reference.
                    Reference moduleRef = storeModule(hostRef, moduleHashMap.get(moduleName));
                    if (moduleShouldBePresent) {
                        hostModuleRef.add(moduleRef);
                    } else {
                        String featureName = ModelConstants.moduleFeatureMap.get(moduleName);
                        String featureLogStmt = featureName == null ? "for UNKNOWN feature" :
                                String.format("for feature %s", featureName);
                        logger.info("Module {} stored but not added to host {} {}",
                                new Object[] { moduleName, hostRef.getName(), featureLogStmt});
                        nonNsxModuleRef.add(moduleRef);
                    }
                } else {
                    // A false mark means the module was reported absent. For example, if "vdl2" is
                    // false and its feature is installed, the stored or new module is saved as
                    // unloaded, disabled and DOWN and stays linked; if the feature is not
                    // installed, a delete message is produced instead.
                    Module module = fillAbsentModule(vcRef, hostRef, moduleName, storedModules);
                    if (moduleShouldBePresent) {
                        hostModuleRef.add(storeModule(hostRef, module));
                    } else {
                        // Generate a delete SDM
                        deleteAbsentModule(vcRef, hostRef, moduleName, retSDMs);
                    }
                }
            }
        }
        // The non-NSX set is rebuilt from scratch on every connected run.
        host.setNonNsxModules(nonNsxModuleRef);
        return hostModuleRef;
    }

    private void deleteAbsentModule(Reference vcRef, Reference hostRef, String moduleName,
                                    List<SelfDescribingMessageDO> retSDMs) {
        try {
            // The lookup uses the wall clock rather than the message time.
            long time = Clock.instance().getCurrentTimeMillis();
            // This guid is built from the same three keys as in updateModule, so it finds the
            // module stored under that name for this host.
            String vibGuid = Module.getModuleGuid(vcRef.getModelKey().getKey(),
                    hostRef.getModelKey().getKey(), moduleName);
            Optional<Module> moduleOptional = ConfigStoreUtils.retrieveCanonicalObjectByGuid(customerId, configStore, vibGuid,
                    Module.ENTITY_TYPE, Module.class, time);
            // Nothing is emitted for a module that was never stored.
            if (moduleOptional.isPresent()) {
                ISession session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, time, changeEventQueue);
                InventoryUtils inventoryUtils = new InventoryUtils(session);
                SelfDescribingMessageDO sdm = inventoryUtils.generateDeleteSDM(moduleOptional.get().getModelKey(),
                        HostModuleProcessorProgram.class.getName());
                logger.info("Generated Delete SDM for module {} with model key {}", moduleName, moduleOptional.get().getModelKey());
                retSDMs.add(sdm);
            }
        } catch (Exception e) {
            String msg = String.format("Failed to delete absent Module %s, for Host %s: %s", moduleName, hostRef.getObjectGuid(),
                    e.getMessage());
            logger.error(msg);
            // propagate rethrows, so a failed deletion aborts processing of the whole message.
            Throwables.propagate(e);
        }
    }

    /**
     * Returns null when every output is an error, or as soon as any output carries a parameter
     * other than moduleType, discarding modules already mapped from earlier outputs.
     */
    private HashMap<String, Module> mapModules(List<CommandOutput> data, HostModuleMapper mapper,
                                               HashMap<String, Boolean> modulesInstalledCurr) {
        HashMap<String, Module> moduleHashMap = null;
        for (CommandOutput commandOutput : data) {
            if (commandOutput.isCommandError() != null && commandOutput.isCommandError().booleanValue()) {
                logger.error("Got error in command output for {}", commandOutput.getCommandParams());
                continue;
            }
            if (moduleHashMap == null) {
                // The map is created for the first non-error output, even if its text is empty, so
                // empty outputs yield an empty map rather than null.
                moduleHashMap = new HashMap<>();
            }
            // Without a moduleType parameter the output is mapped as OTHER; an unknown value makes
            // valueOf throw IllegalArgumentException, which leaves execute.
            ModuleType moduleType = ModuleType.OTHER;
            for (KeyValue commandParams : commandOutput.getCommandParams()) {
                if (commandParams.getKey().equals("moduleType")) {
                    moduleType = ModuleType.valueOf(commandParams.getValue());
                } else {
                    logger.error("Invalid command param (key {}, val {}) found for Host Modules",
                            commandParams.getKey(), commandParams.getValue());
                    return null;
                }
            }
            String output = commandOutput.getOutput();
            if (NullOrEmpty.isTrue(output)) {
                logger.error("Empty output of command for {} modules", moduleType);
                continue;
            }
            // The mapper also marks modulesInstalledCurr; putAll lets the second output override
            // modules of the same name from the first.
            HashMap<String, Module> stringModuleHashMap = mapper.doMap(moduleType, modulesInstalledCurr, output);
            if (stringModuleHashMap != null) {
                moduleHashMap.putAll(stringModuleHashMap);
            }
        }
        return moduleHashMap;
    }

    private HashMap<String, Module> setHostInstalledModules(EntitySource entitySource, HostData host,
                                                    HashMap<String, Boolean> modulesInstalledPrev) {
        // Names outside the fixed table are also added to modulesInstalledPrev, since put does not
        // check for an existing key.
        Set<Reference> storedModulesRef = host.getModules();
        HashMap<String, Module> storedModules = new HashMap<>();
        Module module;
        try {
            // A fetch failure is logged and rethrown, so a partial module map is never returned.
            for (Reference storedModuleRef : storedModulesRef) {
                // A referenced module that does not exist at the message time is skipped.
                module = (Module) entitySource.get(storedModuleRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                if (module == null) {
                    continue;
                }
                String moduleName = module.getName();
                // If two stored modules share a name, the later one in the set's iteration order
                // wins.
                storedModules.put(moduleName, module);
                modulesInstalledPrev.put(moduleName, true);
            }
        } catch (Exception e) {
            logger.error("Failed to get the modules of Host {} at time {}: {}",
                    host.getModelKey().getKey(), currentTime, e.getMessage());
            throw Throwables.propagate(e);
        }
        return storedModules;
    }

    private HashMap<String, Feature> getHostFeatures(EntitySource entitySource, HostData host) {
        // Features are keyed by name; one missing at the message time is skipped, and a repeated
        // name keeps the last one read.
        Set<Reference> featuresRef = host.getFeatures();
        HashMap<String, Feature> features = new HashMap<>();
        Feature feature;
        try {
            // As with modules, a failure is logged and rethrown.
            for (Reference featureRef : featuresRef) {
                feature = (Feature) entitySource.get(featureRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                if (feature == null) {
                    continue;
                }
                features.put(feature.getName(), feature);
            }
        } catch (Exception e) {
            logger.error("Failed to get the features of Host {} at time {}: {}",
                    host.getModelKey().getKey(), currentTime, e.getMessage());
            throw Throwables.propagate(e);
        }
        return features;
    }

    /**
     * A null value means "not reported". A new map is built on each call because callers mutate
     * it; the table holds 16 names.
     */
    private HashMap<String, Boolean> initInstalledModules () {
        HashMap<String, Boolean> modulesInstalled = new HashMap<>();
        modulesInstalled.put("vsip", null);
        modulesInstalled.put("vdl2", null);
        modulesInstalled.put("vdrb", null);
        modulesInstalled.put("traceflow", null);
        modulesInstalled.put("dvfilter-switch-security", null);
        modulesInstalled.put("vsfwd", null);
        modulesInstalled.put("netcpa-worker", null);
        modulesInstalled.put("ipfix", null);
        modulesInstalled.put("core", null);
        modulesInstalled.put("switch-security", null);
        modulesInstalled.put("fc", null);
        modulesInstalled.put("vswitch", null);
        modulesInstalled.put("bfd", null);
        modulesInstalled.put("kcp", null);
        modulesInstalled.put("dne", null);
        modulesInstalled.put("ens", null);
        return modulesInstalled;
    }

    /**
     * When this returns false, a reported module goes to the non-NSX set and an absent one is
     * deleted. That happens when the name has no entry in moduleFeatureMap, or when the host lacks
     * the mapped feature.
     */
    private boolean moduleShouldBePresent(String moduleName, HashMap<String, Feature> features) {
        String featureName = ModelConstants.moduleFeatureMap.get(moduleName);
        if (featureName == null) {
            logger.error("Unknown module name {}", moduleName);
            return false;
        }
        Feature feature = features.get(featureName);
        if(feature == null) {
            logger.error("No feature mapping found for module {}", moduleName);
            return false;
        }
        // Only the first FabricFeatureInfo in iteration order is consulted; an empty collection
        // makes next throw NoSuchElementException.
        return feature.getFabricFeatureInfo().iterator().next().getInstalled();
    }

    private Module fillAbsentModule(Reference vcRef, Reference hostRef, String moduleName, HashMap<String, Module> storedModules) {
        // Reusing the stored module keeps its identity and guid; a newly built one is cached in
        // storedModules so later lookups by name reuse it.
        Module module = storedModules.get(moduleName);
        if (module == null) {
            module = new Module();
            module.setName(moduleName);
            module.setModuleType(ModelConstants.moduleTypeMap.get(moduleName));
            updateModule(vcRef, hostRef, moduleName, module);
            storedModules.put(moduleName, module);
        }
        // These resets apply to reused and new modules alike, marking the module as present in the
        // model but not running.
        module.setConnections(new HashSet<>());
        module.setLoaded(false);
        module.setEnabled(false);
        module.setOperationalStatus(OperationalStatus.DOWN);
        return module;
    }

    private void updateModule(Reference vcRef, Reference hostRef, String moduleName, Module module) {
        // The guid is derived from the VC key, host key and module name, matching the lookup in
        // deleteAbsentModule.
        String vibGuid = Module.getModuleGuid(vcRef.getModelKey().getKey(),
                hostRef.getModelKey().getKey(), moduleName);
        module.setObjectGuid(vibGuid);
        module.setManager(vcRef);
        module.setServer(hostRef);
    }

    private Reference storeModule(Reference hostRef, Module module) {
        Reference moduleRef = null;
        try {
            // Stored at the message time; the reference is created only after the store succeeds.
            ConfigStoreUtils.store(customerId, configStore, module, BaseCoreEntity.PropertyName._canonical.name(), currentTime,
                    true, changeEventQueue);
            moduleRef = Reference.createCanonicalRef(module);
        } catch (Exception e) {
            String msg = String.format("Failed to store Module %s, for Host %s: %s", module.getName() , hostRef.getObjectGuid(),
                    e.getMessage());
            logger.error(msg);
            // propagate always throws here, so a null reference is never returned to callers.
            Throwables.propagate(new Throwable(msg, e));
        }
        return moduleRef;
    }
}
