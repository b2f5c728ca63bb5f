/*
 * Applies one DVPG-to-VXLAN mapping message. execute() parses the first payload, remembers the DVS
 * vendor id for the DVPG model key, and loads the DVPG through a session opened at the message
 * timestamp. If the DVPG has no VXLAN id yet, it fills the VXLAN fields and stores the DVPG.
 * postExecute() scans change messages for DVPG updates to vxlanId and adds a retyped copy whose
 * hash key is the DVS vendor id. The session and lookup map are fields reset in execute(), so
 * postExecute() relies on execute() having run first for the same message.
 */
package com.pelvanix.programs.store.vmware.nsx.mapper;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.DVPGVxlanMapping;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualSwitchData;
import com.pelvanix.model.vmware.vcenter.core.PortgroupBackingNetworkType;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.exceptions.StorageException;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.exception.SessionException;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;

/**
 * Vxlan-Mapper maps VXlan information of a DVPG.
 *
 * It sets the Logical Switch name, dvpg backing network type as VxLAN and vxlan moref on the DVPG
 * and stores the DVPG to session.
 */
public class DvpgVxlanMapperProgram extends BaseSDMProcessor {

	/**
	 * Replaced on every execute() call and reused by postExecute() for DVS vendor id lookups.
	 */
	protected ISession session;
	/**
	 * Maps a DVPG model key string to its DVS vendor id. getHashKey reads it first so the mapped
	 * DVPG needs no store lookup.
	 */
	private HashMap<String, String> dvsVendorIdForDvpg;

	public static final String DVPG_VXLAN_MAPPER = "com.pelvanix.model.vmware.nsx.DvpgVxlanMapper";

	@Override
	protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception {
		dvsVendorIdForDvpg = new HashMap<>();
		// Session reads and writes are tied to the input message's timestamp.
		session = SessionFactory.getInstance().getInitTimeSession(configStore,dataModel, inputSDM.getTimestamp(), changeEventQueue);
		final String type = inputSDM.getType();
		final int customerId = inputSDM.getCustomerId();
		logger.info("DvpgVxlanMapperProgram Message Type {} and Customer Id {}", type, customerId);

		List<SelfDescribingMessageDO> retSdms = Lists.newArrayList();

		// Only the first payload is read. A message with no payloads makes the protobuf getter
		// throw.
		final ByteString dvpgVxlanMappingPayload = inputSDM.getPayloads(0);
		DVPGVxlanMapping object = DVPGVxlanMapping.parseFrom(dvpgVxlanMappingPayload);
		if (object != null) {
			// Recorded before mapping so the hash key is available even if the DVPG cannot be
			// loaded.
			dvsVendorIdForDvpg.put(object.getDvpgMk(), object.getDvsVendorId());
			mapDvpgToVxlan(object);
		} else {
			logger.error("Could not parse DVPGVxlanMapping object from payload - {}", dvpgVxlanMappingPayload.toString());
		}
		return Optional.of(ImmutableList.copyOf(retSdms));
	}

	private void mapDvpgToVxlan(DVPGVxlanMapping dvpgVxlanMapping) throws Exception {
		// A null DVPG means the model key was empty or the store returned nothing, and it is only
		// logged.
		DistributedVirtualPortgroupData dvpg = getDvpg(dvpgVxlanMapping);
		if (dvpg != null) {
			setVxlanProperties(dvpgVxlanMapping, dvpg);
		} else {
			logger.error(String.format("Could not fetch dvpg for dvpgRef - %s to set vxLan properties into dvpg.", dvpgVxlanMapping.getDvpgMk()));
		}
	}

	private void setVxlanProperties(DVPGVxlanMapping dvpgVxlanMapping, DistributedVirtualPortgroupData dvpg) throws StorageException, SessionException {
		// A zero id means VXLAN fields were never set, so an existing id is never overwritten and
		// a repeated mapping causes no store.
		if (dvpg.getVxLanId() == 0) {
			dvpg.setVxLanId(dvpgVxlanMapping.getVxlanId());
			dvpg.setPortgroupBackingNetworkType(PortgroupBackingNetworkType.VxLAN);
			dvpg.setLogicalSwitchName(dvpgVxlanMapping.getLogicalSwitchName());
			dvpg.setVirtualwireMoref(dvpgVxlanMapping.getVendorObjectId());
			dvpg.setVxlanSource(DistributedVirtualPortgroupData.VxlanSource.NSX);
			// Stored under the DVPG's own customer id; the resulting change event is what
			// postExecute() later picks up.
			session.store(dvpg.getModelKey().getCustomerId(), BaseCoreEntity.PropertyName._canonical.name(), dvpg, DebugContext.create(getClass().getSimpleName()));
		}
	}

	/**
	 * Returns null without touching the store when the model key string is null or empty.
	 * Otherwise it blocks on the session future.
	 */
	private DistributedVirtualPortgroupData getDvpg(DVPGVxlanMapping dvpgVxlanMapping) throws InterruptedException, ExecutionException {
		String dvpgMkString = dvpgVxlanMapping.getDvpgMk();
		ModelKey dvpgMk = null;
		if (NullOrEmpty.isFalse(dvpgMkString)) {
			dvpgMk = new ModelKey(dvpgMkString);
		}

		DistributedVirtualPortgroupData dvpg = null;

		if (dvpgMk != null) {
			dvpg = (DistributedVirtualPortgroupData) session.get(dvpgMk, BaseCoreEntity.PropertyName._canonical.name()).get();
		}

		return dvpg;
	}

	@Override
	public List<SelfDescribingMessageDO> postExecute(List<SelfDescribingMessageDO> sdms) {
		// Output keeps every input message; derived VXLAN change messages are appended after them.
		List<SelfDescribingMessageDO> retSDMs = Lists.newArrayList(sdms);
		for(SelfDescribingMessageDO sdm: sdms) {
			if (sdm.getType().equals("com.pelvanix.model.change")) {
				for(ByteString payload : sdm.getPayloadsList()) {
					try {
						ChangeEvent changeEvent = ChangeEvent.newBuilder().mergeFrom(payload).build();
						ModelKey modelKey = new ModelKey(changeEvent.getModelKey());
						ObjectType objectType = ObjectType.valueOf(modelKey.getObjectType());
						// Only UPDATE events on DVPG objects can produce a derived message.
						if (objectType == ObjectType.DVPG && changeEvent.getEventType() == ChangeEventType.UPDATE) {
							for(PropertyChange pc : changeEvent.getChangeList()) {
								if (pc.getPropertyPath().equalsIgnoreCase("vxlanId")) {
									String hashKey = getHashKey(modelKey);
									if (hashKey != null) {
										logger.info("Creating Vxlan change event for DVPG {}", changeEvent.getModelKey());
										String sdmType = "com.pelvanix.model.change.DVPGVxlanChange";
										retSDMs.add(SelfDescribingMessageDO.newBuilder()
												.mergeFrom(sdm)
												.setType(sdmType)
												.setHashKey(hashKey)
												.build());
									}
									// The break limits output to at most one derived message per
									// change event, even if several property changes name vxlanId.
									break;
								}
							}
						}
					} catch (Exception ex) {
						// A bad payload or an object type name unknown to ObjectType.valueOf is
						// logged and skipped, and the remaining payloads are still processed.
						logger.error("Unexpected error", ex);
					}
				}
			}
		}
		return retSDMs;
	}

	/**
	 * Resolves the hash key from the per-message map first, then the stored DVPG's DVS vendor id,
	 * then the vendor id of the DVPG's switch. Any failure returns null, and no derived message is
	 * emitted.
	 */
	private String getHashKey(ModelKey modelKey) {
		try {
			if (dvsVendorIdForDvpg.containsKey(modelKey.toString())) {
				return dvsVendorIdForDvpg.get(modelKey.toString());
			}
			DistributedVirtualPortgroupData dvpg = (DistributedVirtualPortgroupData) session.get(modelKey, BaseCoreEntity.PropertyName._canonical.name()).get();
			// Falls back to loading the distributed switch when the DVPG lacks a DVS vendor id.
			if(dvpg.getDvsVendorId() == null) {
				logger.error("dvpg.getDvsVendorId() IS null");
				DistributedVirtualSwitchData dvs = (DistributedVirtualSwitchData) session.get(dvpg.getDistributedVirtualSwitch().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
				return dvs.getVendorId();
			}
			return dvpg.getDvsVendorId();
		} catch (Exception e) {
			logger.error("Could not resolve hash key for DVPG {}", modelKey, e);
			return null;
		}
	}
}
