/*
 * Decides, for one intent, whether any of the managers it references still exist. It reads the
 * denormalized intent through the session and checks each manager key in that same session. If
 * none exist, it deletes the intent and, for three analytics intent types, its analytics
 * configuration. Otherwise it rewrites the intent's manager list to the ones found.
 */
package com.pelvanix.programs.analytics.intent;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.IntentDO;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.programs.alerts.services.IntentService;
import com.pelvanix.programs.analytics.usecase.UseCaseAnalyticsConstants;
import com.pelvanix.programs.analytics.usecase.UseCaseAnalyticsIntentService;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 *	Service to delete intents whose managers no longer exist.
 *
 */

public class IntentCleanupService {
	
	private final IReadSession session;
	private final IntentService intentService;
	private final UseCaseAnalyticsIntentService useCaseAnalyticsIntentService;
	/**
	 * The customer id is passed to the intent delete call.
	 */
	private int cid;
	/**
	 * Holds the three intent type names whose deletion also needs `deleteConfiguration`. Other
	 * types only have the intent removed.
	 */
	static private final Set<String> intentTypes = new HashSet<>();
	private SessionUtils sessionUtils;
	private Logger logger;
	
	static {
		intentTypes.add(UseCaseAnalyticsConstants.SDWanConstants.Intent.EDGE_UPLINK_UTILISATION.name());
		intentTypes.add(UseCaseAnalyticsConstants.SDWanConstants.Intent.EDGE_UPLINK_PERFORMANCE.name());
		intentTypes.add(UseCaseAnalyticsConstants.SDWanConstants.Intent.LINK_METERING.name());	

	}

	public IntentCleanupService(int cid, IReadSession session, IntentService intentService,
			UseCaseAnalyticsIntentService useCaseAnalyticsIntentService, Logger logger) {
		this.cid = cid;
		this.session = session;
		this.intentService = intentService;
		this.useCaseAnalyticsIntentService = useCaseAnalyticsIntentService;
		this.sessionUtils = new SessionUtils(session);
		this.logger = logger;
	}

	/**
	 * Delete the intent if none of its managers exist; otherwise keep only the existing managers.
	 * 
	 * @param intentMk
	 */
	protected void deleteDanglingIntent(ModelKey intentMk) {

		IntentDO intentDO = (IntentDO) sessionUtils.getDenorm(intentMk, IntentDO.newBuilder());

		if(intentDO == null){
			logger.info("Denorm object does not exist for intent");
			return;
		}
		
		// An intent with zero managers is left alone, never treated as dangling.
		if (intentDO.getManagersCount() < 1) {
			logger.info("No manager set for the intent");
			return;
		}

		List<ReferenceDO> managerList = new ArrayList<ReferenceDO>();
		boolean isDangling = true;
		for (ReferenceDO intentManager : intentDO.getManagersList()) {
			ModelKey managerMk = ModelKey.create(intentManager.getModelKey());
			// A manager whose lookup throws is logged and counted as missing. For example, with
			// managers A (found) and B (lookup fails), the list is rewritten to just A.
			try {
				IEntity managerEntity = (IEntity) session.get(managerMk, BaseCoreEntity.PropertyName._canonical.name())
						.get();
				if (managerEntity != null) {
					isDangling = false;
					managerList.add(intentManager);
				}
			} catch (Exception e) {
				logger.error("Error in fetching the entity with modelKey: {} ", managerMk, e);
			}
		}

		// This is true only when no manager lookup returned an entity.
		if (isDangling) {
			try {
				intentService.deleteIntent(cid, intentMk.getKey());
				// Configuration deletion runs after `deleteIntent`. If the intent delete throws,
				// the catch skips it.
				if (intentTypes.contains(intentDO.getIntentTypeId())) {
					useCaseAnalyticsIntentService.deleteConfiguration(intentMk, session.getSessionInitTime());
				}
			} catch (Exception e) {
				logger.error("Error in deleting the intent with modelKey: {} ", intentMk, e);
			}
		} else {
			// The update is issued whenever at least one manager exists, even if all of them
			// survived unchanged.
			IntentDO.Builder intentBuilder = intentDO.toBuilder();
			intentBuilder.clearManagers();
			intentBuilder.addAllManagers(managerList);
			try {
				intentService.updateIntentFromBuilder(intentMk, intentBuilder);
			} catch (Exception e) {
				logger.error("Error in updating the intent with modelKey: {} ", intentMk, e);
			}
		}

	}
}
