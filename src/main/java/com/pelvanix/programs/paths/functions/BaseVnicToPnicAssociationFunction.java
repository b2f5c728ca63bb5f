/*
 * Computes, for one vnic, which of its reachable physical nics carry its traffic and records that
 * as a MAC-based pnic association in runtime entities. computePnicAssociation runs
 * associateVnicToPnic on the supplied executor. That method loads the vnic's paths anchor and
 * collects the end-node pnics of its VM_VNIC_TO_PNIC_PATH paths. It then builds a map from nic key
 * to MAC: the vtep vmknics found on those paths, or else the vnic itself. For each entry, the
 * subclass's geMacToPnicAssociation picks the matching pnics, and the result is stored on the
 * vmknic runtime or the vnic runtime. The session, the vnic and the MAC-to-switch-port multimap
 * are fixed at construction and shared by every step.
 */
package com.pelvanix.programs.paths.functions;

import akka.dispatch.ExecutionContexts;
import akka.dispatch.Futures;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.PathType;
import com.pelvanix.model.core.PathsAnchorEntity;
import com.pelvanix.model.core.PathsEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.PathUtils;
import com.pelvanix.model.mapper.ModelPathUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.model.utils.SessionBackedEntitySource;
import com.pelvanix.model.vmware.vcenter.core.PnicAssociation;
import com.pelvanix.model.vmware.vcenter.core.PnicAssociationType;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.model.vmware.vcenter.core.VmknicRuntime;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.model.vmware.vcenter.core.VnicRuntime;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.Future;

/**
 * This function associates a vnic with a pnic and updates the vnic runtime
 * 
 * Some vnics are also vteps and their are associations with the vmknic. If the vnic is a vtep then its association will be put in vmknic runtime.
 */
public abstract class BaseVnicToPnicAssociationFunction
{
	/**
	 * Uses getClass rather than a literal class, so log lines carry the concrete subclass name.
	 */
	public final Logger logger = LoggerFactory.getLogger(getClass());
	protected final ISession session;
	protected final Vnic vnic;
	/**
	 * Lookups use MACs already passed through removeColonOrDotFromMacAddress, so keys only match
	 * when stored in that same form.
	 */
	protected final Multimap<String, Reference> macToSPMap;
	protected final ConfigStore configStore;
	protected final ModelGraph modelGraph;
	protected final ExecutorService ex;
	protected final EntityUtils entityUtils = new EntityUtils();

	public BaseVnicToPnicAssociationFunction(ExecutorService executorService, ISession session, Multimap<String, Reference> macToSPRefMap, Vnic vnic)
	{
		ex = executorService;
		configStore = session.getConfigStore();
		// Built once per instance; subclasses may use it to walk model relations, as the Cisco UCS
		// subclass does.
		modelGraph = new ModelGraph(session, StoreProgramLibrary.schema);
		macToSPMap = macToSPRefMap;
		this.session = session;
		this.vnic = vnic;
	}

	/**
	 * The future completes with null even when association fails with an exception, because
	 * associateVnicToPnic logs and swallows exceptions instead of rethrowing them.
	 */
	public Future<Void> computePnicAssociation()
	{
		return Futures.future(new Callable<Void>()
		{
			@Override
			public Void call() throws Exception
			{
				associateVnicToPnic();
				return null;
			}
		}, ExecutionContexts.fromExecutor(ex));
	}

	public void associateVnicToPnic()
	{
		logger.info("Starting vnic to pnic association funtion for vnic {}", vnic.getObjectGuid());
		try
		{
			// Without a paths anchor there are no paths to read, so the method ends after logging.
			PathsAnchorEntity vnicPaths = getPaths();
			if (vnicPaths == null)
			{
				logger.warn("No Paths of type {} present for vnic {}", PathType.VM_VNIC_TO_PNIC_PATH, vnic.getObjectGuid());
				return;
			}
			Iterable<ModelKey> connectedPnics = getConnectedPnics(vnicPaths);
			if (Iterables.isEmpty(connectedPnics))
			{
				logger.warn("No Paths of type {} present for vnic {}", PathType.VM_VNIC_TO_PNIC_PATH, vnic.getObjectGuid());
				return;
			}
			logger.info("Pnics connected to vnic {}", connectedPnics);
			// The vnic runtime must already exist; unlike the vmknic runtime, it is never created
			// here, and a missing one aborts the whole association.
			VnicRuntime vnicRuntime = (VnicRuntime) session.get(vnic.getModelKey(), BaseCoreEntity.PropertyName._runtime.name()).get();
			if (vnicRuntime == null)
			{
				logger.error("VnicRuntime not created for vnic {}", vnic.getObjectGuid());
				return;
			}
			// Keys are either the vnic's own key alone (no vtep on any path) or only vtep vmknic
			// keys; HashMap gives no fixed processing order.
			Map<ModelKey, String> nicToMac = getMacsToLookup(vnicRuntime, vnicPaths);
			for (ModelKey key : nicToMac.keySet())
			{
				// Vtep entries update only the vmknic runtime and leave the vnic runtime
				// untouched.
				if (key.getObjectType() == ObjectType.VMKNIC.getNumber())
				{
					VmknicRuntime vmknicRuntime = getOrCreateVmknicRuntime(key);
					if (vmknicRuntime == null)
					{
						continue;
					}
					Set<ModelKey> associatedPnis = geMacToPnicAssociation(nicToMac.get(key), connectedPnics);
					if (associatedPnis.isEmpty())
					{
						logger.error("Failed to find pnic associated with vmknic {}", vmknicRuntime.getObjectGuid());
						continue;
					}
					vmknicRuntime.addPnicAssociation(new PnicAssociation(getReferences(associatedPnis), PnicAssociationType.MAC_BASED_ASSOCIATION));
					storeRuntime(vmknicRuntime);
					continue;
				}
				Set<ModelKey> associatedPnis = geMacToPnicAssociation(nicToMac.get(key), connectedPnics);
				if (associatedPnis.isEmpty())
				{
					logger.error("Failed to find pnic associated with vnic {}", vnic.getObjectGuid());
					continue;
				}
				// A MAC match on the vnic itself replaces any VMKNIC-type association left on its
				// runtime before the MAC-based one is added.
				if (NullOrEmpty.isFalse(vnicRuntime.getAssociatedPnics(PnicAssociationType.VMKNIC)))
				{
					logger.info("Clearing vmknic associations for vnic with guid {} and mk {}", vnicRuntime.getObjectGuid(), vnicRuntime.getModelKey());
					vnicRuntime.removePnicAssociation(PnicAssociationType.VMKNIC);
				}
				vnicRuntime.addPnicAssociation(new PnicAssociation(getReferences(associatedPnis), PnicAssociationType.MAC_BASED_ASSOCIATION));
				storeRuntime(vnicRuntime);
			}
		}
		catch (Exception ex)
		{
			// Any exception stops the remaining keys, but runtimes already stored for earlier keys
			// stay stored.
			logger.error("Failed to associate vnics to pnics", ex);
		}
	}

	/**
	 * Returns the stored runtime when there is one; otherwise builds one from the canonical vmknic
	 * and stores it at once, so the caller's later storeRuntime writes it a second time with the
	 * association. Returns null when the vmknic itself cannot be loaded, and the caller then skips
	 * that key.
	 */
	private VmknicRuntime getOrCreateVmknicRuntime(ModelKey key) throws Exception
	{
		VmknicRuntime vmknicRt = (VmknicRuntime) session.get(key, BaseCoreEntity.PropertyName._runtime.name()).get();
		if (vmknicRt == null)
		{
			IEntity vmknic = (IEntity) session.get(key, BaseCoreEntity.PropertyName._canonical.name()).get();
			if (vmknic == null)
			{
				logger.error("Vmknic {} not found", key);
				return null;
			}
			VmknicRuntime vmknicRuntime = new VmknicRuntime();
			vmknicRuntime.setModelKey(key);
			vmknicRuntime.setObjectGuid(vmknic.getObjectGuid());
			session.store(vmknic.getModelKey().getCustomerId(), BaseCoreEntity.PropertyName._runtime.name(), vmknicRuntime,
					DebugContext.create(this.getClass().getSimpleName()));
			return vmknicRuntime;
		}
		else
		{
			return vmknicRt;
		}
	}

	/**
	 * Subclasses must provide this function
	 */
	protected abstract Set<ModelKey> geMacToPnicAssociation(String macToLookup, Iterable<ModelKey> connectedPnics) throws Exception;

	/**
	 * Maps each path to the model key of its end node and collects them into a set, so paths 1, 2
	 * and 3 ending at A, A and B yield {A, B}.
	 */
	private Iterable<ModelKey> getConnectedPnics(PathsAnchorEntity vnicPaths) throws Exception
	{

		Iterable<PathsEntity> paths = PathUtils.getPaths(new SessionBackedEntitySource(session), vnicPaths, PathType.VM_VNIC_TO_PNIC_PATH);
		return FluentIterable.from(paths).transform(new Function<PathsEntity, ModelKey>()
		{
			@Nullable
			@Override
			public ModelKey apply(@Nullable PathsEntity input)
			{

				return PathUtils.getEndNodeModelKey(input.getPath());
			}
		}).toSet();
	}

	/**
	 * Resolves the anchor guid to a model key through the config store, then loads its canonical
	 * entity; a miss at either step returns null.
	 */
	private PathsAnchorEntity getPaths() throws Exception
	{
		String pathsAnchorGuid = PathUtils.getPathsAnchorGuid(vnic);
		ModelKey mk = new EntityUtils().getModelKeyFromGuid(configStore, vnic.getModelKey().getCustomerId(), pathsAnchorGuid,
				PathsAnchorEntity.ENTITY_TYPE, false);
		if (mk != null)
		{
			PathsAnchorEntity pathsAnchorEntity = (PathsAnchorEntity) session.get(mk, BaseCoreEntity.PropertyName._canonical.name()).get();
			if (pathsAnchorEntity != null)
			{
				return pathsAnchorEntity;
			}
		}
		logger.warn("Vnic {} paths anchor entity not present..", vnic.getObjectGuid());
		return null;
	}

	/**
	 * Keys whose canonical entity cannot be loaded are dropped, so the returned set may be smaller
	 * than the input.
	 */
	private Set<Reference> getReferences(Collection<ModelKey> values) throws Exception
	{
		Set<Reference> refs = new HashSet<>();
		for (ModelKey k : values)
		{
			IEntity en = (IEntity) session.get(k, BaseCoreEntity.PropertyName._canonical.name()).get();
			if (en != null)
			{
				refs.add(Reference.createCanonicalRef(en));
			}
		}
		return refs;
	}

	/**
	 * Guava's Multimap.get returns an empty collection, not null, for an unknown MAC, which lets
	 * subclasses iterate the result without a null check.
	 */
	protected Collection<Reference> locateSwitchPortForMac(String macToLookup)
	{
		return macToSPMap.get(macToLookup);
	}

	/**
	 * Serves both vnic and vmknic runtimes, storing under the customer id taken from the entity's
	 * own model key.
	 */
	private void storeRuntime(IEntity vnicRuntime) throws Exception
	{
		session.store(vnicRuntime.getModelKey().getCustomerId(), BaseCoreEntity.PropertyName._runtime.name(), vnicRuntime,
				DebugContext.create(this.getClass().getSimpleName()));
	}

	/**
	 * Scans every path for a vtep. For example, paths through V1, V1 and V2 give {V1: mac1, V2:
	 * mac2}, and the vnic's own MAC is then not included.
	 */
	private Map<ModelKey, String> getMacsToLookup(VnicRuntime vnicRuntime, PathsAnchorEntity pathsAnchorEntityEntity) throws Exception
	{
		Map<ModelKey, String> nicToMacMap = new HashMap<>();

		Iterable<PathsEntity> paths = PathUtils.getPaths(new SessionBackedEntitySource(session), pathsAnchorEntityEntity, PathType.VM_VNIC_TO_PNIC_PATH);
		Set<ModelKey> vteps = new HashSet<>();
		for (PathsEntity p : paths)
		{
			Optional<ModelKey> vtepKey = PathUtils.getVTEP(p.getPath());
			if (vtepKey.isPresent())
			{
				vteps.add(vtepKey.get());
			}
		}
		if (vteps.isEmpty()) // Not a vtep so use vnic mac
		{
			logger.info("No vtep in paths for vnic {}", vnicRuntime.getObjectGuid());
			String macToLookup = vnic.getPhysicalAddress();
			// A null vnic MAC yields an empty map, so the caller's loop does nothing.
			if (macToLookup == null)
			{
				logger.warn("macToLookup is null, can happen if vmware tools is not installed on vm");
			}
			else
			{
				nicToMacMap.put(vnic.getModelKey(), ModelPathUtils.removeColonOrDotFromMacAddress(macToLookup));
			}
			return nicToMacMap;
		}
		// Vnic is either a vtep or it is connected to a vtep

		for (ModelKey vtepKey : vteps)
		{
			Vmknic vtepEntity = (Vmknic) session.get(vtepKey, BaseCoreEntity.PropertyName._canonical.name()).get();
			// Vteps that cannot be loaded or have no MAC are skipped, so the map can be empty even
			// when vteps were found.
			if (vtepEntity == null)
			{
				logger.error("Vmknic {} not found.", vtepKey.getKey());
				continue;
			}
			String mac = vtepEntity.getPhysicalAddress();
			if (mac == null)
			{
				logger.error("Vtep mac is null");
				continue;
			}
			nicToMacMap.put(vtepKey, ModelPathUtils.removeColonOrDotFromMacAddress(mac));
		}
		return nicToMacMap;
	}
}
