/*
 * Holds the shared state for one masking run: model keys, the read session, the masking config,
 * index maps and a counter, a lazily filled SG exclusion set, an IP range cache, a memory watcher
 * and the event service. Stages read and write this state through getters and setters. Setting the
 * session also builds the GO IP translation store from it, so setSession must come before
 * getGoIpTransStore.
 */
package com.pelvanix.events.firewall.mask;

import com.pelvanix.events.firewall.storage.LongIntMap;
import com.pelvanix.events.firewall.storage.LongIntMultimap;
import com.pelvanix.events.firewall.storage.MemoryWatcher;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.programs.events.ProtectionEventService;
import com.pelvanix.programs.security.store.GOIPTranslationStore;
import com.pelvanix.storage.session.IReadSession;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The underlying data to use for masking. This holds all of the varied
 * underlying data for masking.
 *
 */
public class MaskingContext {

	private ModelKey managerMk;

	private ModelKey fwConfigMk;

	private IReadSession session;
	
	private MaskingConfig maskingConfig;

	/**
	 * Created once with the context and returned by reference, so callers fill this map in place;
	 * it is never replaced.
	 */
	private LongIntMultimap goChildrenIndexMap = new LongIntMultimap();
	
	private LongIntMap goIndexMap = new LongIntMap();
	
	/**
	 * Shared counter handed out by getGOIndexCounter, starting at 0; its atomic increments let
	 * concurrent callers each draw a distinct index.
	 */
	private AtomicInteger goIndexCtr = new AtomicInteger();
	
	/**
	 * Null until set; MaskingUtils.getSGsWithExcludedMembers loads it on first use and caches it
	 * here.
	 */
	private Set<ModelKey> sgsWithExcludedMembers;
	
	/**
	 * Null until setSession runs, since it is built from the session's key-value store.
	 */
	private GOIPTranslationStore goIpTransStore;
	
	private GOIpRangeMaskingStage.IPRangeCache ipRangeCache;
	
	private MemoryWatcher memoryWatcher;
	
	private ProtectionEventService protectionEventService;

	public IReadSession getSession() {
		return session;
	}

	public void setSession(IReadSession session) {
		this.session = session;
		// A null session throws NullPointerException here, and each call builds a new store that
		// replaces the previous one.
		this.goIpTransStore = new GOIPTranslationStore(session.getConfigStore().getKeyValStore());
	}

	public LongIntMultimap getGOChildrenIndexMap() {
		return goChildrenIndexMap;
	}
	
	public LongIntMap getGOIndexMap() {
		return goIndexMap;
	}

	public Set<ModelKey> getSGsWithExcludedMembers() {
		return sgsWithExcludedMembers;
	}

	public void setSGsWithExcludedMembers(Set<ModelKey> sgMks) {
		this.sgsWithExcludedMembers = sgMks;
	}
	
	public AtomicInteger getGOIndexCounter() {
		return goIndexCtr;
	}

	public ModelKey getManagerMk() {
		return managerMk;
	}

	public void setManagerMk(ModelKey managerMk) {
		this.managerMk = managerMk;
	}

	public GOIPTranslationStore getGoIpTransStore() {
		return goIpTransStore;
	}

	/**
	 * @return can be null
	 */
	public GOIpRangeMaskingStage.IPRangeCache getIPRangeCache() {
		return ipRangeCache;
	}

	public void setIPRangeCache(GOIpRangeMaskingStage.IPRangeCache ipRangeCache) {
		this.ipRangeCache = ipRangeCache;
	}

	public MaskingConfig getMaskingConfig() {
		return maskingConfig;
	}

	public void setMaskingConfig(MaskingConfig maskingConfig) {
		this.maskingConfig = maskingConfig;
	}

	public MemoryWatcher getMemoryWatcher() {
		return memoryWatcher;
	}

	public void setMemoryWatcher(MemoryWatcher memoryWatcher) {
		this.memoryWatcher = memoryWatcher;
	}

	public ProtectionEventService getProtectionEventService() {
		return protectionEventService;
	}

	public void setProtectionEventService(ProtectionEventService protectionEventService) {
		this.protectionEventService = protectionEventService;
	}

	public ModelKey getFwConfigMk() {
		return fwConfigMk;
	}

	public void setFwConfigMk(ModelKey fwConfigMk) {
		this.fwConfigMk = fwConfigMk;
	}
}
