/*
 * Enriches a problem event with the recommendations and description configured for its system
 * event code, read from the shared problem event properties instance.
 */
package com.pelvanix.programs.store.vmware.nsx.events;

import com.google.common.base.Preconditions;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.events.SystemEventInfo;
import com.pelvanix.model.core.events.BaseProblem;
import com.pelvanix.programs.events.ProblemEventPropertiesData;
import com.pelvanix.storage.config.ConfigStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NSXSystemEventInfoMapper<T extends BaseProblem> {
	private final ConfigStore configStore;
	private final ProblemEventPropertiesData eventPropertiesData;
	protected final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	public NSXSystemEventInfoMapper(ConfigStore configStore) {
		// Fails fast with NullPointerException before the properties instance is fetched with the
		// store.
		Preconditions.checkNotNull(configStore, "Configstore can't be null");
		this.configStore = configStore;
		eventPropertiesData = ProblemEventPropertiesData.getInstance(configStore);
	}

	public void map(Integer eventCode, T event) {
		SystemEventInfo systemEventInfo = eventPropertiesData.getSystemEventInfo(eventCode);
		// An unknown event code and a null event are both treated as a no-op, and the log text
		// does not tell the two apart.
		if (null ==  systemEventInfo || null == event) {
			logger.info("custom info for system event {} not found, returning",eventCode);
			return;
		}
		// Configured recommendations replace the event's whole list; an empty or missing
		// configured list keeps whatever the event already had.
		if (NullOrEmpty.isFalse(systemEventInfo.getRecommendationList())) {
			event.getRecommendations().clear();
			event.getRecommendations().addAll(systemEventInfo.getRecommendationList());
		}
		// A description already set on the event takes priority; the configured one only fills an
		// empty value.
		if(NullOrEmpty.isTrue(event.getDescription())) {
			event.setDescription(systemEventInfo.getDescription());
		}
	}

}
