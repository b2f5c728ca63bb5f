package com.pelvanix.programs.security;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.pelvanix.common.Clock;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ModelKeyDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.VnicGOTranslationEntity;
import com.pelvanix.model.vmware.vcenter.core.VnicRuntime;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 *
 *
 * Change based translation program 
 * i.e. whenever there is a change in a vnic's group memberships, the program is invoked with that change
 * and applies it to the saveable form <Vnic MK> <-> <GO-MK-1, GO-MK-2, ...>.
 * These are stored as a VnicGOTranslationEntity.
 *
 */
public class ChangeBasedGOVnicDirectMemberTranslationProgram extends BaseSDMProcessor {
	
	private DebugContext debugContext = DebugContext.create(this.getClass().getName());

	/**
	 * Applies the first property change of the event to the vnic's group translation entity and
	 * stores it. Always returns an empty list.
	 */
	@Override
	protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception {
		List<SelfDescribingMessageDO> retSDMs = new ArrayList<>();

		// FROM the SDM get the proper ChangeEvent
		ChangeEvent changeEvent = getChangeEvent(inputSDM);
		
		// current time for the session
		long timestamp = Clock.instance().getCurrentTimeMillis();

		// Get a session 
		ISession session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, timestamp, changeEventQueue);
		
		
		// Main logic:
		
		// 1) model keys of the manager (SDM hash key) and of the vnic (ChangeEvent)
		ModelKey managerMk = new ModelKey(inputSDM.getHashKey());
		ModelKey vnicMk  = new ModelKey(changeEvent.getModelKey());

		// 2) Take the first property change to obtain the added / deleted GO collections
		List<PropertyChange> changeList = changeEvent.getChangeList();
		// An event with no property changes stores nothing. Changes after the first are ignored.
		if (changeList.size() > 0) {
			PropertyChange change = changeList.get(0);
			Set<ModelKeyDO> addedGoMkdos = mkDO(change.getAddedToCollectionList());
			Set<ModelKeyDO> deletedGoMkdos = mkDO(change.getDeletedFromCollectionList());

			String goTransGuid = VnicRuntime.getGOTransGuid(vnicMk.getKey());
			ModelKey vnicGOMk = new SessionUtils(session).getOrCreateModelKey(vnicMk.getCustomerId(), goTransGuid,  ObjectType.VNIC_GO_TRANSLATION_ENTITY);
			VnicGOTranslationEntity vnicGOEntity = (VnicGOTranslationEntity) session.get(vnicGOMk, BaseCoreEntity.PropertyName._canonical.name()).get();
			// With no stored entity a new one is built, manager taken from the SDM hash key and
			// vnic from the event.
			if (vnicGOEntity == null) {
				vnicGOEntity = new VnicGOTranslationEntity();
				vnicGOEntity.setObjectGuid(goTransGuid);
				vnicGOEntity.setManager(new Reference(managerMk));
				vnicGOEntity.setModelKey(vnicGOMk);
				vnicGOEntity.setVnic(new Reference(vnicMk));
			}

			// store the changes in a persistent set
			Set<Reference> initialSet = vnicGOEntity.getDirectMemberGOs();

			// do deletions and additions
			initialSet.removeAll(ref(deletedGoMkdos));
			// Deletions are applied before additions, so a group listed in both ends up in the
			// set.
			initialSet.addAll(ref(addedGoMkdos));

			// store into the store
			try {
				log("Storing vnicGOEntity: " + vnicGOEntity.toString());
				session.store(vnicMk.getCustomerId(), BaseCoreEntity.PropertyName._canonical.name(), vnicGOEntity, debugContext);
			} catch (Exception e) {
				logger.error("Error in storing: mk " + vnicGOMk , e);
				// Rethrows, so a failed store fails the whole message.
				throw Throwables.propagate(e);
			}
		}
		return Optional.of(ImmutableList.copyOf(retSDMs));
	}

	
	// Gets changeEvent from a SDM
	private ChangeEvent getChangeEvent(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception {
		// Only the first payload is parsed.
		return ChangeEvent.newBuilder().mergeFrom(inputSDM.getPayloads(0)).build();
	}
	
	
	// string list into mkdo set
	static Set<ModelKeyDO> mkDO(List<String> mkStrings) {
		// Duplicate key strings collapse into one element.
		return mkStrings.stream().map(mkStr -> mkDO(mkStr)).collect(Collectors.toSet());
	}
	
	// string to mkdo
	static ModelKeyDO mkDO(String mkeyString) {
		ModelKey modelKey = new ModelKey(mkeyString);
		// Copies customer id, object type and object id only.
		return ModelKeyDO.newBuilder().setCid(modelKey.getCustomerId()).setOt(modelKey.getObjectType()).setOid(modelKey.getObjectId()).build();
	}

	
	
	// converts to reference
	private Set<Reference> ref(Collection<ModelKeyDO> mkDOSet) {
		// Empty input gives a new empty set.
		return (mkDOSet.size() == 0) ? new HashSet<>() : mkDOSet.stream().map(mkDO -> new Reference(new ModelKey(mkDO.getCid(), mkDO.getOt(), mkDO.getOid()))).collect(Collectors.toSet()); 
	}
}
