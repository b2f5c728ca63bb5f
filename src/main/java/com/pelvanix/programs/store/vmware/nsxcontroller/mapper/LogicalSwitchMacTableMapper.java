/*
 * Parses an NSX controller MAC table, with a VNI, MAC and VTEP IP on each data line, and links
 * each vnic whose MAC appears to the vmknic that owns the VTEP IP. Each link is recorded as a
 * VMKNIC pnic association on the vnic runtime. map() collects valid MAC/VTEP pairs. populateMaps
 * then resolves all distinct MACs and VTEP IPs into the two shared multimaps, and processEntries
 * reads only those maps to pick candidates. When a MAC or IP yields several candidates, vnics are
 * matched to vmknics by host, found by walking from the vnic's VM to its host in the model graph.
 */
package com.pelvanix.programs.store.vmware.nsxcontroller.mapper;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.vmware.nsx.core.NSXControllerRuntimeInfoEntity;
import com.pelvanix.model.vmware.nsx.v4_0.NSXControllerDataEntity;
import com.pelvanix.model.vmware.vcenter.core.PnicAssociation;
import com.pelvanix.model.vmware.vcenter.core.PnicAssociationType;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.model.vmware.vcenter.core.VnicRuntime;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.store.mapper.AbstractModelObjectMapper;
import com.pelvanix.programs.store.vmware.nsxcontroller.NSXControllerUtils;
import com.pelvanix.programs.utils.VnicSearchUtils;
import com.pelvanix.programs.utils.VtepUtils;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.metrics.MetricStore;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogicalSwitchMacTableMapper extends AbstractModelObjectMapper<NSXControllerRuntimeInfoEntity> {
	private final Logger logger = LoggerFactory.getLogger(getClass().getName());
	/**
	 * Host key returned, and cached per VM, when a vnic has no VM reference or its VM has no
	 * reachable host.
	 */
	private static final String HOST_NOT_FOUND = "HOST_NOT_FOUND";
	private static String VNI = "VNI";
	private static String MAC_ENTRY = "MAC_ENTRY";
	private final ESClient esClient;
	private final MetricStore metricStore;
	private final DataModel model;
	private final Schema schema;
	private final NSXControllerUtils nsxControllerUtils;

	/**
	 * Both multimaps are filled by populateMaps before processEntries runs and are only read
	 * afterwards; one key can map to several model keys.
	 */
	private final ListMultimap<String, ModelKey> macToVnicsMap = ArrayListMultimap.create();
	private final ListMultimap<String, ModelKey> vtepIpToVmknicsMap = ArrayListMultimap.create();
	private final VnicSearchUtils vnicSearchUtils;
	private final VtepUtils vtepUtils;

	public LogicalSwitchMacTableMapper(NSXControllerRuntimeInfoEntity coreObj, ISession session, ESClient esClient, MetricStore metricStore,
			DataModel model, Schema schema, int customerId, ListeningExecutorService executor, NSXControllerUtils nsxControllerUtils) {
		super(coreObj, session, customerId, executor);
		this.esClient = esClient;
		this.metricStore = metricStore;
		this.model = model;
		this.schema = schema;
		this.nsxControllerUtils = nsxControllerUtils;

		// Each helper gets its own SearchUtils built on the session's config store, the metric
		// store and the search client.
		vnicSearchUtils = new VnicSearchUtils(session,
				new SearchUtils(dataModel, StoreProgramLibrary.schema, session.getConfigStore(), metricStore, esClient, true));
		vtepUtils = new VtepUtils(session,
				new SearchUtils(dataModel, StoreProgramLibrary.schema, session.getConfigStore(), metricStore, esClient, true));
	}

	@Override
	public void map() {
		// The controller command output arrives as text in the vendor object's entity data; null
		// or empty output stops mapping before any lookup or store.
		String commandOutput = ((NSXControllerDataEntity) coreObj.getVendorObject()).getEntityData();
		if (Strings.isNullOrEmpty(commandOutput)) {
			logger.warn("Empty routes info received {}", commandOutput);
			return;
		}

		// The catch-all rule sees every line; each accepted data line adds a (mac, vtepIp) Pair
		// under MAC_ENTRY in the processor context, which map() reads back after process()
		// returns.
		TextProcessor tp = new TextProcessorBuilder().rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {
			@Override
			public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
				// Lines with fewer than three fields are rejected before the header test, so a
				// short header line is logged as an error.
				if (FIELDS.length < 3) {
					logger.error("# of fields < 3, rejecting the line {}", LINE);
					return;
				}
				if (FIELDS[0] != null && !FIELDS[0].trim().equalsIgnoreCase(VNI)) {
					Collection<Object> vni = CONTEXT.getMap().get(VNI);
					// Only the first VNI seen is stored; later lines leave it unchanged.
					if (vni.isEmpty()) {
						CONTEXT.addToMap(VNI, FIELDS[0]);
					}
					// Collect mac and vtep ip
					String mac = FIELDS[1];
					String vtepIp = FIELDS[2];

					if (Strings.isNullOrEmpty(mac)) {
						logger.error("Mac address is null in line {}", LINE);
						return;
					}
					if (Strings.isNullOrEmpty(vtepIp)) {
						logger.error("Vtep IP address is null in line {}", LINE);
						return;
					}
					if (!IpAddressUtils.isIPv4Address(vtepIp)) {
						logger.error("vtep IP {} is not an IpV4Address", vtepIp);
						return;
					}
					CONTEXT.addToMap(MAC_ENTRY, Pair.of(mac, vtepIp));
				} else {
					logger.debug("Header line {}", LINE);
				}
			}
		})).build();
		tp.process(new StringReader(commandOutput));
		Collection<Object> macEntries = tp.context.getMap().get(MAC_ENTRY);
		// Order matters: processEntries resolves candidates only from the maps built here, so
		// running it first would skip every entry.
		populateMaps(macEntries);
		processEntries(macEntries);
	}

	/**
	 * Sets deduplicate MACs and VTEP IPs so each is looked up once, however many entries repeat
	 * it; the pairs themselves are not deduplicated.
	 */
	private void populateMaps(Collection<Object> macEntries) {
		Set<String> macs = new HashSet<>();
		Set<String> vtepIps = new HashSet<>();
		for (Object obj : macEntries) {
			Pair<String, String> macToVtep = (Pair<String, String>) obj;
			String mac = macToVtep.getLeft();
			String ip = macToVtep.getRight();

			macs.add(mac);
			vtepIps.add(ip);
		}
		populateMacToVnicsMap(macs);
		populateVtepIpToVmknicsMap(vtepIps);
	}

	private void populateMacToVnicsMap(Set<String> macs) {
		macToVnicsMap.putAll(vnicSearchUtils.getMacToVnicsMap(customerId, macs));
		logger.info("mac to vnic map populated with size {}", macToVnicsMap.size());
	}

	private void populateVtepIpToVmknicsMap(Set<String> vtepIps) {
		vtepIpToVmknicsMap.putAll(vtepUtils.getVtepIpToVmknicMap(customerId, vtepIps));
		logger.info("vtepIp to vmknic map populated with size {}", vtepIpToVmknicsMap.size());

	}

	/**
	 * Links the vnics matching each MAC/VTEP pair to the matching vmknics. An entry with no vnic
	 * or no vmknic candidate is skipped. Any exception while loading entities is rethrown
	 * unchecked, ending the loop for the remaining entries.
	 */
	private void processEntries(Collection<Object> macEntries) {
		for (Object obj : macEntries) {
			Pair<String, String> macToVtep = (Pair<String, String>) obj;
			String mac = macToVtep.getLeft();
			String ip = macToVtep.getRight();

			List<ModelKey> candidateVnicsMK = vnicSearchUtils.findVnicByPhysicalAddressFromMap(customerId, mac, macToVnicsMap);
			List<ModelKey> candidateVmknicsMK = vtepUtils.findVmknicByVtepIpAddressFromMap(customerId, ip, vtepIpToVmknicsMap);

			// Can return more than one Vnics, if the Vnic belongs to multiple hosts
			if (candidateVnicsMK.isEmpty() || candidateVmknicsMK.isEmpty()) {
				logger.error("Vnic OR vmknic is null");
				continue;
			}
			try {
				// removeNulls drops candidate keys whose canonical entity could not be loaded, so
				// the size check below counts only loaded vmknics.
				Iterable<Vmknic> vmknics = CommonUtils.removeNulls(
						(Iterable<Vmknic>) (sessionUtils.<Vmknic>getEntities(candidateVmknicsMK, BaseCoreEntity.PropertyName._canonical.name()).get()));
				// Exactly one loaded vmknic and one vnic candidate are linked directly. Any other
				// mix takes the host-matching branch, e.g. one vmknic with two same-MAC vnics, or
				// zero loaded vmknics, which links nothing. vmToHostMKs is new for each entry, so
				// its cache lasts for this MAC only.
				if (Iterables.size(vmknics) != 1 || Iterables.size(candidateVnicsMK) != 1) {
					// Find proper vnic for proper vmknic
					Map<String, String> vmToHostMKs = new HashMap<>();
					Map<String, String> vnicToHostMKs = new HashMap<>();

					for (ModelKey candidateVnicMK : candidateVnicsMK) {
						Vnic vnic = (Vnic) session.get(candidateVnicMK, BaseCoreEntity.PropertyName._canonical.name()).get();
						if (null != vnic) {
							vnicToHostMKs.put(vnic.getModelKey().getKey(), getVnicHost(vnic, vmToHostMKs));
						}
					}
					if (vnicToHostMKs.size() > 1) {
						logger.error("Multiple vnics found with mac {}, vnics {}", mac, candidateVnicsMK);
					}
					for (Vmknic vmknic : vmknics) {
						ModelKey vmknicHost = vmknic.getServer().getModelKey();
						for (Map.Entry<String, String> entry : vnicToHostMKs.entrySet()) {
							String vnicMK = entry.getKey();
							String vnicHostMK = entry.getValue();
							// A pair is linked only when the vnic's host key equals the key of the
							// vmknic's server; several vnics on that host all link to the same
							// vmknic.
							if (null != vnicHostMK && vnicHostMK.equals(vmknicHost.getKey())) {
								logger.info("Associating vnic {} to vmknic {}", vnicMK, vmknic.getModelKey());
								addUplinkAssociation(ModelKey.create(vnicMK), vmknic);
							}
						}
					}
				} else {
					Vmknic vmknic = vmknics.iterator().next();
					for (ModelKey candidateVnicMk : candidateVnicsMK) {
						addUplinkAssociation(candidateVnicMk, vmknic);
						logger.info("Associating single vnic {} to vmknic {}", candidateVnicMk.getKey(), vmknic.getModelKey().getKey());
					}
				}
			} catch (Exception ex) {
				throw Throwables.propagate(ex);
			}
		}
	}

	/**
	 * Resolves the host key of a vnic's VM, caching by VM key. A hit returns at once, even a
	 * cached HOST_NOT_FOUND. A miss walks the host relation in the model graph and uses only the
	 * first vertex. On success it caches every VM listed on that host, so sibling vnics skip the
	 * walk. A vnic with no VM reference returns HOST_NOT_FOUND without caching.
	 */
	private String getVnicHost(@NotNull Vnic vnic, Map<String, String> vmToHostMKs) {
		Reference vmRef = vnic.getVirtualMachine();
		if (null == vmRef) {
			return HOST_NOT_FOUND;
		}
		if (null != vmToHostMKs.get(vmRef.getModelKey().getKey())) {
			logger.info("Found 1");
			return vmToHostMKs.get(vmRef.getModelKey().getKey());
		} else {
			Processor<Vertex, ModelVertex> p;
			p = new PathProcessorBuilder(new ModelGraph(session, schema)).start(vmRef.getModelKey().getKey()).rel("host").build();
			if (p.hasNext()) {
				ModelVertex v = p.next();
				HostData host = (HostData) v.getRawElement();
				if (null != host) {
					String hostMK = host.getModelKey().getKey();
					vmToHostMKs.put(vmRef.getModelKey().getKey(), hostMK);
					for (Reference tempVMRef : host.getVirtualMachines()) {
						vmToHostMKs.put(tempVMRef.getModelKey().getKey(), hostMK);
					}
					logger.info("Found 2");
					return hostMK;
				}
			}
			vmToHostMKs.put(vmRef.getModelKey().getKey(), HOST_NOT_FOUND);
			logger.info("Host Not found for {}", vnic.getModelKey().getKey());
			return HOST_NOT_FOUND;
		}
	}

	/**
	 * Removes any MAC-based pnic associations from the vnic runtime, adds a VMKNIC association to
	 * the vmknic and stores the runtime. A missing runtime writes nothing. Exceptions are logged
	 * rather than rethrown, so one failed vnic does not stop the rest.
	 */
	private void addUplinkAssociation(ModelKey vnicKey, Vmknic vmknic) {
		try {
			VnicRuntime vnicRuntime = (VnicRuntime) session.get(vnicKey, BaseCoreEntity.PropertyName._runtime.name()).get();
			if (vnicRuntime == null) {
				logger.error("Vnic Runtime not yet created for vnic {}", vnicKey);
				return;
			}
			// clear any previous mac based association
			if (NullOrEmpty.isFalse(vnicRuntime.getAssociatedPnics(PnicAssociationType.MAC_BASED_ASSOCIATION))) {

				logger.info("Clearing mac based associations for vnic with guid {} and mk {}", vnicRuntime.getObjectGuid(),
						vnicRuntime.getModelKey());

				vnicRuntime.removePnicAssociation(PnicAssociationType.MAC_BASED_ASSOCIATION);
			}
			vnicRuntime.addPnicAssociation(
					new PnicAssociation(Sets.newHashSet(Reference.createCanonicalRef(vmknic)), PnicAssociationType.VMKNIC));
			storeRuntime(vnicRuntime);
		} catch (Exception ex) {
			logger.error("Exception occured", ex);
		}
	}

	private void storeRuntime(IEntity vnicRuntime) throws Exception {

		// Writes the runtime property for this customer with the inherited debug context.
		session.store(customerId, BaseCoreEntity.PropertyName._runtime.name(), vnicRuntime, debugContext);
	}
}
