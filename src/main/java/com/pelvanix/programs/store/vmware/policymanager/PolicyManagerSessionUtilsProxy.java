/*
 * Wraps SessionUtils so that every lookup, creation or reference first runs a guid migration step
 * and then delegates with the same arguments. The migration step asks
 * VMCApiMigrationService.MigratedObjectType whether the object type and guid need new-to-old
 * migration. If they do, it derives the old guid and has the migration service link the new guid
 * to it. The link is made before the delegate call, so SessionUtils already sees it when it
 * resolves the guid.
 */
package com.pelvanix.programs.store.vmware.policymanager;

import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.vmware.policymanager.vmc.VMCApiMigrationService;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.SessionUtils;

import javax.annotation.Nonnull;

import org.slf4j.Logger;

public class PolicyManagerSessionUtilsProxy {

	private final ConfigStore configStore;
	private final SessionUtils sessionUtils;
	private final Logger logger;
	private String sddcType;
	/**
	 * Used only by migrateGuid to record the link between a new guid and an old one.
	 */
	private VMCApiMigrationService vmcApiMigrationService;

	public PolicyManagerSessionUtilsProxy(ConfigStore configStore, SessionUtils sessionUtils, String sddcType,
											VMCApiMigrationService vmcApiMigrationService, Logger logger) {
		this.configStore = configStore;
		this.sessionUtils = sessionUtils;
		this.logger = logger;
		this.sddcType = sddcType;
		this.vmcApiMigrationService = vmcApiMigrationService;
	}


	/**
	 * The migration runs even if the delegate then fails. Exceptions from SessionUtils propagate
	 * unchanged.
	 */
	public final <X extends IEntity> X getOrCreateObject(final int customerId, @Nonnull String objectGuid, @Nonnull ObjectType objectType, @Nonnull String propertyName) throws Exception {
		migrateGuid(customerId, objectType, objectGuid);
		return sessionUtils.getOrCreateObject(customerId, objectGuid, objectType, propertyName);
	}

	public Reference createRef(final int customerId, @Nonnull String objectGuid, @Nonnull ObjectType objectType) {
		migrateGuid(customerId, objectType, objectGuid);
		return sessionUtils.createRef(customerId, objectGuid, objectType);
	}

	public final <X extends IEntity> ListenableFuture<X> get(final int customerId, @Nonnull String guid, @Nonnull ObjectType objectType, @Nonnull String propertyName) {
		migrateGuid(customerId, objectType, guid);
		return sessionUtils.get(customerId, guid, objectType, propertyName);
	}

	// Links the new guid to the object stored under its old guid, where the object type needs it
	private void migrateGuid(int customerId, ObjectType objectType, String newGuid) {
		// Object types or guids that need no migration skip the lookup entirely.
		if (!VMCApiMigrationService.MigratedObjectType.isNewToOldMigrationRequired(objectType, newGuid)) return;
		String oldGuid = VMCApiMigrationService.MigratedObjectType.getMigrateOT(objectType).getOldGuid(newGuid);
		// A null or empty old guid means there is nothing to link, so no association is recorded.
		if (NullOrEmpty.isTrue(oldGuid)) return;
		vmcApiMigrationService.associateNewGuidToOldOid(customerId, oldGuid, newGuid, true);
	}
}
