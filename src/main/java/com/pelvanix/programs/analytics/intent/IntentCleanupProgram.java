/*
 * Takes messages that name an intent and reconciles that intent against the managers it lists. The
 * processor must start before `execute` runs. `doStart` builds the intent service and the use-case
 * analytics service once, and `execute` uses both for every message. For each valid message,
 * `execute` opens a read session at the message timestamp and hands the intent key to a fresh
 * `IntentCleanupService`. That service deletes the intent or trims its manager list. No output
 * messages are ever produced.
 */
package com.pelvanix.programs.analytics.intent;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.protobuf.ByteString;
import com.pelvanix.analytics.api.AnalyticsClient;
import com.pelvanix.analytics.api.AnalyticsClientFactory;
import com.pelvanix.analytics.api.utils.MetricUnitConverter;
import com.pelvanix.analytics.utils.AnalyticsStoreUtils;
import com.pelvanix.common.PelvanixExecutors;
import com.pelvanix.metricseval.MetricsHelper;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.alerts.AlertModel;
import com.pelvanix.programs.alerts.services.IntentService;
import com.pelvanix.programs.analytics.convertor.intent.IntentAnalyticsConfigHelper;
import com.pelvanix.programs.analytics.usecase.UseCaseAnalyticsClientImpl;
import com.pelvanix.programs.analytics.usecase.UseCaseAnalyticsIntentService;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.config.ConfigIndexerFactory;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.utils.IndexOpsHelper;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles messages naming an intent and cleans the intent up when its managers no longer exist.
 */
public class IntentCleanupProgram extends BaseSDMProcessor {
	
	/**
	 * Created in `doStart` and shared by every cleanup that `execute` runs. It performs the intent
	 * delete or update.
	 */
	private IntentService intentService;

	/**
	 * Also created in `doStart`. Used only to remove analytics configuration for the intent types
	 * that `IntentCleanupService` recognises.
	 */
	private UseCaseAnalyticsIntentService useCaseAnalyticsIntentService;

	private Logger logger = LoggerFactory.getLogger(this.getClass().getName());
	
	@Override
	protected boolean doStart() {
		// The base start must succeed first, because the stores and clients used below
		// (`configStore`, `esClient`, `metricStore` and others) come from it.
		boolean retVal = super.doStart();
		if (!retVal)
			return false;
		
        SearchUtils searchUtils = new SearchUtils(dataModel, schema, configStore, null, esClient, false);
		IndexOpsHelper indexOpsHelper = new IndexOpsHelper(dataModel, configStore,
				ConfigIndexerFactory.getOrCreateChangeLogIndexer(configStore));
		intentService = new IntentService(dataModel, configStore, searchUtils, esClient, indexOpsHelper,
				AlertModel.getInstance(), featureManager);
		

		// If building the analytics client throws, start fails. By then `intentService` is already
		// assigned, but `useCaseAnalyticsIntentService` stays null.
		AnalyticsClient analyticsClient = null;
		try {
			analyticsClient = AnalyticsClientFactory.getInstance(
					new AnalyticsStoreUtils(configStore, indexOpsHelper, esClient), searchUtils,
					new ResourceManager(configStore, metricStore, esClient), policyManager,
					new MetricsHelper(dataModel, metricStore, configStore, StoreProgramLibrary.schema), configStore);
		} catch (Exception e) {
			logger.error("Exception while creating AnalyticsClientFactory instance", e);
			return false;
		}
		IntentAnalyticsConfigHelper intentAnalyticsConfigHelper = new IntentAnalyticsConfigHelper(
				new MetricUnitConverter(dataModel));

		UseCaseAnalyticsClientImpl useCaseAnalyticsClient = new UseCaseAnalyticsClientImpl(analyticsClient);
		// The fixed-size executor named "usecase-analytics-exec" is handed to the analytics intent
		// service for its own work.
		ListeningExecutorService useCaseIntentAnalyticsExecutor = PelvanixExecutors.instance()
				.getFixedSizeExecutor("usecase-analytics-exec");
		useCaseAnalyticsIntentService = new UseCaseAnalyticsIntentService(configStore, useCaseAnalyticsClient,
				logger, useCaseIntentAnalyticsExecutor, searchUtils, intentAnalyticsConfigHelper);
		
		return retVal;
	}

	@Override
	public void shutdown() {
		super.shutdown();
	}

	@Override
	protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM)
			throws Exception {

		logger.info("SDM Message Type {}", inputSDM.getType());
		// Together the two tests accept exactly one payload. For example, a count of 0 or 2 falls
		// to the error branch and the message is dropped.
		if (inputSDM.getPayloadsCount() <= 1 && inputSDM.getPayloadsCount() != 0) {
			int cid = inputSDM.getCustomerId();
			ByteString payload = inputSDM.getPayloads(0);
			KeyMessage keyMessage;
			// A malformed payload makes `parseFrom` throw, and the exception leaves `execute`
			// unhandled.
			keyMessage = KeyMessage.parseFrom(payload);
			if (null != keyMessage && keyMessage.hasKey()) {

				// The session is initialised at the message timestamp, so manager lookups see the
				// store as of that moment.
				IReadSession session = SessionFactory.getInstance().getInitTimeSession(
						configStore, dataModel, inputSDM.getTimestamp(),changeEventQueue);

				ModelKey intentMk = ModelKey.create(keyMessage.getKey());
				// A new cleanup service is built per message because it is bound to this message's
				// customer id and session.
				IntentCleanupService intentCleanupService = new IntentCleanupService(cid, session, intentService, 
						useCaseAnalyticsIntentService, logger);
				intentCleanupService.deleteDanglingIntent(intentMk);
				// Cleanup results are not forwarded. Every path returns absent.
				return Optional.absent();
			}
			logger.error("Either payload is null or modelkey not present in payload.");
			return Optional.absent();
		} else {
			logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
			return Optional.absent();
		}

	}

}
